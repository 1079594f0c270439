/*
 * Keeps a static count equal to the size of the session-to-address table stored in the servlet
 * context under currentConnections. When a session ends, its entry is removed, and if it had an
 * address VisitorCounter records the logout and clears the online marker.
 */
package org.quamevex.app.webui.util;

import java.util.Hashtable;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionCounter implements HttpSessionListener {
    private static int activeSessions = 0;
    /**
     * Only refreshes the count from the current table; it neither adds this session nor stores a
     * table.
     */
    public void sessionCreated(HttpSessionEvent se) {
		boolean addCounter = true;
		@SuppressWarnings("rawtypes")
		Hashtable currentConnections = se.getSession().getServletContext().getAttribute("currentConnections")!=null?
				(Hashtable) se.getSession().getServletContext().getAttribute("currentConnections"):new Hashtable();
		
		activeSessions = currentConnections.size();
				
    }
    
    public void sessionDestroyed(HttpSessionEvent se) {
		@SuppressWarnings("rawtypes")
		Hashtable currentConnections = se.getSession().getServletContext().getAttribute("currentConnections")!=null?
				(Hashtable) se.getSession().getServletContext().getAttribute("currentConnections"):new Hashtable();
		
		String sessionID = se.getSession().getId();    
		String remoteAddr = "";
		// The table maps session id to remote address; sessions counted through
		// VisitorCounter.doCount have an entry.
		if(currentConnections.containsKey(sessionID) ){
			remoteAddr = currentConnections.get(sessionID)!=null?currentConnections.get(sessionID).toString():"";
			currentConnections.remove(sessionID);	   	
			if(remoteAddr.length()>0){
				VisitorCounter vc = new VisitorCounter();
				vc.doLogout(remoteAddr);
			}
		}
		activeSessions = currentConnections.size();
		
		// Stored back so that a table created here, when the attribute was absent, persists for
		// later events.
		se.getSession().getServletContext().setAttribute("currentConnections", currentConnections);


    }
    public static int getActiveSessions() {
        return activeSessions;
    }
}
