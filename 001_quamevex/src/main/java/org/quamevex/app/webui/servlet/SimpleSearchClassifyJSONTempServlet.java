/*
 * Runs a simple or advanced search over a collection, a community or the whole site and forwards
 * the hits, with per-group counts, to a results JSP. When a location parameter is present, it
 * redirects to the simple-search URL for that scope instead, carrying the extra parameters along.
 * Otherwise it collects the IDs of the hit items and counts them by community, by collection or by
 * author through SQL run by findSubclass. When newsubmit is "1", the community groups, query
 * arguments, item-ID list and author groups are stored in the session under keys ending in the
 * original query text, and later requests for that query reuse them. The full-text-only flag and
 * the page size also persist in the session between requests.
 */
package org.quamevex.app.webui.servlet;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.handle.HandleManager;
import org.quamevex.search.DSQuery;
import org.quamevex.search.QueryArgs;
import org.quamevex.search.QueryResults;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.quamevex.storage.rdbms.TableRowIterator;

/**
 * Servlet for handling simple searches
 */
public class SimpleSearchClassifyJSONTempServlet extends DSpaceServlet
{
	/** Logger */
	private static Logger log = Logger.getLogger(SimpleSearchClassifyJSONTempServlet.class);

	/**
	 * Builds the query, either redirects or runs the scoped search, then fills the request
	 * attributes "hitcount", "query", "query0", "subclass", "subclass2", "subclassA" and
	 * "allCount" before showing the results page.
	 */
	@Override
	protected void doDSGet(Context context, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException,
			SQLException, AuthorizeException
	{

		// Get the query, if any
		String query = (request.getParameter("query") != null) ? request.getParameter("query") : "";
		// Without query0, the query (empty when none is sent) is the first search.
		String query0 = request.getParameter("query0")==null ? query : request.getParameter("query0");
		// An empty query0 parameter is treated like a missing one, so query0 is never empty while
		// query has text.
		query0 = query0.length()==0 ? query : query0; //针对分两次提交过来的

		int start = UIUtil.getIntParameter(request, "start");

		String advanced = request.getParameter("advanced");
		String from_advanced = request.getParameter("from_advanced");
		
		//为"1"时重新检索，否则为翻页等
		String newsubmit = request.getParameter("newsubmit")==null ? "":request.getParameter("newsubmit");
		
		//保存选择的子类型
		String classify = request.getParameter("classify")==null ? "":request.getParameter("classify");
		
		//重定向时原样传递
		String author_more = request.getParameter("author_more")==null ? "":request.getParameter("author_more");

		String advancedQuery = "";
		Map parameterMap = new HashMap();

		
		//是否只搜索全文
		boolean isFullTextOnly = false;
		// A searchfulltext parameter decides the flag and overwrites the session value; without it
		// the session value is used, and with neither the flag stays false. Boolean.valueOf
		// accepts "true" in any letter case.
		if(null != request.getParameter("searchfulltext")) {
			if(Boolean.valueOf(request.getParameter("searchfulltext"))) {
				isFullTextOnly = true;
				request.getSession(true).setAttribute("searchfulltext", "true" );
			} else { 
				isFullTextOnly = false;
				request.getSession(true).setAttribute("searchfulltext", "false" );
			}
		} else if(null != request.getSession(true).getAttribute("searchfulltext")) {
			if(Boolean.valueOf((String)request.getSession(true).getAttribute("searchfulltext"))) {
				isFullTextOnly = true;
			} else 
				isFullTextOnly = false;
		}
		

		// A negative offset such as -5 is reset to 0, so results begin at the first hit.
		if (start < 0)
		{
			start = 0;
		}
		java.util.ArrayList<Collection> triColls = new java.util.ArrayList<Collection>();
		java.util.ArrayList<Collection> MoreTriColls = new java.util.ArrayList<Collection>();
		java.util.ArrayList<Collection> NotTriColls = new java.util.ArrayList<Collection>();
		java.util.ArrayList scopes = new java.util.ArrayList();
		
		QueryResults qResults = null;
		QueryResults qResults1 = null;
		QueryResults qResults2 = null;
		
		
		QueryArgs qArgs = new QueryArgs();
		
		
		String subclassType=request.getParameter("subclassType")!=null ? request.getParameter("subclassType"):"";
		
		//如果调用高级检索，重组query
		if (advanced != null) {
			// buildQuery makes the search expression from the advanced form fields; buildHTTPQuery
			// makes the matching parameter string that the redirect below appends.
			query = qArgs.buildQuery(request);
			advancedQuery = qArgs.buildHTTPQuery(request);
		}
		if (query == null) {
			query = "";
		}

		// The clause is appended to query only, not to query0. For example, "water" becomes "water
		// AND ((containsbundle:\"true\"))", which still contains query0, so the session-key check
		// further down still finds it.
		if (isFullTextOnly) {
			query = query + " AND ((containsbundle:\"true\"))";
		}
		
		
		String location = request.getParameter("location");
		if ((location != null) && !location.equals("")) {
	           //指定了location时，重定向到对应范围的simple-search
			String url = "";
			// A location containing "/" (other than "/" itself) is taken as a handle. Any other
			// value is parsed as a numeric ID, with 0 used when parsing fails, and is looked up as
			// a collection when subclassType is "coll" and as a community otherwise.
			if (!location.equals("/") && (location.indexOf("/") >= 0)) {
				url = "/handle/" + location;
			} else if (location.length()>0 ) {
				int resource_id =0 ;
				try{
				  resource_id=Integer.parseInt(location);	
				} catch(Exception e){
					resource_id = 0;
				}
				String resource_handle="";
				if("coll".equals(subclassType))
				   resource_handle= Collection.find(context, resource_id)!=null ? Collection.find(context, resource_id).getHandle():"";
				else
				   resource_handle= Community.find(context, resource_id)!=null ? Community.find(context, resource_id).getHandle():"";
				// When no handle is found, url stays empty and the redirect goes to the site-wide
				// simple-search.
				if(resource_handle.length()>0)
				   url = "/handle/"+  resource_handle ;
			} 			
			// Encoding happens after the full-text clause was added, so the redirected query
			// already carries it. The advanced parameter string is appended after encoding because
			// it is already in parameter form.
			query = URLEncoder.encode(query, "UTF-8");
			query0 = URLEncoder.encode(query0, "UTF-8");
			if (advancedQuery.length() > 0) {
				query = query + "&from_advanced=true&" + advancedQuery;
			}
			
			// Each non-empty extra parameter is appended as "&name=value"; only query0 has been
			// URL-encoded.
			String url_tmp = "";
			if(subclassType.length()>0)
				url_tmp = url_tmp + "&subclassType="+subclassType;
			if (query0.length() > 0) 
				url_tmp = url_tmp + "&query0="+query0;
			
			if(newsubmit.length() > 0)
					url_tmp = url_tmp + "&newsubmit="+newsubmit;
			
			if(classify.length() > 0)
				url_tmp = url_tmp + "&classify="+classify;
			
			if(author_more.length() > 0)
				url_tmp = url_tmp + "&author_more="+author_more;

			// The request ends with the redirect; the target simple-search request performs the
			// actual search.
			response.sendRedirect(response.encodeRedirectURL(request
					.getContextPath()
					+ url + "/simple-search?query="+query + url_tmp));
			return;
		}
		
		String logInfo = "";
		

		Community community = UIUtil.getCommunityLocation(request);
		Collection collection = UIUtil.getCollectionLocation(request);
		
		//顶级或下级团体的分类
		if(!subclassType.startsWith("author")){
			if (community == null) {
				subclassType = "comm";
			} else if (community != null) {
				subclassType = "coll";
			} else if (collection != null) {
				subclassType = "";
			}
		}
			
		int defaultItemsPerPage = 25;
		// A new itemsPerPage value is stored in the session for later pages; a non-numeric value
		// throws NumberFormatException before it is stored.
		if(null != request.getParameter("itemsPerPage")) {
			qArgs.setPageSize(Integer.parseInt(request.getParameter("itemsPerPage")));
			request.getSession(true).setAttribute("itemsPerPage", 	request.getParameter("itemsPerPage"));
		} else if (null != request.getSession(true).getAttribute("itemsPerPage")) {
			qArgs.setPageSize(Integer.parseInt((String)request.getSession().getAttribute("itemsPerPage")));
		} else 
			qArgs.setPageSize(defaultItemsPerPage);
			
		qArgs.setQuery(query);
		qArgs.setStart(start);
		
		// A collection scope takes precedence over a community scope. Each branch also sets the
		// scope objects the JSP needs for its location display.
		if (collection != null) {
			logInfo = "collection_id=" + collection.getID() + ",";

			// 仅在所在的COLLECTION范围内搜索
			request.setAttribute("community", community);
			request.setAttribute("collection", collection);
			
			qResults = DSQuery.doQuery(context, qArgs, collection,  isFullTextOnly);

		} else if (community != null) {
			logInfo = "community_id=" + community.getID() + ",";

			// 仅在所在的COMMUNITY范围内搜索
			request.setAttribute("community", community);
			request.setAttribute("collection.array", community.getCollections());
			
			qResults = DSQuery.doQuery(context, qArgs, community, isFullTextOnly);
		} else {
			// 范围为全站搜索
			Community[] communities = Community.findAll(context);
			request.setAttribute("community.array", communities);
			
			qResults = DSQuery.doQuery(context, qArgs, isFullTextOnly);
		}

		// Make results available to JSP
		int hitCount = qResults.getHitCount();
		
		// hitCount is the total number of hits in the scope, not the number on the current page.
		request.setAttribute("hitcount", new Integer(hitCount));
		request.setAttribute("query", query);
		request.setAttribute("query0", query0);
		// The raw parameter is stored here, so the attribute is null when classify was not sent,
		// unlike the local classify variable.
		request.setAttribute("classify", request.getParameter("classify"));

		request.setAttribute("subclassType", subclassType);
		
		java.util.List subclass = new java.util.ArrayList();
		java.util.List subclass2 = new java.util.ArrayList();
		java.util.List subclassA = new java.util.ArrayList(); //作者
		
		String strSQL = "";
		String strSQL2 = "";//按集合分组的统计
		
		String items= "";
		String items2= "";//使用缓存时在当前范围内重新查询得到的items
		String tmpQuery = query;
		
		// When query0 is part of query, the first search's text becomes the cache key. For
		// example, query0 "water" with query "water AND ((containsbundle:\"true\"))" gives the key
		// "water", so refinements of one search share a single cache entry.
		if ((query0.length() > 0)
				&& (query.indexOf(query0) >= 0)) { //原始query 
			tmpQuery = query0;
		}
		
		String sessionName = tmpQuery;

		int allCount = 0;
	    
        
        // qArgs1 describes a query that returns every hit on a single page, so that every item ID
        // can be gathered for the grouping SQL.
        QueryArgs qArgs1 = new QueryArgs();
        
        //session中的simpleSearch.subclass.+“query”的列表，保存第一次查询的列表，不随翻页而变换
		if(request.getSession().getAttribute("simpleSearch.subclass."+sessionName)!=null &&  !"1".equals(newsubmit) ){ //存在缓存，且不需重新查询，直接用
			subclass = (java.util.ArrayList)request.getSession().getAttribute("simpleSearch.subclass."+sessionName);
			
			QueryArgs qArgs2 =(QueryArgs) request.getSession().getAttribute("simpleSearch.qArgs."+sessionName);
						
			items =(String) request.getSession().getAttribute("simpleSearch.items."+sessionName);
			
			// The cached page size was set to the first search's hitCount, so allCount reports
			// that total rather than the current page size.
			allCount = qArgs2.getPageSize();
			qArgs1.setPageSize(qArgs2.getPageSize());
			qArgs1.setStart(qArgs2.getStart());
			qArgs1.setQuery(tmpQuery);
			
			//在当前范围内按原始query重新查询
			if(subclassType.startsWith("author")){
				if (collection != null) {
					qResults2 = DSQuery.doQuery(context, qArgs1, collection, isFullTextOnly);
				} else if (community != null) {
					qResults2 = DSQuery.doQuery(context, qArgs1, community, isFullTextOnly);
				} 
			}
			else{
				if(community != null){
					if(community == null && collection !=null ){
						community = collection.getCommunity();
					}
					qResults2 = DSQuery.doQuery(context, qArgs1, community, isFullTextOnly);
				}
			}
		
			// Each ITEM hit is resolved to its Item and its ID is appended. Unresolvable handles
			// are logged and skipped. IDs 12 and 40 give ",12,40", which becomes "12,40" once the
			// leading comma is removed.
			if(qResults2!=null){
				for (int i = 0; i < qResults2.getHitHandles().size(); i++) {
					// get the handle for the item
					String myHandle = (String) qResults2.getHitHandles().get(i);

					Integer myType = (Integer) qResults2.getHitTypes().get(i);
					if (myType.intValue() == Constants.ITEM) {
						Object o = HandleManager.resolveToObject(context,
                               myHandle);
					if (o == null)
						log.warn("INVALID OBJECT:" + myHandle);
					
					items2 = items2 + (o!=null ? ("," 
							+ ((Item) o).getID()):"");
					  }
				}
			
			if(items2.length()>0){
				items2 = items2.startsWith(",") ? items2.substring(1) : items2;
				// One row per collection holding any of the re-queried items: its count, name and
				// ID, sorted by count descending and then by name.
				if(!subclassType.startsWith("author") && community!=null){
					strSQL2 = "select count(*) as cnt, class_name, class_id from ( "
						+ "select b.collection_id as class_id, b.name as class_name,a.item_id as item_id "
						+ "from collection2item a  left join collection b on a.collection_id = b.collection_id "
						+ " where a.item_id in ("+items2+") "
						+ " ) c group by class_id order by cnt desc, class_name ";
				}
			}
			}
				
				// subclass2 is only filled on the cached path, so it stays empty after a fresh
				// search.
				if(strSQL2.length()>0)
				   subclass2 = findSubclass(context,strSQL2); 
			qResults2 = null;
			qArgs2 = null;
			
		}else{ //不存在缓存或需重新查询
						
			// On a fresh search, allCount equals the current scope's hit total.
			allCount = hitCount;
			
			// A page size of hitCount returns all hits at once. With 0 hits, the ID loop below is
			// skipped entirely.
			qArgs1.setPageSize(hitCount); //取全部结果
			qArgs1.setStart(0);
			qArgs1.setQuery(query);
			
			// This site-wide query is replaced by a scoped query within a collection or community,
			// the scope of hitCount.
			qResults1 = DSQuery.doQuery(context, qArgs1, isFullTextOnly);
			if("1".equals(newsubmit) || collection != null || community != null){
				if (collection != null) {
					qResults1 = DSQuery.doQuery(context, qArgs1, collection, isFullTextOnly);
				} else if (community != null) {
					qResults1 = DSQuery.doQuery(context, qArgs1, community, isFullTextOnly);
				} else {
					qResults1 = DSQuery.doQuery(context, qArgs1, isFullTextOnly);
				}
			}
			// Gathers the hit item IDs exactly as the cached path does, here into items.
			if (hitCount > 0) {
				for (int i = 0; i < qResults1.getHitHandles().size(); i++) {
					// get the handle for the item
					String myHandle = (String) qResults1.getHitHandles().get(i);

					Integer myType = (Integer) qResults1.getHitTypes().get(i);
					if (myType.intValue() == Constants.ITEM) {
						Object o = HandleManager.resolveToObject(context,
                               myHandle);
					if (o == null)
						log.warn("INVALID OBJECT:" + myHandle);
					
					items = items + (o!=null ? ("," 
							+ ((Item) o).getID()):"");
					  }
				}
			if(items.length()>0){
				items = items.startsWith(",") ? items.substring(1) : items;
				// Counts items per community and joins each community to its parent. Only rows
				// whose parent is not itself a child community are kept, so the groups fall under
				// top-level parents. The rows are ordered by parent, then by count descending,
				// then by name. Communities without a parent row are dropped by the inner join.
				if(items.length()>0){ 
					// 按团体分组
					strSQL = "select count(*) as cnt, class_name, class_id, commclass_id "
							+ "from ( "
							+ "select b.community_id as class_id, b.name as class_name,a.item_id as item_id, c.parent_comm_id as commclass_id "
							+ "from community2item a  left join community b on a.community_id = b.community_id "
							+ "  inner join community2community c on c.child_comm_id = b.community_id  "
							+ " where a.item_id in ("+items+") "
							+ " ) c "
							+ " where  not commclass_id in (select child_comm_id from community2community) "
							+ " group by class_id order by commclass_id, cnt desc, class_name ";
					System.out.println("simpleSearchClassify:"+strSQL);
				}	
			}
						
			if(strSQL.length()>0)
			   subclass = findSubclass(context,strSQL);
			// The cache is written only when newsubmit is "1". A first search without it
			// recomputes the groups on every page.
			if("1".equals(newsubmit)){
				//保存第一次query的 items，用来查汇总的各团体的
				request.getSession().setAttribute("simpleSearch.subclass."+sessionName,subclass); //对query,查到第一次的缓存
				request.getSession().setAttribute("simpleSearch.qArgs."+sessionName, qArgs1);
				request.getSession().setAttribute("simpleSearch.items."+sessionName,items);
			}
			}
		}
		
			
		// 按作者分组
		if(subclass!=null && subclass.size()>0){
			
			// The exact value "author" uses items2, which only the cached path fills. Without a
			// cache entry, subclassA stays empty.
			if(subclassType.equals("author")){
				if(items2.length()>0){ 
				// Groups by sort_author and returns the author's name with its item count.
				// class_id is the constant 1 so that the rows have the same columns as the other
				// group lists.
				strSQL = "select count(*) as cnt, class_name, 1 as class_id "
						+ "from ( "
						+ "select author as class_name, item_id, sort_author "
						+ "from itemsbyauthor where item_id in ("+items2+") "
						+ " ) c group by sort_author order by cnt desc, class_name ";
				subclassA = findSubclass(context,strSQL);
				}
			}
			else {
				//存在缓存且不需重新查询时，直接取缓存的作者分组
					 if(request.getSession().getAttribute("simpleSearch.subclass."+sessionName)!=null && !"1".equals(newsubmit) ){
						subclassA =(request.getSession().getAttribute("simpleSearch.subclassA."+sessionName)!=null) ?
									(java.util.ArrayList)request.getSession().getAttribute("simpleSearch.subclassA."+sessionName) :
									new java.util.ArrayList();
					 }
					 else{
						if(items.length()>0){ 
							strSQL = "select count(*) as cnt, class_name, 1 as class_id "
									+ "from ( "
									+ "select author as class_name, item_id, sort_author "
									+ "from itemsbyauthor where item_id in ("+items+") "
									+ " ) c group by sort_author order by cnt desc, class_name ";
							subclassA = findSubclass(context,strSQL);
							
							// Author groups are cached under the same query key only for a new
							// submission, matching the other cache entries.
							if ("1".equals(newsubmit)) {		
							   request.getSession().setAttribute("simpleSearch.subclassA."+sessionName,subclassA);
							}
						 }
					 } 
			}
		}
				
		// Each subclass list holds TableRow objects with the cnt, class_name and class_id columns,
		// plus commclass_id for the community list.
		request.setAttribute("subclass",subclass);
		request.setAttribute("subclass2",subclass2);
		request.setAttribute("subclassA",subclassA);// 作者
		request.setAttribute("allCount", new Integer(allCount));
		
		qArgs1 = null;
		
		// Forward to the 'results' page
		JSPManager.showJSP(request, response,
				"/search/results-classify-knowledge.jsp");

		qResults1 = null;
		qResults = null;
		qArgs = null;

	}
	
	
	/**
	 * Runs the given SQL and returns its rows in result order, skipping null rows. It returns an
	 * empty list when the query has no rows. The iterator is closed after the loop ends.
	 */
	public static java.util.List findSubclass(Context context, String strSQL)
	throws SQLException
{

TableRowIterator tri = DatabaseManager.query(context,strSQL);
     
java.util.List rtnList = new java.util.ArrayList();
	    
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
