/*
 * Writes the session's browse results as a simple XML document: an itemlist root holding one data
 * element per result. Inside each data element there is one element per field that has a value. A
 * request without a session produces nothing, and a session without browseInfo leads to the
 * no-data message page. All output goes through the response writer and is closed at the end.
 */
package org.quamevex.app.webui.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.quamevex.browse.BrowseInfo;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Datetime;
import org.quamevex.core.Utils;

public class ExportXmlServlet extends HttpServlet{

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)  {
	    doPost(req,resp);
    }
	
    protected void doPost(HttpServletRequest request, HttpServletResponse response)  {

        // The false argument means no session is created; without an existing one, the response
        // stays empty.
        HttpSession session = request.getSession(false);

    	if (session != null) {
			
			BrowseInfo browseInfo = (request.getSession().getAttribute("browseInfo") != null ? (BrowseInfo)request.getSession().getAttribute("browseInfo") : null);
			
			if (browseInfo == null) {
				request.setAttribute("message.key", "jsp.general.nodata");
				try {
					JSPManager.showJSP(request, response, "/error/message.jsp");
				} catch (Exception e) {
				}
				return;
			}
			

			String datetime = Datetime.getDateString();
			String author = (request.getParameter("author") != null ) ? request.getParameter("author") : "";
			String filename = ConfigurationManager.getProperty("dspace.shortname")+"-export"+datetime+".xml";
			response.setContentType("text/html; charset=UTF-8");
	        	response.setHeader("Content-disposition","attachment;filename="+filename);

			try{
				ArrayList results = browseInfo.getMapResults(request.getContextPath());
				ArrayList fields = browseInfo.getListFields();
			        browseInfo.getHideFields();

			    // The writer takes its encoding from the UTF-8 charset set in the content type
			    // above, so that call must come first.
			    PrintWriter out = response.getWriter();

			    int rowNum = 0;
			    
			    out.println("<itemlist>");
			    for (int i=0; i < results.size(); i++)
			    {
					// A null result still yields an empty data element.
					Hashtable data = (results.get(i) != null ? (Hashtable)results.get(i) : new Hashtable());
					out.println("<data>");
					for (int k=0; k < fields.size(); k++)
					{
					    Hashtable fieldData = (Hashtable)fields.get(k);
					    if (fieldData == null) break;
	
					    String field = (String)fieldData.get("name");
					    field = field.replaceAll("\\.", "-");
					    // Here a missing value becomes null, not an empty string, so the field can
					    // be skipped below.
					    String value = (data.get(field) != null ? (String)data.get(field) : null);
					    
					    // The element name comes back from the key with dots and without any .*
					    // part; for example, dc.contributor.* becomes the key dc-contributor-* and
					    // then the element dc.contributor.
					    field = field.replaceAll("-","\\.").replaceAll("\\.\\*","");
					    
					    // Fields without a value produce no element at all rather than an empty
					    // one.
					    if (value != null) {
				    		out.println("<" + field +  ">");
				    		// Only the value goes through addEntitiesXML; the element name is
				    		// written unchanged.
				    		out.println(Utils.addEntitiesXML(value));
				    		out.println("</" + field + ">");
					    }
					}
					out.println("</data>");
					rowNum++;
			    }
			    out.println("</itemlist>");
			    out.flush();
			    out.close();
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println(e.toString());
			}
    	}
    }
}
