/*
 * Groups the hits of a simple search, or the items of an author or type browse, by year and
 * forwards the year counts to the classify-year results page. The GET handler first normalises the
 * query and the sticky full-text flag, and may redirect to a location-scoped URL. It then gets the
 * hit count, tallies years from the metadata of all hits, and turns the tally into TableRow lists
 * through findSubyear. Results are cached in the session under a key built from the first-time
 * search, so a later page view reuses them unless newsubmit is "1". Both findSubyear variants
 * return rows with "year" and "cnt" columns, so the JSP reads one shape either way.
 */
package org.quamevex.app.webui.servlet;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.app.webui.util.UIUtil;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.browse.Browse;
import org.quamevex.browse.BrowseInfo;
import org.quamevex.browse.BrowseScope;
import org.quamevex.content.Collection;
import org.quamevex.content.Community;
import org.quamevex.content.DCValue;
import org.quamevex.content.Item;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.core.Utils;
import org.quamevex.search.DSQuery;
import org.quamevex.search.QueryArgs;
import org.quamevex.search.QueryResults;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.quamevex.storage.rdbms.TableRowIterator;

/**
 * Servlet that groups the results of a simple search (or an author/type
 * browse) by year and shows the counts on the classify-year results page.
 */
public class SimpleSearchClassifyYearServlet extends DSpaceServlet
{
	/** log4j logger */
	private static Logger log = Logger.getLogger(SimpleSearchClassifyYearServlet.class);

	@Override
	protected void doDSGet(Context context, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException,
			SQLException, AuthorizeException
	{
		//get the query from the http request
		String query = request.getParameter("query") != null ? request.getParameter("query") : "";
		
		//store first time search
		String query0 = request.getParameter("query0") != null ? request.getParameter("query0") : "";
		// query0 holds the first-time search and survives refinements: with query0 "water" and
		// query "water AND soil" it stays "water", but with query "fire" it resets to "fire"
		// because the old term is no longer contained.
		if(query0.length() == 0) query0 = query != null ? query : query0;
		else if(query.indexOf(query0) < 0) query0 = query;

		if(query != null) query = Utils.restoreBlank(query);

		int start = UIUtil.getIntParameter(request, "start");
		String advanced = request.getParameter("advanced");
		String advancedQuery = "";
		String newsubmit = request.getParameter("newsubmit") != null ? request.getParameter("newsubmit") : "";
		String classify = request.getParameter("classify") != null ? request.getParameter("classify") : "";
		String subclassType = request.getParameter("subclassType") != null ? request.getParameter("subclassType") : "";
		HashMap subclassTypeMap = new HashMap();
		// QueryArgs objects for the hit count query and for the query over all hits
		QueryResults qResults = null;
		QueryResults qResults1 = null;
		QueryArgs qArgs = new QueryArgs();
		QueryArgs qArgs1 = new QueryArgs();

		QueryResults qResults2 = null;
		boolean isFullTextOnly = false;
		Community community = null;
		Collection collection = null;
		boolean getSummary = false;
		String strSQL="";
		String strSQL2="";
		String items = "";
		String items2 = "";
		int hitCount = 0;
		int allCount = 0;

		// tmpQuery is the term used for the all-hits query, and sessionName is the session cache
		// key; both start from query0 rather than the refined query.
		String tmpQuery = query0;
		String sessionName = tmpQuery;

		if((request.getParameter("author")==null) && (request.getParameter("type")==null)){

			if(query0.length() > 0 && query.indexOf(query0) >= 0){
				tmpQuery = query0;
			}

			// An explicit searchfulltext parameter is stored in the session, so later requests
			// without it keep the last choice.
			if(null != request.getParameter("searchfulltext")){
				if(Boolean.valueOf(request.getParameter("searchfulltext"))){
					isFullTextOnly = true;
					request.getSession(true).setAttribute("searchfulltext", "true");
				}
				else{
					isFullTextOnly = false;
					request.getSession(true).setAttribute("searchfulltext", "false");
				}
			}
			else if(null != request.getSession(true).getAttribute("searchfulltext")){
				if(Boolean.valueOf((String)request.getSession(true).getAttribute("searchfulltext")))
					isFullTextOnly = true;
				else
					isFullTextOnly = false;
			}

			// Negative or missing start values are clamped to the first result.
			if(start < 0) start = 0;

			// is this an advanced search?
			if (advanced != null) {
				//build query with advanced form attributes
				query=qArgs.buildQuery(request);
				advancedQuery=qArgs.buildHTTPQuery(request);
			}

			if (query == null)
			{
				query = "";
			}

			// Full-text-only searches are restricted to items whose index entry marks them as
			// having a bundle.
			if(isFullTextOnly){
				query += " AND ((containsbundle:\"true\"))";
			}

			// A location parameter turns the request into a redirect. A value containing "/" other
			// than "/" itself is used as a handle. Anything else is parsed as a numeric id and
			// looked up as a collection when subclassType is "coll", otherwise as a community. An
			// unparsable value becomes id 0, and no handle found means no path prefix.
			String location = request.getParameter("location");
			if (location != null && !location.equals("")){
				String url = "";
				if(!location.equals("/") && location.indexOf("/") >= 0)
					url = "/handle/" + location;
				else if(location.length()>0){
					// find handle
					int resource_id=0;
					try{
						resource_id = Integer.parseInt(location);
					}
					catch(Exception e){
						resource_id = 0;
					}

					String resource_handle ="";
					
					if("coll".equals(subclassType))
						resource_handle = Collection.find(context, resource_id)!=null ? Collection.find(context, resource_id).getHandle() : "";
					else 
						resource_handle = Community.find(context, resource_id)!=null ? Community.find(context, resource_id).getHandle() : "";

					if(resource_handle.length() > 0)
						url = "/handle/" + resource_handle;

				}

				// Query values are URL-encoded only on this redirect path, because they become
				// part of the redirect URL; the forward path below passes them on raw.
				query = URLEncoder.encode(query, "UTF-8");
				query0 = URLEncoder.encode(query0, "UTF-8");

				if(advancedQuery.length() > 0){
					query = query + "&from_advanced=true" + "&" + advancedQuery;
				}
				String url_tmp = "";
				if(subclassType.length()>0)
					url_tmp = url_tmp + "&subclassType=" + subclassType;
				if(query0.length()>0)
					url_tmp = url_tmp + "&query0=" + query0;
				if(newsubmit.length()>0)
					url_tmp = url_tmp + "&newsubmit=" + newsubmit;
				if(classify.length()>0)
					url_tmp = url_tmp + "&classify=" + classify;

				// The context is completed before the redirect, since the method returns right
				// after and the forward below is skipped.
				context.complete();

				response.sendRedirect(response.encodeRedirectURL(request.getContextPath() +url+ "/simple-search-classify-year?query="+query 
						+ url_tmp));
				return;
			}

			community = UIUtil.getCommunityLocation(request);
			collection = UIUtil.getCollectionLocation(request);

			String strLocation = "";

			// Outside a community the page offers communities as subclasses; inside one it offers
			// collections, and the location suffix used in the cache key is "comm" plus the
			// community id.
			if(community == null) subclassType = "comm";
			else if(community != null){
				subclassType = "coll";
				strLocation = "comm" + community.getID();
			}
			else if(collection != null){
				strLocation = "coll" + collection.getID();
				subclassType = "";
			}

			// Cached results are looked up under the query plus location, e.g. query "water" in
			// community 5 gives the key "water_comm5".
			qResults = (QueryResults)context.fromCache(QueryResults.class, query + (strLocation.length() > 0 ? ("_"+strLocation) : "")) != null ? 
					(QueryResults)context.fromCache(QueryResults.class, query + (strLocation.length() > 0 ? ("_"+strLocation) : "")) : null;

			if(qResults == null){
				// Page size 1 is enough here because only the hit count is read from these
				// results.
				qArgs.setPageSize(1);
				qArgs.setQuery(query);
				qArgs.setStart(start);

				if(collection != null){
					request.setAttribute("community", community);
					request.setAttribute("collection", collection);

					qResults = DSQuery.doQuery(context, qArgs, collection,isFullTextOnly, getSummary);

					// With newsubmit "1", the session key is scoped by location, e.g.
					// "water-coll-12", so the results of different collections do not share a
					// cache entry.
					if("1".equals(newsubmit)) sessionName = sessionName + "-coll-" + collection.getID();
				}
				else if(community != null){
					request.setAttribute("community", community);

					qResults = DSQuery.doQuery(context, qArgs, community,isFullTextOnly, getSummary);

					if("1".equals(newsubmit)) sessionName = sessionName + "-comm-" + community.getID();
				}
				else{
					qResults = DSQuery.doQuery(context, qArgs,isFullTextOnly, getSummary);
				}
			}
			hitCount = qResults.getHitCount();
			request.setAttribute("hitcount", new Integer(hitCount));
		}// if((request.getParameter("author")==null) && (request.getParameter("type")==null)){

		/*
		 * organize subclass
		 */
		int j=0;
		List subclass = new ArrayList();
		List subcom = new ArrayList();
		List subcoll = new ArrayList();
	
		request.setAttribute("subclassType", subclassType);
		request.setAttribute("query", query);
		request.setAttribute("query0", query0);
		request.setAttribute("classify", request.getParameter("classify"));
		
		HashMap mapYear = new HashMap();

		// A cached entry is an Object[3]: [0] the subclass row list, [1] the all-hits QueryArgs
		// and [2] the comma-separated item ids. newsubmit "1" forces a rebuild.
		if(request.getSession().getAttribute("simpleSearch.classify-year." + sessionName) !=null && !"1".equals(newsubmit)){
			Object[]	params = (Object[])request.getSession().getAttribute("simpleSearch.classify-year." + sessionName); 
			items = (String)params[2];
			subclass = (ArrayList)params[0];
			if((request.getParameter("author")==null) && (request.getParameter("type")==null)){
				qArgs = (QueryArgs)params[1];
				// The cached QueryArgs had its page size set to the hit count, so the page size is
				// read back as the total count.
				allCount = qArgs.getPageSize();
			}
			else{
				// In browse mode the total is the number of ids in the cached list, e.g. "4,9,17"
				// gives 3.
				allCount = items.length() > 0 ? items.split(",").length : 0;
			}
		}
		else{
			if((request.getParameter("author")==null) && (request.getParameter("type")==null)){
				allCount = hitCount;

				// A page size equal to the hit count fetches every hit in one query, so the year
				// tally covers all results and not just one page.
				qArgs1.setPageSize(hitCount);
				qArgs1.setStart(0);
				qArgs1.setQuery(tmpQuery);

				if("1".equals(newsubmit) || collection != null || community != null){
					if(collection != null)	{
						qResults1 = DSQuery.doQuery(context, qArgs1, collection,isFullTextOnly, getSummary);
					}
					else if(community!=null){
						qResults1 = DSQuery.doQuery(context, qArgs1, community,isFullTextOnly, getSummary);
					}
					else qResults1 = DSQuery.doQuery(context, qArgs1,isFullTextOnly, getSummary);
				}
				else{
					qResults1 = DSQuery.doQuery(context, qArgs1,isFullTextOnly, getSummary);
				}

				if (hitCount > 0)
				{
					for (int i = 0; i < qResults1.getHitHandles().size(); i++)
					{
						// Get the search result fields/values
						String myHandle = (String)qResults1.getHitHandles().get(i);
						Integer myType = (Integer)qResults1.getHitTypes().get(i);

						Hashtable metadata = null;
						if(qResults1.getMetadata() != null){
							metadata = qResults1.getMetadata().get(i) != null ? (Hashtable)qResults1.getMetadata().get(i) : null;
						}

						if(metadata != null && metadata.size() > 0){
							// The year comes from "date.year" when it is non-empty, else from
							// "date", and is cut at the first "-" or space after position 0:
							// "2015-03-01" and "2015 spring" both give "2015".
							String strYear = metadata.get("date.year") != null && metadata.get("date.year").toString().length() > 0 ? metadata.get("date.year").toString() : 
								(metadata.get("date") != null ? metadata.get("date").toString() : "");
							if(strYear.indexOf("-")>0) 
								strYear = strYear.substring(0, strYear.indexOf("-"));
							if(strYear.indexOf(" ")>0) 
								strYear = strYear.substring(0, strYear.indexOf(" "));
							if(strYear.length()>0){
								// mapYear counts hits per year string, starting at 1 on the first
								// occurrence.
								if(mapYear.get(strYear)==null) mapYear.put(strYear, new Integer("1"));
								else{
									try{
										Integer cntYear = (Integer)mapYear.get(strYear);
										mapYear.put(strYear, new Integer(cntYear.intValue() + 1));
									}
									catch(Exception e){}
								}
							}
						}
					}// for (int i = 0; i < qResults1.getHitHandles().size(); i++)
				}// if (hitCount > 0)
			}// if((author==null) && (type==null)){
			else{
				// Browse mode scopes the browse by community_id and then by collection_id; a
				// missing or unparsable id leaves that scope call out.
				BrowseScope scope = new BrowseScope(context);
				String community_id = request.getParameter("community_id");
				String collection_id = request.getParameter("collection_id");
				if(community_id!=null){
					try{
						community = Community.find(context, Integer.parseInt(community_id));			
						scope.setScope(community);
					}
					catch(Exception e){}
				}
				if(collection_id!=null){
					try{
						collection = Collection.find(context, Integer.parseInt(collection_id));
						scope.setScope(collection);
					}
					catch(Exception e){}
				}

				BrowseInfo browseInfo = null;

				if(request.getParameter("author")!=null){
					// using author value
					scope.setFocus(request.getParameter("author"));                                         
					// The author or type value is the browse focus, and author is checked first
					// when both are present.
					browseInfo = Browse.getItemsByAuthor(scope, true);                                              
				} 
				else if(request.getParameter("type")!=null){ 
					// using item type
					scope.setFocus(request.getParameter("type"));                                                                                                           
					browseInfo = Browse.getItemsByType(scope, true);
				}

				if(browseInfo!=null){
					Item[] itemArray = browseInfo.getItemResults();   
					if(itemArray!=null){
						for(int k=0; k < itemArray.length; k++){
							try{

								String strYear = "";										
								Item i = itemArray[k];
								if(i != null){
									// items collects ",id" for each item; the leading comma is
									// stripped once the loop ends.
									items = items + "," + i.getID();
									// Only the first dc.date value is used, with any qualifier and
									// any language.
									DCValue[] dcv = i.getMetadata("dc","date",null,"*");
									if(dcv!=null && dcv.length>0) strYear = dcv[0].value;

									if(strYear!=null && strYear.length()>0){
										if(strYear.indexOf("-")>0) 
											strYear = strYear.substring(0, strYear.indexOf("-"));
										if(strYear.indexOf(" ")>0) 
											strYear = strYear.substring(0, strYear.indexOf(" "));
										if(strYear.length()>0){
											if(mapYear.get(strYear)==null) mapYear.put(strYear, new Integer("1"));
											else{
												try{
													Integer cntYear = (Integer)mapYear.get(strYear);
													mapYear.put(strYear, new Integer(cntYear.intValue() + 1));
												}
												catch(Exception e){}
											}
										}
									}
								}
							}
							catch(Exception e){
								log.error(e.toString());
							}
						}

						// allCount counts every array slot, including null items that added no id.
						allCount = itemArray.length;
						items = items.startsWith(",") ? items.substring(1) : items;
					}
				}
			}

			if(mapYear!=null && mapYear.size() > 0){
				Iterator it = mapYear.keySet().iterator();
				ArrayList listYear = new ArrayList();
				while (it.hasNext()){ 
					String mapKey = (String)it.next(); 
					Integer mapValue = (Integer)mapYear.get(mapKey); 
					// Each year becomes a "year\tcount" string, e.g. "2015\t3", which findSubyear
					// splits back apart.
					listYear.add(mapKey + "\t" + mapValue.intValue());
				}
				// The reverse string sort puts the newest year first, e.g. "2015\t3" before
				// "2014\t9", because each string begins with its year and no two share one.
				Collections.sort(listYear,Collections.reverseOrder());

				subclass = findSubyear(context, listYear); 
			}

			// If no year could be read from metadata but item ids exist, the years are counted in
			// the database from the issue dates instead.
			if(subclass.size() == 0 && items.length()>0){
				items = items.startsWith(",") ? items.substring(1) : items;
				subclass = findSubyear(context, items);
			}

			// The results are cached only when there is a session name. In browse mode params[1]
			// holds an unused QueryArgs, but that slot is only read back in search mode.
			if(sessionName.length() > 0){
				Object[]	params = new Object[3];
				params[0] = subclass;
				params[1] = qArgs1;
				params[2] = items;
				request.getSession().setAttribute("simpleSearch.classify-year." + sessionName, params);
			}
		}// if(request.getSession().getAttribute("simpleSearch.classify-year." + sessionName) !=null){

		// The JSP receives the year rows and the total, whether they were built just now or read
		// from the session.
		request.setAttribute("subclass", subclass);
		request.setAttribute("allCount", new Integer(allCount));
		qArgs1 = null;
		qResults1 = null;
		qResults = null;
		qArgs = null; 

		context.complete();

		// Forward to the results page
		JSPManager.showJSP(request, response, "/search/results-classify-year.jsp");

	}

	/**
	 * Counts items per year from the itemsbydate table, using the first four characters of
	 * date_issued, newest year first. items must be a comma-separated id list because it is
	 * spliced into the IN clause. An empty list or a failed query gives an empty list, with the
	 * failure logged along with the SQL.
	 */
	public static ArrayList findSubyear(Context context, String items){
		String strSQL = "";
		ArrayList list = new ArrayList();

		if(items.length()>0){
			strSQL = "select count(*) as cnt, year from(" 
					+ "  select substring(date_issued,1,4) as year from  itemsbydate " + " where item_id in (" + items + ") "
					+ " ) a "
					+ " group by year order by year desc";
		}

		if(strSQL.length() > 0){
			try{
				list = getResultList(context, strSQL);
			}
			catch(Exception e){
				log.error("findSubyear error:" + e.toString() + " " + strSQL);
			}
		}

		return list;
	}

	/**
	 * Turns "year\tcount" strings into "classifyYear" rows with columns "year" and "cnt". Entries
	 * without a tab are skipped. cnt is stored as the string when db.name is "oracle" and as a
	 * long otherwise.
	 */
	public static ArrayList findSubyear(Context context, ArrayList listYear){
		ArrayList list = new ArrayList();
		ArrayList columns = new ArrayList();
		columns.add("year");
		columns.add("cnt");

		for(int i=0;i<listYear.size();i++){
			String str = listYear.get(i)!=null ? (String)listYear.get(i) : "";

			if(str.indexOf("\t")>=0){
				String class_name = str.substring(0, str.indexOf("\t"));
				String cnt = str.substring(str.indexOf("\t")+1);

				TableRow row = new TableRow("classifyYear", columns);
				if (row != null){
					row.setColumn("year", class_name);
					if("oracle".equals(ConfigurationManager.getProperty("db.name")))
						row.setColumn("cnt", cnt); 
					else 
						row.setColumn("cnt", new Long(cnt).longValue());         

					list.add(row);
				}
			}
		}

		return list;
	}

	/**
	 * Runs the SQL and collects every non-null row into a list, closing the iterator after the
	 * last row.
	 */
	public static ArrayList getResultList(Context context, String strSQL) throws SQLException{
		TableRowIterator tri = DatabaseManager.query(context,strSQL);
		ArrayList rtnList = new ArrayList();
		while (tri.hasNext())
		{  
			TableRow row = tri.next();
			if(row!=null)
				rtnList.add(row);
		}
		tri.close();          

		return rtnList;
	}
}
