/*
 * On web-app start, loads configuration from the path in a context init parameter. It then
 * schedules RefreshItemCount to run at once and repeat every counter.listener.freq seconds. On
 * shutdown it cancels that timer.
 */
package org.quamevex.app.webui.util;

import java.util.Timer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.quamevex.core.ConfigurationManager;

public final class ScheduleListener implements ServletContextListener{

	private static Logger log = Logger.getLogger(ScheduleListener.class);

	private java.lang.Thread t = null;

	private java.util.Timer timer_updateItemCount = null;
	
	public void contextInitialized(ServletContextEvent event) {
		ConfigurationManager.loadConfig(event.getServletContext().getInitParameter("dspace-config"));
		try{
			
			log.info("initial context....");
			int countFreq = 120;

			//init counter
			int c = ConfigurationManager.getIntProperty("counter.listener.freq");
			// A missing, zero or negative setting keeps the 120-second default.
			if(c>0)
				countFreq = c;
			
			timer_updateItemCount = new Timer();
			// Delay 0 runs the first clearing immediately; the period is seconds times 1000, e.g.
			// 120 becomes 120000 ms.
			timer_updateItemCount.schedule(new RefreshItemCount(event.getServletContext()), 0, countFreq*1000);		
		}catch(Exception e){
			log.error("todoListener:"+e.toString());	
		}

    }
    
    public void contextDestroyed(ServletContextEvent event) {
    	log.info("destory context....");
    	if(timer_updateItemCount!=null)
    		timer_updateItemCount.cancel();
    }
    
}
