/*
 * Runs an index search for the query parameter and writes the hits as one JSON object whose arrays
 * run parallel, with one entry per hit at the same index in each. GET is passed to POST, so both
 * methods behave the same. The search can be scoped to a collection or a community and limited to
 * full-text hits. Each hit handle is resolved to an Item for its title, authors, date, abstract,
 * first collection, that collection's community and file links. When there are no hits, nothing is
 * written and the response body stays empty.
 */
package org.quamevex.app.webui.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.content.Bitstream;
import org.quamevex.content.Bundle;
import org.quamevex.content.Collection;
import org.quamevex.content.Community;
import org.quamevex.content.DCValue;
import org.quamevex.content.Item;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.core.Utils;
import org.quamevex.handle.HandleManager;
import org.quamevex.search.DSQuery;
import org.quamevex.search.QueryArgs;
import org.quamevex.search.QueryResults;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Servlet for processing simple searches through the index and writing the
 * results with their item details as a JSON object.
 */
public class SimpleSearchJSONServlet extends DSpaceServlet
{
	/** log4j logger */
	private static Logger log = Logger.getLogger(SimpleSearchJSONServlet.class);

	@Override
	protected void doDSGet(Context context, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException,
			SQLException, AuthorizeException
	{
		doDSPost(context, request, response);
	}

	@Override
	protected void doDSPost(Context context, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException,
			SQLException, AuthorizeException
	{
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out = response.getWriter();
		JSONObject obj = new JSONObject();

		String query = request.getParameter("query");
		if(query != null) query = Utils.restoreBlank(query);

		if (query == null) query = "";
		int start = 0;
		// start is one-based in the request: start=11 gives index offset 10. Without it the search
		// begins at the first hit.
		if(request.getParameter("start") != null) start = Integer.parseInt(request.getParameter("start")) - 1;
		// Without a limit parameter, at most 100 hits are returned.
		int num = 100;
		String limit = request.getParameter("limit");
		if(limit != null) num = Integer.parseInt(limit);
		// process request parameters
		QueryArgs qArgs = new QueryArgs();
		qArgs.setQuery(query);
		qArgs.setStart(start);
		qArgs.setPageSize(num);

		Collection collection = null;
		Community community = null;
		boolean isFullTextOnly = false;

		// Lookup or parse failures are ignored and leave no scope. Because both lookups share one
		// try block, a bad community_id also skips collection_id.
		try{
			if(request.getParameter("community_id")!=null) community = Community.find(context,Integer.parseInt(request.getParameter("community_id")));
			if(request.getParameter("collection_id")!=null) collection = Collection.find(context, Integer.parseInt(request.getParameter("collection_id")));

			if(request.getParameter("searchfulltext")!=null && Boolean.valueOf(request.getParameter("searchfulltext")))
				isFullTextOnly = true;
		}
		catch(Exception e){
		}

		QueryResults qResults = null;
		String strLocation = "";
		// A collection scope takes precedence over a community scope when both are given.
		if(collection != null){
			strLocation = "coll" + collection.getID();
			qResults = DSQuery.doQuery(context, qArgs, collection, isFullTextOnly);
		}
		else if(community != null){
			strLocation = "comm" + community.getID();
			qResults = DSQuery.doQuery(context, qArgs, community, isFullTextOnly);
		}
		else{
			qResults = DSQuery.doQuery(context, qArgs, isFullTextOnly);
		}

		List handleList = qResults.getHitHandles();
		List summaryTextList = qResults.getSummaryTexts();

		JSONArray handleArray = new JSONArray();
		JSONArray summaryTextArray = new JSONArray();
		JSONArray titleArray = new JSONArray();
		JSONArray authorArray = new JSONArray();
		JSONArray dateArray = new JSONArray();
		JSONArray abstractArray = new JSONArray();
		JSONArray bitstreamArray = new JSONArray();
		JSONArray colArray = new JSONArray();
		JSONArray colHandleArray = new JSONArray();
		JSONArray commArray = new JSONArray();
		JSONArray commHandleArray = new JSONArray();

		// Each hit must add exactly one entry to every array, so that index i describes the same
		// hit in all of them; the summary list is read at the same index as the handle list.
		for(int i=0;i<handleList.size();i++){
			handleArray.add(handleList.get(i));
			summaryTextArray.add(summaryTextList.get(i));

			try{
				// need to resolve handle to docs and retrieve details
				Object o = HandleManager.resolveToObject(context, (String)handleList.get(i));
				// Only Items give details; other handles such as collections get empty strings in
				// the else branch.
				if(o!=null && o instanceof Item){
					Item _item = (Item)o;               
					if(_item!=null){
						DCValue[] titles = _item.getDC("title", null, "*");                               
						DCValue[] authors = _item.getDC("creator", null, "*");
						DCValue[] dates = _item.getDC("date", null, "*");
						DCValue[] abstracts = _item.getDC("description", "abstract", "*");
						Collection[] collections = _item.getCollections();

						if(titles.length>0)
							titleArray.add(titles[0].value);
						else
							titleArray.add("");

						// Multiple authors are joined with ";", e.g. "Lee" and "Kim" give
						// "Lee;Kim". Abstracts below are joined the same way.
						if(authors.length>0){

							String strAuthor = "";
							for (int k = 0; k < authors.length; k++){
								if (strAuthor.length()>0)
									strAuthor += ";";
								strAuthor += authors[k].value;
							}
							authorArray.add(strAuthor);
						}
						else
							authorArray.add("");

						if(dates.length>0)
							dateArray.add(dates[0].value);
						else
							dateArray.add("");

						if(abstracts.length>0){
							String strAbstract = "";
							for (int k = 0; k < abstracts.length; k++){
								if (strAbstract.length()>0)
									strAbstract += ";";
								strAbstract += abstracts[k].value;
							}

							abstractArray.add(strAbstract);
						}
						else
							abstractArray.add("");

						// Only the first collection of the item and that collection's community
						// are reported.
						if(collections.length >0){
							Community comm = collections[0].getCommunity();

							colArray.add(collections[0].getMetadata("name"));
							colHandleArray.add(collections[0].getHandle());
							commArray.add(comm.getMetadata("name"));
							commHandleArray.add(comm.getHandle());
						}
						else{
							colArray.add("");
							colHandleArray.add("");
							commArray.add("");
							commHandleArray.add("");
						}

						// get files and direct link
						Bundle[] bundles = _item.getBundles("ORIGINAL");
						String bsLink = "";
						if (bundles != null){
							String url_base = ConfigurationManager.getProperty("dspace.url");   
							for (int j = 0; j < bundles.length; j++){
								Bitstream[] bits = bundles[j].getBitstreams();
								if(bits !=null){
									for(int k=0;k<bits.length;k++){
										if(!bits[k].getFormat().isInternal()){
											if (bsLink.length()>0)
												bsLink += ";";
											bsLink += url_base + "/bitstream/" + _item.getHandle() + "/" + bits[k].getSequenceID() + "/";
										}
									}
								}
							}
						}
						bitstreamArray.add(bsLink);
					}
				}
				else{
					// a hit that is no item keeps its place in every array
					titleArray.add("");
					authorArray.add("");
					dateArray.add("");
					abstractArray.add("");
					colArray.add("");
					colHandleArray.add("");
					commArray.add("");
					commHandleArray.add("");
					bitstreamArray.add("");
				}
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}

		if(handleList.size()>0){
			obj.put("title", titleArray);
			obj.put("author", authorArray);
			obj.put("date", dateArray);
			obj.put("summary", summaryTextArray);
			obj.put("handle", handleArray);
			obj.put("collection_name", colArray);
			obj.put("collection_handle", colHandleArray);
			obj.put("community_name", commArray);
			obj.put("community_handle", commHandleArray);
			// reponame comes from the dspace.name setting, and url is the request URL with the
			// servlet path removed, which leaves the address of the application.
			obj.put("reponame", ConfigurationManager.getProperty("dspace.name"));
			obj.put("url", request.getRequestURL().toString().replaceFirst(request.getServletPath(), ""));
			// start is echoed exactly as sent, still one-based, while length is the number of hits
			// returned on this page.
			if(request.getParameter("start") != null) obj.put("start",request.getParameter("start"));
			obj.put("length",handleList.size());
			obj.put("abstract", abstractArray);
			obj.put("bitstream", bitstreamArray);

			// The whole object is written as a single line ending in a newline.
			out.append(obj.toString() + "\n");
		}

		out.flush();
	}
}
