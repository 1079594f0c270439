/*
 * Writes the browse results stored in the session's browseInfo attribute as a comma-separated
 * download. The first record lists the field names exactly as BrowseInfo reports them. Each later
 * record holds one result's values in the same field order. A request with no existing session
 * gets no body at all, and a session without browseInfo is sent to the no-data message page.
 */
package org.quamevex.app.webui.util;

import com.csvreader.CsvWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.quamevex.browse.BrowseInfo;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Datetime;

public class ExportCsvServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
		doPost(req,resp);
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	{
        // Passing false means no session is created, so a visitor without one receives an empty
        // response.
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
			String filename = ConfigurationManager.getProperty("dspace.shortname")+"-export-"+datetime+".csv";
			response.setContentType("text/html");
	        response.setHeader("Content-disposition","attachment;filename="+filename);
			
			try{
				
				OutputStream os = response.getOutputStream();
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
				// OutputStreamWriter is built without a charset, so the platform default encoding
				// decides how values are written.
				CsvWriter out = new CsvWriter(bw, ',');

		        ArrayList results = browseInfo.getMapResults(request.getContextPath());
		        ArrayList fields = browseInfo.getListFields();
		        browseInfo.getHideFields();
		        
		        int rowNum = 0;
		        // The header is sized to the field list, giving every record one column per field.
		        String[] header = new String[fields.size()];
		        for (int i=0; i < fields.size(); i++)
		        {
		        	
		        	String field = ((Hashtable)fields.get(i)).get("name").toString();
		        	String message = "metadata."+field.replaceAll("-","\\.").replaceAll("\\.\\*","");
		        	if (field.equalsIgnoreCase("collection")) {
		        		message = "constants.COLLECTION";
		        	} 
		        	if (field.equalsIgnoreCase("bitstream")) {
		        		message = "constants.BITSTREAM";
		        	}
					    
		        	// Unlike the spreadsheet exports, the header keeps the raw name, dashes
		        	// included.
		        	header[i] = field;
		        }
				out.writeRecord(header, true);
				rowNum++;
		        
		        for (int i=0; i < results.size(); i++)
		        {
		        	String[] values = new String[fields.size()];
		        	// A null result is replaced by an empty map, so it still produces a record of
		        	// empty strings.
		        	Hashtable data = (results.get(i) != null ? (Hashtable)results.get(i) : new Hashtable());
		        	for (int k=0; k < fields.size(); k++)
		        	{
		        		Hashtable fieldData = (Hashtable)fields.get(k);
		        		// A null field entry stops filling this record, and the remaining slots
		        		// keep their initial null.
		        		if (fieldData == null) break;
		        		
					    String field = (String)fieldData.get("name");
					    // Result maps key on dashed names, so a field dc.title is looked up as
					    // dc-title.
					    field = field.replaceAll("\\.", "-");
					    String value = (data.get(field) != null ? (String)data.get(field) : "");
					    
					    values[k] = value;
		        	}
					// The second argument asks CsvWriter to keep leading and trailing spaces in
					// each value.
					out.writeRecord(values, true);
					rowNum++;
		        }
				bw.close();
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println(e.toString());
			}
		}
	}
}
