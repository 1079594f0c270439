/*
 * Runs a search and answers with JavaScript rather than bare JSON. The response assigns an array
 * of per-hit JSON objects to NTU.NTUR.instance[start].result, then sets the hit count and calls
 * that instance's callback. The "instance" parameter serves as both the result start offset and
 * the array index, and "limit" sets the page size. GET and POST both go through processRequest.
 */
package org.quamevex.app.webui.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quamevex.content.DCValue;
import org.quamevex.content.Item;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.core.Utils;
import org.quamevex.handle.HandleManager;
import org.quamevex.search.DSQuery;
import org.quamevex.search.QueryArgs;
import org.quamevex.search.QueryResults;
import org.json.simple.JSONObject;

/**
 * Servlet for searching
 * 
 */
public class BrentSearchJSONServlet extends DSpaceServlet {
    protected void processRequest(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        
        // The body is script for the page to execute, hence the JavaScript content type.
        response.setContentType("text/javascript;charset=UTF-8");
        PrintWriter out = response.getWriter();
        try {
        	String query = request.getParameter("q");
        	// A missing q becomes an empty query string.
        	if (query != null)
        		query = Utils.restoreBlank(query);
        	if (query==null) 
        		query = "";
        	
        	// A non-numeric instance or limit makes parseInt throw NumberFormatException.
        	int start = 0;
        	if (request.getParameter("instance") != null){
        		start = Integer.parseInt(request.getParameter("instance"));
        	}
        	
            // Without a limit parameter the page size passed on is 0.
            int num = 0;
            String limit = request.getParameter("limit");
            if (limit != null){
            	num = Integer.parseInt(limit);
            }
        	
            QueryArgs qArgs = new QueryArgs();
            qArgs.setQuery(query);        
            qArgs.setStart(start);
            qArgs.setPageSize(num);
            
           	QueryResults qResults = DSQuery.doQuery(context, qArgs, false);
           	// Handles and summaries are read in parallel by the same index i.
           	List handleList = qResults.getHitHandles();
           	List summaryTextList = qResults.getSummaryTexts();
           	
    		out.append("NTU.NTUR.instance["+start+"].result = [");
           	
           	for (int i = 0; i < handleList.size(); i++) {
           		JSONObject obj = new JSONObject();
           		// Each hit's url is dspace.url plus "/handle/" plus the handle.
           		obj.put("url", ConfigurationManager.getProperty("dspace.url") + "/handle/" +handleList.get(i));
           		obj.put("summary", summaryTextList.get(i));
           	
           	    try {
        			Object resolvedObject = HandleManager.resolveToObject(context, (String)handleList.get(i));
        			// Title, author and date are added only when the handle resolves to an Item;
        			// otherwise the object has just url and summary.
        			if (resolvedObject!=null&&resolvedObject instanceof Item) {
        			    Item _item = (Item) resolvedObject;    			   

        			    if (_item != null) {
        				DCValue[] titles = _item.getDC("title", null, Item.ANY);
        				DCValue[] authors = _item.getDC("creator", null, Item.ANY);
        				DCValue[] dates = _item.getDC("date", null, Item.ANY);
        				
        				if (titles.length>0)
        					obj.put("title", titles[0].value);
        				else
        					obj.put("title", "");
        				
        				if (authors.length>0)
        					obj.put("author", authors[0].value);
        				else
        					obj.put("author", "");
        				
        				if (dates.length>0)
        					obj.put("date", dates[0].value);
        				else
        					obj.put("date", "");

        			    }
        			}
					
				} catch (SQLException e) {
					// A failed resolve is printed and the hit is still written without metadata.
					e.printStackTrace();
				}
           	    
           	    out.append(obj.toString());
           	    // Writes a comma between objects but none after the last.
           	    if (i!=handleList.size()-1)
           	    	out.append(",");
          	}
        	// For instance=0 with two hits the output reads like NTU.NTUR.instance[0].result =
        	// [{...},{...}];NTU.NTUR.instance[0].hits = N;NTU.NTUR.instance[0].callback(); where N
        	// is getHitCount().
        	out.append("];NTU.NTUR.instance["+start+"].hits = "+qResults.getHitCount()+";");
        	out.append("NTU.NTUR.instance["+start+"].callback();");
            
            out.flush();
        } finally { 
            // The writer is closed in finally even if the query throws.
            out.close();
        }
    } 

    @Override
	protected void doDSGet(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        processRequest(context, request, response);
    } 

 
    @Override
	protected void doDSPost(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        processRequest(context, request, response);
    }
  
    public String getServletInfo() {
        return "Short description";
    }
}
