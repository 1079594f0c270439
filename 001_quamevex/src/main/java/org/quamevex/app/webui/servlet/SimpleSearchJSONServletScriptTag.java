package org.quamevex.app.webui.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.content.Collection;
import org.quamevex.content.DCValue;
import org.quamevex.content.Item;
import org.quamevex.core.Context;
import org.quamevex.core.Utils;
import org.quamevex.handle.HandleManager;
import org.quamevex.search.DSQuery;
import org.quamevex.search.QueryArgs;
import org.quamevex.search.QueryResults;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Simple search servlet for DSpace that returns the result data as a JSON
 * object passed to a JavaScript callback function, for use from a script tag.
 */
public class SimpleSearchJSONServletScriptTag extends DSpaceServlet
{

    /** log4j logger */
    private static Logger log = Logger.getLogger(SimpleSearchJSONServletScriptTag.class);


    /**
     * This method just forwards to doDSPost(), so the parameters are
     * treated the same whether they come via GET or POST.
     */

    @Override
    protected void doDSGet(Context context,
                            HttpServletRequest request,
                            HttpServletResponse response)
            throws ServletException, IOException, SQLException, AuthorizeException
    {
        doDSPost(context, request, response);
    }


    /**
     * Run the search and write the results as a JSON object passed to the
     * callback function.
     *
     * The parameters are:
     *
     * query - the search terms (null signifies no search terms)
     * start - index of the first result
     * pagesize - number of results (default 100)
     * callback - name of the callback function (letters, digits and
     *  underscores only, default <code>jsonReturnFunction</code>)
     */

//The response looks like jsonReturnFunction({ total : 1234, query : "...", start : 0, rowslength : 20, rows : [ { id : 0, type : 2, summary : "...", handle : "abcd/1234", title : "Title 1", author : "Author 1", ... }, ... ] });
    
    @Override
    protected void doDSPost(Context context,
    		        HttpServletRequest request,
    		        HttpServletResponse response)
            throws ServletException, IOException, SQLException, AuthorizeException
    {
        response.setContentType("text/javascript; charset=UTF-8");
        PrintWriter out  = response.getWriter();
        String cbfn;
        // A missing callback, or one with any character other than letters, digits and
        // underscores, falls back to the default, so only those characters are written ahead of
        // the opening parenthesis.
        if ((cbfn = request.getParameter("callback")) == null || !isAlphabet(cbfn)){
        	cbfn = "jsonReturnFunction";
        }
        int start;
        String query = request.getParameter("query");

if (query != null)
    query = org.quamevex.core.Utils.restoreBlank(query);

// A missing query becomes the empty string, so the echoed "query" field is never null.
if (query == null)
    query = "";

if (request.getParameter("start") != null)
    start = Integer.parseInt( request.getParameter("start") );
else
    start = 0;

int pageSize;
if (request.getParameter("pagesize") == null)
    pageSize = 100;
else
    pageSize = Integer.parseInt(request.getParameter("pagesize"));


QueryArgs qArgs = new QueryArgs();
qArgs.setQuery(query);
qArgs.setStart(start);
qArgs.setPageSize(pageSize);

// perform the search
QueryResults qResults = DSQuery.doQuery(context, qArgs, false);

List handleList = qResults.getHitHandles();
List summaryTextList = qResults.getSummaryTexts();
List typeList = qResults.getHitTypes();

// build JSON object
JSONObject JSONresult = new JSONObject();
JSONArray JSONrows = new JSONArray();

JSONresult.put("total", qResults.getHitCount());
JSONresult.put("query", query);
JSONresult.put("start", start);


// The rowslength field counts only the rows on this page, while total holds the full hit count.
int hlsize = handleList.size();
JSONresult.put("rowslength", hlsize);

  // The handle, type and summary lists are read by the same index, so entry i of each describes
  // the same hit.
  for (int i = 0; i < hlsize; i++) {
     JSONObject JSONtmp = new JSONObject();
     // The id is the hit's position in the whole result set; with start 40, the third row (i = 2)
     // gets id 42.
     JSONtmp.put("id", start + i);
     JSONtmp.put("type", typeList.get(i));
     JSONtmp.put("summary", summaryTextList.get(i));
     JSONtmp.put("handle", handleList.get(i));
//get title, author and parent info from item via handle

     try {
    	// Rows whose handle does not resolve to an Item keep only id, type, summary and handle,
    	// with no title, author, date or collection fields.
    	Object resolved = HandleManager.resolveToObject(context, (String) handleList.get(i));
		if (resolved != null)
		  if(resolved instanceof Item) {
        	  Item item = (Item) resolved;
        	  if (item != null) {
                DCValue[] titles = item.getDC("title", null, Item.ANY);
                DCValue[] authors = item.getDC("creator", null, Item.ANY);
                DCValue[] dates = item.getDC("date", null, Item.ANY);
             
                // An item with no title gets an empty title but no titles array, unlike authors,
                // which get an empty array.
                if (titles.length > 0) {
                   JSONtmp.put("title", titles[0].value);
                   
                   JSONArray JSONtmparray = new JSONArray();
                   for (DCValue dv : titles ) {
                	   JSONtmparray.add(dv.value); 
                   }
                   JSONtmp.put("titles", JSONtmparray);
                } else { JSONtmp.put("title", ""); }
                
                if (authors.length > 0) {
                   JSONtmp.put("author", authors[0].value);
                   JSONArray JSONtmparray = new JSONArray();
                   for (DCValue dv : authors ) {
                	   JSONtmparray.add(dv.value); 
                   }
                   JSONtmp.put("authors", JSONtmparray);
                }
                else { 
                   JSONtmp.put("author", "");
                   JSONtmp.put("authors", new JSONArray());
                }
                if (dates.length > 0) {
                   JSONtmp.put("date", dates[0].value); 
                }
                else { JSONtmp.put("date", ""); }
                
                // Only the item's first collection, and that collection's first community, are
                // reported.
                Collection[] collections = item.getCollections();
                if (collections.length > 0) {
                	JSONtmp.put("collname", collections[0].getMetadata("name")); 
                	JSONtmp.put("collhandle", collections[0].getHandle());
                	JSONtmp.put("commname", collections[0].getCommunities()[0].getMetadata("name")); 
                	JSONtmp.put("commhandle", collections[0].getCommunities()[0].getHandle());
                }
                else { 
                	JSONtmp.put("collname", ""); 
                	JSONtmp.put("collhandle", "");
                	JSONtmp.put("commname", "");
                	JSONtmp.put("commhandle", "");
                }
               }
             }
        } catch (SQLException e) {
			// A database error during lookup is only printed, and the row is still added with
			// whatever fields were set before the error.
			e.printStackTrace();
		}
    JSONrows.add(JSONtmp); 
  }

JSONresult.put("rows", JSONrows);

// The output is a single call such as jsonReturnFunction({...}); on one line.
out.append(cbfn + "(" + JSONresult.toString() + ");" + "\n");
out.flush();

    }

    protected boolean isAlphabet(String str){
    	Pattern p = Pattern.compile("[a-zA-Z0-9_]*");
    	Matcher m;
    	if((m = p.matcher(str)).matches()){
    		return true;
    	}else{
    		return false;
    	}
    }
}
