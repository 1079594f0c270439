/*
 * Runs a site search and renders the hits, either as a results page or as a one-line script
 * callback carrying the hit count. A GET with a location parameter is first redirected to the same
 * servlet under that community's or collection's handle path, with the query parameters carried
 * along. Other requests query the collection, community or whole site, resolve the hit handles
 * into object arrays, and compute the page window. With classify=1 the request also gets
 * per-community, per-collection and per-author counts from SQL. The session keeps the full-text
 * flag, the page size, and classification results keyed by query text, so later requests reuse
 * them.
 */
package org.quamevex.app.webui.servlet;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.app.webui.util.UIUtil;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.content.Collection;
import org.quamevex.content.Community;
import org.quamevex.content.Item;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.core.LogManager;
import org.quamevex.handle.HandleManager;
import org.quamevex.search.DSQuery;
import org.quamevex.search.QueryArgs;
import org.quamevex.search.QueryResults;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.quamevex.storage.rdbms.TableRowIterator;

/**
 * Servlet for handling simple search requests
 * This is a temporary servlet for JSONP purposes
 */
public class SimpleSearchJSONTempServlet extends DSpaceServlet
{
    /** log4j category */
    private static Logger log = Logger.getLogger(SimpleSearchJSONTempServlet.class);
    
    /**
     * A POST does nothing except show the loading page when GetLoadingPage is present; otherwise
     * no response body is written.
     */
    protected void doDSPost(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        if (request.getParameter("GetLoadingPage") != null)
        {
            // Forward to the JSP
            JSPManager.showJSP(request, response, "/loading.jsp");
        }

    }
   
    protected void doDSGet(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
    	//status page for loading
        if (request.getParameter("GetLoadingPage") != null)
        {
            // Forward to the JSP
            JSPManager.showJSP(request, response, "/loading.jsp");
        }
       	//we are running a search :
        else
        {
		
			// new Boolean(String) is true only for "true" in any case, so a missing or other
			// callback value selects the JSP output at the end.
			boolean isCallback = new Boolean(request.getParameter("callback")); 

   	        // Get the query
    	    String query  = (request.getParameter("query") != null) ? request.getParameter("query") : "";
    	    
    	    // there's a possibility that the query has already been set, so let jsonp call do that
    	    String query0  = (request.getParameter("query0") != null) ? (request.getParameter("query0")) : query;

                if (query0.length() == 0) {
                    query0 = query;
                }

    	    // A negative start is clamped to 0 further down.
    	    int start = UIUtil.getIntParameter(request, "start");
    	    String advanced = request.getParameter("advanced");
    	    String fromAdvanced = request.getParameter("from_advanced");

		String newsubmit = (request.getParameter("newsubmit") != null) ? request.getParameter("newsubmit") : "" ;
		String classify = (request.getParameter("classify") != null) ? request.getParameter("classify") : "" ;
		String author_more = (request.getParameter("author_more") != null) ? request.getParameter("author_more") : "" ;
        String advancedQuery = "";


		HashMap queryHash = new HashMap();

		// An explicit searchfulltext parameter wins and is remembered in the session as "true" or
		// "false"; otherwise the session value is reused; with neither, the flag stays false.
		boolean isFullTextOnly = false;
		if (null != request.getParameter("searchfulltext"))
		{
			if (Boolean.valueOf(request.getParameter("searchfulltext")))
			{
				isFullTextOnly = true;
				request.getSession(true).setAttribute("searchfulltext", "true");
			}
			else
			{
				isFullTextOnly = false;
				request.getSession(true).setAttribute("searchfulltext", "false");
			}
		}
		else if (null != request.getSession(true).getAttribute("searchfulltext"))
		{
			if (Boolean.valueOf((String)request.getSession(true).getAttribute("searchfulltext")))
			{
				isFullTextOnly = true;
			}
			else
			{
				isFullTextOnly = false;
			}
		}
	
		if (start < 0)
		{
			start = 0;
		}
		
                // convenience vars for handles and their result 'types'
                List itemSummaryTexts = new ArrayList();
                List itemHandles = new ArrayList();
                List collectionHandles = new ArrayList();
                List communityHandles = new ArrayList();
		    
                // qResults holds the displayed page, qResults1 the full fetch used to build
                // classification, and qResults2 the scoped re-query used when classification comes
                // from the session.
                QueryResults qResults =null;
                QueryResults qResults1 =null;
                QueryResults qResults2 =null;
    	    
                QueryArgs qArgs = new QueryArgs();


		String subclassType = (request.getParameter("subclassType") != null) ? request.getParameter("subclassType") : "";
	
		// did they click advanced search? if so, need to build query
		if (advanced != null)
		{
			// An advanced search replaces the typed query with one built from the form fields, and
			// keeps a URL query-string form for a possible redirect.
			query = qArgs.buildQuery(request);
			advancedQuery = qArgs.buildHTTPQuery(request);
		}
    	   
		if (query == null)
		{
			query = "";
		}
		
		//search full text only
		if (isFullTextOnly) 
		{
			// Restricts hits to documents with content, e.g. "cat" becomes "cat AND
			// ((containsbundle:\"true\"))".
			query += " AND ((containsbundle:\"true\"))";
		}

		/* Check for a location generated by the location bar. Could be either
                   a handle path or the numeric id of a community or collection. */

		String location = request.getParameter("location");

		// A location turns the request into a redirect, so none of the search below runs for it.
		if (location != null && !location.equals(""))
		{
		    // Location set, so forward to the appropriate place
		    String url = "";
		    
		    // A value containing a slash, other than "/" itself, is used directly as a handle
		    // path, e.g. "123/45" gives "/handle/123/45".
		    if( (!location.equals("/")) && (location.indexOf("/")>=0) ){
		    	url="/handle/" + location;
		    } else if (location.length() > 0) {
		    	
				// A non-numeric location parses to 0. It is looked up as a collection when
				// subclassType is "coll" and otherwise as a community. When no object is found,
				// url stays empty and the redirect targets the servlet at the context root.
				int resource_id = 0;
				try {
					resource_id = Integer.parseInt(location);
				} catch(Exception e) {
					resource_id = 0;
				}
				
				String resource_handle = "";
				if ("coll".equals(subclassType)) {
					resource_handle = (Collection.find(context, resource_id) != null) ? Collection.find(context, resource_id).getHandle() : "";
				// default as community
				} else {
					resource_handle = (Community.find(context, resource_id) != null) ? Community.find(context, resource_id).getHandle() : "";
				}
				if (resource_handle.length() > 0) {
					url="/handle/" + resource_handle;
				}
				
		    }

			// query and query0 are encoded here; advancedQuery is appended afterwards without
			// encoding because buildHTTPQuery already produced query-string text.
			query = URLEncoder.encode(query, "UTF-8");
			query0 = URLEncoder.encode(query0, "UTF-8");
		   	if (advancedQuery.length() > 0) {
				query += "&from_advanced=true&" + advancedQuery;
			}

			// Each extra parameter is added only when non-empty; subclassType, newsubmit, classify
			// and author_more are appended exactly as received.
			String url_tmp = "";
			if (subclassType.length() > 0) {
				url_tmp +=  "&subclassType=" + subclassType;
			}
			if (query0.length() > 0) {
				url_tmp +=  "&query0=" + query0;
			}
			if (newsubmit.length() > 0) {
				url_tmp +=  "&newsubmit=" + newsubmit;
			}
			if (classify.length() > 0) {
				url_tmp +=  "&classify=" + classify;
			}
			if (author_more.length() > 0) {
				url_tmp +=  "&author_more=" + author_more;
			}

		    	// The return is needed because the response is committed by the redirect and must
		    	// not be forwarded to a JSP afterwards.
		    	response.sendRedirect(response.encodeRedirectURL(request.getContextPath() + url + "/simple-search-json-temp?query=" + query + url_tmp));
		    	return;
		}

                /* Great, still here?  Must be a "regular" search. The only difference is we search
                        inside the community/collection location if indicated. */
	
                String logInfo = "";
        
                // Grab the community / collection
                Community community = UIUtil.getCommunityLocation(request);
                Collection collection = UIUtil.getCollectionLocation(request);
		
		//allow the classification to work on authors
		if (! subclassType.startsWith("author")) {
			//no community, defaults to search community
			if (community == null) {
				subclassType = "comm";	
			} else if (community != null)  {
				subclassType = "coll";	
			} else if (collection != null)  {
				subclassType = "";	
			}
		} 

		int defaultItemsPerPage = 25;
		// An itemsPerPage parameter that parses is remembered in the session as a string and
		// parsed again on later requests that omit it.
		if (null != request.getParameter("itemsPerPage"))
		{
			// The parameter is parsed before it is stored, so a value that fails to parse throws
			// NumberFormatException and never reaches the session.
			qArgs.setPageSize(Integer.parseInt(request.getParameter("itemsPerPage")));
			request.getSession(true).setAttribute("itemsPerPage", request.getParameter("itemsPerPage"));
		}
		else if (null != request.getSession(true).getAttribute("itemsPerPage"))
		{
			qArgs.setPageSize(Integer.parseInt((String) request.getSession().getAttribute("itemsPerPage")));
		}
		else
		{
			qArgs.setPageSize(defaultItemsPerPage);
		}

                qArgs.setQuery(query);
                qArgs.setStart(start);
		
		// A collection location takes precedence over a community; only with neither is the whole
		// site searched and the full community list exposed.
		if (collection != null)
		{
			logInfo = "collection_id=" + collection.getID() + ",";
            		request.setAttribute("community", community);
            		request.setAttribute("collection", collection);
			
                    //searching single collection
                    qResults = DSQuery.doQuery(context, qArgs, collection, isFullTextOnly);
        	}
		else if (community != null)
		{
			logInfo = "community_id=" + community.getID() + ",";
            		request.setAttribute("community", community);
            		request.setAttribute("collection.array",community.getCollections());
					
                    //searching single community
					qResults = DSQuery.doQuery(context, qArgs, community, isFullTextOnly);
		}
		else
		{
			
            		Community[] communities = Community.findAll(context);
            		request.setAttribute("community.array",communities);
			
		//searching all dspace - all communities
					qResults = DSQuery.doQuery(context, qArgs, isFullTextOnly);
		}
    	    
				// Summarise the search result
				for (int i = 0; i < qResults.getHitHandles().size(); i++)
				{
					String myHandle = (String) qResults.getHitHandles().get(i);
					Integer myType = (Integer) qResults.getHitTypes().get(i);
					String myItemSummaryText = (String) ((qResults.getSummaryTexts() != null) ? qResults.getSummaryTexts().get(i) : "");
			
					switch (myType.intValue())
					{
						case Constants.ITEM:
							itemHandles.add(myHandle);
							itemSummaryTexts.add(myItemSummaryText);
							break;
						case Constants.COLLECTION:
							collectionHandles.add(myHandle);
							break;
						case Constants.COMMUNITY:
							communityHandles.add(myHandle);
							break;
					}
				}
	    
				int hitCount    = qResults.getHitCount();
				int numCommunities = communityHandles.size();
				int numCollections = collectionHandles.size();
				int numItems = itemHandles.size();

    	 			// The arrays are sized from the counts before resolution, so a slot whose
    	 			// handle does not resolve can remain null.
    	 			Community[] resultsCommunities = new Community[numCommunities];
    	 			Collection[] resultsCollections = new Collection[numCollections];
    	 			Item[] resultsItems = new Item[numItems];
				
				int j=0;
				for (int i=0; i < numItems; i++)
				{
					String myhandle = (String)itemHandles.get(i);
					Object o = HandleManager.resolveToObject(context, myhandle);
					
				    // A handle that resolves to nothing is logged and lowers hitCount by one,
				    // which shrinks the page total computed below.
				    if (o == null)
				    {
				  	    	log.warn("INVALID HANDLE:"+myhandle+" "+hitCount);
				  	    	hitCount-=1;
				    }
				    else 
				    {
							resultsItems[i] = (Item)o;
							
							if (j<i)
							{
								resultsItems[j]=resultsItems[i];
							}
							
							if (resultsItems[i] != null)
							{
								resultsItems[i].setSummaryText( (itemSummaryTexts.get(i) != null) ? itemSummaryTexts.get(i).toString() :"");
							} 
							else 
							{
								log.warn("INVALID resultItem:"+myhandle+" "+hitCount);
								hitCount-=1;
								numItems-=1;
								j-=1;
							}
				    }
					j++;
				 }
				
				for (int i = (j+1); i < numItems; i++) 
				{
					resultsItems[i]=null;
				}
				
				j=0;
				// Each collection handle that does not resolve lowers both hitCount and
				// numCollections by one.
				for (int i = (j); i < collectionHandles.size(); i++)
				{	
					String myhandle = (String)collectionHandles.get(i);
					Object o = HandleManager.resolveToObject(context, myhandle);
				
					resultsCollections[i] = (Collection)o;
					if (j<i)
					{
						resultsCollections[j]=resultsCollections[i];
					}
					
					if (resultsCollections[i] == null)
					{
					    hitCount-=1;
					    numCollections-=1;
						j-=1;
						log.warn("INVALID resultsCollections:"+myhandle+" "+hitCount+" i:"+i);
					} 
					
					j++;
				}
				
				for (int i = (j+1); i < numCollections; i++) 
				{
					resultsCollections[i]=null;
				}
				
				j=0;
				// Community handles are resolved the same way; each one that does not resolve
				// lowers numCommunities and hitCount.
				for (int i = (j); i < communityHandles.size(); i++)
				{	
					String myhandle = (String)communityHandles.get(i);
					Object o = HandleManager.resolveToObject(context, myhandle);
					if (j<i)
					{
						resultsCommunities[j]=(Community)o;
					}
					resultsCommunities[i] = (Community)o;
					
					if (resultsCommunities[i] == null)
					{
					    log.warn("INVALID resultsCommunities:"+myhandle+" "+hitCount);
					    numCommunities-=1;
					    hitCount-=1;
					    j-=1;
					} 
					
					j++;
				}
				
				for (int i = (j+1); i < numCommunities; i++) 
				{
					resultsCommunities[i]=null;
				}

                // The logged counts are the array lengths, i.e. the counts before handle
                // resolution.
                log.info(LogManager.getHeader(context, "search-json", logInfo + "query=\"" + query + "\"," + "results=(" + resultsCommunities.length + "," + resultsCollections.length + "," + resultsItems.length + ")"));

				// Pagination variables
				int pageTotal = 1       + ((hitCount -1) / qResults.getPageSize());
				int pageCurrent = 1     + ( qResults.getStart() / qResults.getPageSize());
				int pageLast = (pageCurrent+9 > pageTotal) ? pageTotal : pageCurrent+9;
				int pageFirst = (pageCurrent-9 > 1) ? pageCurrent -9 : 1;
				
				// summary composition
				request.setAttribute("items", resultsItems);
				request.setAttribute("communities", resultsCommunities);
				request.setAttribute("collections", resultsCollections);
				request.setAttribute("pagetotal", new Integer(pageTotal));
				request.setAttribute("pagecurrent", new Integer(pageCurrent));
				request.setAttribute("pagelast", new Integer(pageLast));
				request.setAttribute("pagefirst", new Integer(pageFirst));
				request.setAttribute("hitcount", new Integer(hitCount));
				request.setAttribute("queryresults", qResults);
				request.setAttribute("query", query);
				request.setAttribute("query0", query0);
				// The raw classify parameter is passed through; classification itself runs only
				// for the exact value "1".
				request.setAttribute("classify", request.getParameter("classify"));
				if("1".equals(request.getParameter("classify")))
				{
                    request.setAttribute("subclassType",subclassType);
					List subclass = new ArrayList();
					List subclass2 = new ArrayList();
					List subclassA = new ArrayList();
					String strSQL = "";
					String strSQL2 = "";
					String items = "";
					String items2 = "";
					String tmpQuery = query;

					// For author or date classification the original query0 is used, so the facet
					// keys stay stable while the visible query is narrowed.
					if ( (subclassType.startsWith("author") || subclassType.startsWith("date")) && query0.length() > 0 ) {
						tmpQuery = query0;
					}

					// The session keys for the cached subclass, qArgs and item list all end in
					// this query text, so the cache is per query.
					String sessionName = tmpQuery;
					int allCount = 0;

					QueryArgs qArgs1 = new QueryArgs();
						
					//check session, if equal get from session then don't need to do the query again
					if (request.getSession().getAttribute("simpleSearch.subclass."+sessionName) == null || "1".equals(newsubmit)) {
			
						allCount = hitCount;
						// Setting the page size to hitCount fetches every hit in one page so all
						// items can be counted.
						qArgs1.setPageSize(hitCount);
                                                qArgs1.setStart(0); 
                                                qArgs1.setQuery(query); 
                                                qResults1 = DSQuery.doQuery(context, qArgs1, isFullTextOnly);

						// Within a collection or community (the scope of hitCount) the full fetch is
						// repeated there, replacing the site-wide result.
						if ("1".equals(newsubmit) || collection != null || community != null)
						{
							if (collection != null)
							{
								qResults1 = DSQuery.doQuery(context, qArgs1, collection, isFullTextOnly);
							}
							else if (community != null)
							{
								qResults1 = DSQuery.doQuery(context, qArgs1, community, isFullTextOnly);
							}
							else
							{
								qResults1 = DSQuery.doQuery(context, qArgs1, isFullTextOnly);
							}
						}

						// With no hits, subclass stays empty and nothing is cached.
						if (hitCount > 0 )  {
							//check if item is a dspace object
							for (int i = 0; i < qResults1.getHitHandles().size(); i++)	{
								String myHandle = (String) qResults1.getHitHandles().get(i);
								Integer myType = (Integer) qResults1.getHitTypes().get(i);
								if (myType.intValue() == Constants.ITEM) {
									Object o = HandleManager.resolveToObject(context, myHandle);
									if (o == null)	{
										log.warn("INVALID OBJECT:"+myHandle);
									}
									items += (o != null) ? ","+((Item)o).getID() : "";
								}
							}
					
							if (items.length() > 0 ) {
								items = (items.startsWith(",")) ? items.substring(1) : items;
								if (items.length() > 0 ) {
								// Counts the listed items per community that appears as a child in
								// community2community. Rows are ordered by parent community id,
								// then descending count, then name, and carry cnt, class_name,
								// class_id and commclass_id.
								strSQL = "select count(*) as cnt, class_name, class_id, commclass_id from ( select b.community_id as class_id, b.name as class_name,a.item_id as item_id, c.parent_comm_id as commclass_id from community2item a  left join community b on a.community_id = b.community_id   and (not b.community_id IN (SELECT parent_comm_id FROM community2community)  OR b.community_id IN (SELECT child_comm_id FROM community2community))  inner join community2community c on c.child_comm_id = b.community_id  where a.item_id in ("+items+") "+" ) c group by class_id order by commclass_id, cnt desc, class_name ";
								}
							}
							
							if (strSQL.length() > 0 ) {
								subclass = findSubclass(context, strSQL);
							}

							// Results are cached only on a new submit, so a later request with the
							// same query and no newsubmit=1 takes the cached branch below.
							if ("1".equals(newsubmit)) {
								request.getSession().setAttribute("simpleSearch.subclass."+sessionName, subclass);
								request.getSession().setAttribute("simpleSearch.qArgs."+sessionName, qArgs1);
								request.getSession().setAttribute("simpleSearch.items."+sessionName, items);
							}
							
						}
					} else {
						// The cached branch reuses the stored subclass and item list; allCount
						// comes from the stored page size, which was the hit count of the full
						// fetch.
						subclass = (ArrayList) request.getSession().getAttribute("simpleSearch.subclass."+sessionName);
						QueryArgs qArgs2 = (QueryArgs) request.getSession().getAttribute("simpleSearch.qArgs."+sessionName);
						items = (String) request.getSession().getAttribute("simpleSearch.items."+sessionName);
						allCount = qArgs2.getPageSize();
						qArgs1.setPageSize(qArgs2.getPageSize());
						qArgs1.setStart(qArgs2.getStart());
						qArgs1.setQuery(tmpQuery);
						
						// An author classification re-runs the query in the current scope.
						// Otherwise a re-query happens only when a community location is present;
						// without one, qResults2 stays null and no collection counts are made.
						if (subclassType.startsWith("author")) {			
							if (collection != null)	{
								qResults2 = DSQuery.doQuery(context, qArgs1, collection, isFullTextOnly);
							} else if (community != null) {
								qResults2 = DSQuery.doQuery(context, qArgs1, community, isFullTextOnly);
							} else {
								qResults2 = DSQuery.doQuery(context, qArgs1, isFullTextOnly);
							}
						} else {
							if (community != null) {
								if (community == null && collection != null) {
									community = collection.getCommunity();
								}
								qResults2 = DSQuery.doQuery(context, qArgs1, community, isFullTextOnly);
							}
						}
							
						if (qResults2 != null) {
							//check if item is a dspace object
							for (int i = 0; i < qResults2.getHitHandles().size(); i++)	{
								String myHandle = (String) qResults2.getHitHandles().get(i);
								Integer myType = (Integer) qResults2.getHitTypes().get(i);
								if (myType.intValue() == Constants.ITEM) {
									Object o = HandleManager.resolveToObject(context, myHandle);
									if (o == null)	{
										log.warn("INVALID OBJECT:"+myHandle);
									}
									items2 += (o != null) ? ","+((Item)o).getID() : "";
								}
							}
							
							if (items2.length() > 0 ) {
							items2 = (items2.startsWith(","))? items2.substring(1) : items2;
								// Per-collection counts are made only for non-author
								// classification inside a community; they group the re-queried
								// items by collection, ordered by descending count, then name.
								if (subclassType.startsWith("author") || community == null) {
								//only category of author or newly published
								} else {
								strSQL2 = "select count(*) as cnt, class_name, class_id from ( select b.collection_id as class_id, b.name as class_name,a.item_id as item_id from collection2item a  left join collection b on a.collection_id = b.collection_id  "+" where a.item_id in ("+items2+") "+" ) c group by class_id order by cnt desc, class_name ";
								}
							}
						}
						
						if (strSQL2.length() > 0) {
							subclass2 = findSubclass(context, strSQL2);
						}
						qResults2 = null;
						qArgs2 = null;
						
					}		
					// Author counts are made only when community counts exist. "author" uses the
					// scoped re-query ids (items2); every other type uses the full item list.
					if (subclass!=null && subclass.size()>0) {
						if (subclassType.equals("author")) {
							if (items2.length() > 0) {
							// Counts items per sort_author, with the displayed author as
							// class_name and a constant class_id of 1, ordered by descending
							// count, then name.
							strSQL = "select count(*) as cnt, class_name, 1 as class_id from ( select author as class_name, item_id, sort_author from itemsbyauthor where item_id in ("+items2+") "+" ) c group by sort_author order by cnt desc, class_name ";
							subclassA = findSubclass(context, strSQL);	
							}
						} else if (items.length() > 0) {
							strSQL = "select count(*) as cnt, class_name, 1 as class_id from ( select author as class_name, item_id, sort_author from itemsbyauthor where item_id in ("+items+") "+" ) c group by sort_author order by cnt desc, class_name ";
							subclassA = findSubclass(context, strSQL);
						}
					}

		    request.setAttribute("subclass", subclass);
		    request.setAttribute("subclass2", subclass2);
			request.setAttribute("subclassA", subclassA);
			request.setAttribute("allCount", new Integer(allCount));
			qArgs1 = null;
		}
		
		
		// The callback output is a single script line calling callback('ir', hitCount, url), where
		// url is the configured site URL plus this servlet with the URL-encoded query.
		if (isCallback) {
			response.setContentType("text/javascript");

			response.getOutputStream().println("callback('ir',"+hitCount+",'"+ConfigurationManager.getProperty("dspace.url") + request.getContextPath() + "/simple-search-json-temp?query="+URLEncoder.encode(query,"UTF-8") +"');\n");
		} else if (fromAdvanced != null && qResults.getHitCount() == 0) {
			Community[] communities = Community.findAll(context);
			request.setAttribute("communities", communities);
			request.setAttribute("no_results", "yes");


			//repopulate results if possible
			queryHash = qArgs.buildQueryHash(request);

			// Each field of the rebuilt advanced form is copied into a request attribute so the
			// form shows the previous input.
			for (Iterator i = queryHash.keySet().iterator(); i.hasNext(); ) {
                String key = (String) i.next();
                String value = (String) queryHash.get(key);

                request.setAttribute(key, value);
			}
			
			JSPManager.showJSP(request, response, "/search/advanced.jsp");
		} else {
		/* Forward to the JSP
		   URL of actual JSP may be .jsp or may have been overridden, so use
		   JSPManager to find it. */		
			JSPManager.showJSP(request, response, "/search/results-knowledge.jsp");
		}
		
		qResults1 = null;
		qResults = null;
		qArgs = null;
		
        }
    }

     /**
      * Runs the given SQL and collects every non-null row in order, closing the iterator after the
      * last row. The JSP reads the cnt, class_name and class_id columns of the rows; an empty
      * result gives an empty list.
      */
     public static List findSubclass (Context context, String strSQL) throws SQLException {
        TableRowIterator tri = DatabaseManager.query(context, strSQL);

        List rtnList = new ArrayList();
        while (tri.hasNext())
        {
            TableRow row = tri.next();

            if (row != null)
            {
                rtnList.add(row);
            }
        }

        tri.close();
        return rtnList;
    }
}
