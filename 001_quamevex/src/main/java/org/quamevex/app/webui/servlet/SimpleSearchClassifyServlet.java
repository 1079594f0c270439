/*
 * Runs a keyword search and groups its hits into facets by community, collection and author, each
 * with a count, then forwards to a results JSP. doDSGet reads the keyword parameters and may
 * redirect to a location-scoped URL. Otherwise it counts the hits, then either reuses facet data
 * saved in the session under a key built from the keyword or rebuilds it. A rebuild runs a full
 * search, or a browse by author or type, and turns the hits into a comma-separated list of item
 * ids. That list feeds the find* helpers, which run aggregate SQL through getResultList or
 * getResultListComm and return rows the JSPs read as request attributes.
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
import java.util.Map;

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
import org.quamevex.content.DSpaceObject;
import org.quamevex.content.Item;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.core.Utils;
import org.quamevex.handle.HandleManager;
import org.quamevex.search.DSQuery;
import org.quamevex.search.QueryArgs;
import org.quamevex.search.QueryResults;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.quamevex.storage.rdbms.TableRowIterator;

/**
 * Search classify service
 */
public class SimpleSearchClassifyServlet extends DSpaceServlet
{
    
    /** log4j category */
    private static Logger log = Logger.getLogger(SimpleSearchClassifyServlet.class);

	/**
	 * <p>
	 * 获取搜索关键字,转向处理程序
	 * </p>
	 * 
	 * @param context
	 *            Current DSpace context
	 * @param request
	 *            Current HTTP request
	 * @param response
	 *            Current HTTP response
	 * 
	 */
	@Override
	protected void doDSGet(Context context, HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			IOException, SQLException, AuthorizeException {

        // Both values default to empty. query0 holds the keyword the facets were first built for:
        // when empty it takes query, and when query no longer contains it, it is replaced by
        // query. For example, query "tree AND leaf" keeps query0 "tree", but query0 "rock" becomes
        // "tree AND leaf".
        String query = request.getParameter("query") != null?request.getParameter("query"):"";
        String query0 = request.getParameter("query0") != null?request.getParameter("query0"):"";
        if(query0.length() == 0)query0 = query!=null?query:query0;
        else {
        	if(query.indexOf(query0) < 0) query0 = query;
        }
        
        // This runs after query0 has been reconciled, so the containment checks above and below
        // use the text as received rather than the restored form.
        if(query != null) {
           	query = Utils.restoreBlank(query);
        }
    	// A negative start is clamped to zero further down, but only on the search path, not on
    	// the author/type browse path.
    	int start = UIUtil.getIntParameter(request, "start");

        String advanced = request.getParameter("advanced");
        String newsubmit = request.getParameter("newsubmit")==null?"":request.getParameter("newsubmit");
        String classify = request.getParameter("classify")==null?"":request.getParameter("classify");
        String author_more = request.getParameter("author_more")==null?"":request.getParameter("author_more");
        String subclassType = request.getParameter("subclassType")==null?"":request.getParameter("subclassType");

        // Stays empty unless the advanced form was used; it then holds the HTTP form of the
        // advanced fields and is appended to the redirect URL.
        String advancedQuery = "";

        Map<String,List<String>> filterQueries = new HashMap<String,List<String>>();
        
        //queryArgs
        QueryArgs qArgs = new QueryArgs();
        // qArgs1 describes the full fetch of all hits; it is saved in the session and its page
        // size and start are reused on later cached requests.
        QueryArgs qArgs1 = new QueryArgs();

        QueryResults qResults = null;
        QueryResults qResults1 = null;
        QueryResults qResults2 = null;
        Community community = null;
        Collection collection = null;
        boolean isFullTextOnly = false;
        
        String strSQL = "";
        String strSQL2 = "";
        String items = "";
        String items2 = "";
		// hitCount is the size of the first, count-only search; allCount is the number of items
		// behind the facets and is what the JSP receives.
		int hitCount = 0;
		int allCount = 0;
		// Query text used when the cached path re-runs a search; it is the original keyword when
		// query still contains it.
		String tmpQuery = query0;
		boolean getSummary = false;
		// Key suffix for the session caches; on a new submit "-coll-<id>" or "-comm-<id>" is
		// appended, so each scope gets its own entry.
		String sessionName = tmpQuery;
		// With author or type present, the search steps are skipped and hitCount stays 0; the
		// facets then come from the browse branch further down.
		if(request.getParameter("author") != null || request.getParameter("type") !=null){
			
		}else {
	    	if(query0.length()>0)
	    		if(query.indexOf(query0)>=0)tmpQuery = query0;
	        
	    	// An explicit searchfulltext parameter sets the flag and stores it in the session.
	    	// Without it, a value stored by an earlier request is reused, and with neither the
	    	// flag stays false.
	    	if(null != request.getParameter("searchfulltext")){
	    		//save state to session
	        	if(Boolean.valueOf(request.getParameter("searchfulltext")).booleanValue()){
	        		isFullTextOnly = true;
	        		request.getSession(true).setAttribute("searchfulltext", "true");
	        	}
	        	else{
	        		isFullTextOnly = false;
	        		request.getSession(true).setAttribute("searchfulltext", "false");
	        	}
	    	}else{
	    		if(null != request.getSession(true).getAttribute("searchfulltext")){
	    			if(Boolean.valueOf((String)request.getSession(true).getAttribute("searchfulltext")).booleanValue())
	    				isFullTextOnly = true;
	    			else
	    				isFullTextOnly = false;
	    		}
	    	}
	
	        if(start<0)
	        {
	            start = 0;
	        }
	
	        // The advanced form replaces the typed query with one built from the request's field
	        // parameters.
	        if(advanced != null)
	        {
	            query = qArgs.buildQuery(request);
	            advancedQuery = qArgs.buildHTTPQuery(request);
	        }
	
	        if(query == null) {
	            query = "";
	        }
	        
	        // full text only: restrict to items that have a content bundle
	        if (isFullTextOnly)
	        { query += " AND ((containsbundle:\"true\"))"; }
	
	        // A location parameter turns the request into a redirect. A value containing "/" is
	        // treated as a handle. Any other value is parsed as an id, with 0 when it is not a
	        // number, and looked up as a collection when subclassType is "coll", otherwise as a
	        // community. For example, "5" with "coll" gives /handle/<handle of collection
	        // 5>/simple-search. An unknown id leaves url empty, so the search becomes site-wide.
	        String location = request.getParameter("location");
	        if(location != null && !location.equals(""))
	        {	
	        	String url = "";
	        	if(!location.equals("/") && location.indexOf("/")>=0)
	        	{
		            url = "/handle/" + location;
	        	}else if(location.length() > 0){
	        		int resource_id = 0;
	        		try {
	        			resource_id = Integer.parseInt(location); 
	        		}catch(Exception e){
	        			resource_id = 0;
	        		}
	        		String resource_handle = "";
	        		if("coll".equals(subclassType)){
	        			resource_handle = Collection.find(context, resource_id)!=null?Collection.find(context, resource_id).getHandle():"";
	        		}else {
	        			resource_handle = Community.find(context, resource_id)!=null?Community.find(context, resource_id).getHandle():"";
	        		}
	        		if(resource_handle.length() > 0) url = "/handle/" + resource_handle;
	        	}
	        	
	            // Encoding comes after the location lookup and before advancedQuery is appended,
	            // because advancedQuery is already in HTTP form.
	            query = URLEncoder.encode(query, "UTF-8");
	            query0 = URLEncoder.encode(query0, "UTF-8");
	        
	            if(advancedQuery.length() > 0)
	            {
	                query += "&from_advanced=true&" + advancedQuery;
	            }
	            
				// Only the non-empty facet parameters are carried over, so the redirected request
				// keeps its classification state.
				String url_tmp = "";
	            if(subclassType.length()>0)
	            	url_tmp += "&subclassType=" + subclassType;
	        	if(query0.length() > 0)
	        		url_tmp += "&query0="+query0;
	        	if(newsubmit.length() > 0)
	        		url_tmp += "&newsubmit="+newsubmit;
	        	if(classify.length() > 0)
	        		url_tmp += "&classify="+classify;
	        	if(author_more.length() > 0)
	        		url_tmp += "&author_more="+author_more;
	            
				// The context is completed here because the method returns before reaching the
				// final complete call.
				context.complete();
	
	            response.sendRedirect(response.encodeRedirectURL( request
	                    .getContextPath()
	                    + url
	                    + "/simple-search?query="
	                    + query
	                    + url_tmp));
	            return;
	        }
	
	        // if the user has selected a collection, we restrict it
	        community = UIUtil.getCommunityLocation(request);
	        collection = UIUtil.getCollectionLocation(request);
	        
	        
	        String strLocation = "";
	        
	        // subclassType names the next facet level to show. With no community it is "comm", so
	        // communities are listed. With a community it is "coll", so its collections are
	        // listed, and strLocation becomes the cache-key suffix, e.g. "comm7".
	        if(!subclassType.startsWith("author")){
		        if(community == null) {
		        	subclassType = "comm";
		        }else if(community != null){
		        	subclassType = "coll";
		        	strLocation = "comm" + community.getID();
		        }else if(collection != null){
		        	strLocation = "coll" + collection.getID();
		        	subclassType = "";
		        }
	        }
	        // The context cache is keyed by the query plus "_<location>", for example
	        // "tree_comm7". Only on a miss is a search run.
	        qResults = context.fromCache(QueryResults.class, query + (strLocation.length()>0?"_" + strLocation:""))!=null?(QueryResults)context.fromCache(QueryResults.class, query + (strLocation.length()>0?"_" + strLocation:"")):null;
	        if(qResults == null){
		        // A page size of 1 is enough because only the hit count of this search is read.
		        qArgs.setPageSize(1);
		        qArgs.setQuery(query);
		        qArgs.setStart(start);
		        // Perform the search
		        if (collection != null)
		        {
			        request.setAttribute("community", community);
		            request.setAttribute("collection", collection);
		            qResults = DSQuery.doQuery(context, qArgs, collection, isFullTextOnly, getSummary);
		            // The scope suffix is added only on a new submit, so this request writes its
		            // facets under a scope-specific session key.
		            if("1".equals(newsubmit))sessionName += "-coll-"+ collection.getID();
		        }
		        else if (community != null)
		        {
		        	request.setAttribute("community", community);
		            request.setAttribute("collection.array", community.getCollections());
		            qResults = DSQuery.doQuery(context, qArgs,  community, isFullTextOnly, getSummary);
		            if("1".equals(newsubmit))sessionName += "-comm-"+ community.getID();
		        }
		        else
		        {
		            Community[] communities = Community.findAll(context);
		            request.setAttribute("community.array", communities);
		            qResults = DSQuery.doQuery(context, qArgs, isFullTextOnly, getSummary);
		        }
	        }
			// store hit count in request
	        hitCount = qResults.getHitCount();
	        request.setAttribute("hitcount", new Integer(hitCount));
	    
	        
		}
		int j = 0;
		request.setAttribute("query", query);
		request.setAttribute("query0", query0);
		// The raw parameter is passed on, so the attribute can be null, whereas the local classify
		// defaults to "".
		request.setAttribute("classify", request.getParameter("classify"));
        request.setAttribute("subclassType", subclassType);

        // subclass holds community or collection facet rows, subclass2 holds collection rows for
        // the re-searched items, subclassA holds author rows, and mapAuthor counts hits per author
        // name.
        List subclass = new ArrayList();
        List subclass2 = new ArrayList();
        List subclassA = new ArrayList();
        HashMap mapAuthor = new HashMap();
        
        // Cached path: taken when facets are stored for sessionName and this is not a new submit.
        // params holds [0] the subclass rows, [1] the QueryArgs of the full fetch and [2] the
        // comma-separated item ids.
        if(request.getSession().getAttribute("simpleSearch.classify."+sessionName) != null && !"1".equals(newsubmit)){
        	Object[] params = (Object[])request.getSession().getAttribute("simpleSearch.classify."+sessionName);
        	items = (String)params[2];
        	subclass = (ArrayList)params[0];
            //itemcount
            allCount = items.split(",").length;
            if(request.getParameter("author") == null){
            	// The original keyword is searched again with the stored paging. Author facets are
            	// scoped to the collection or community; other facets are scoped to the community,
            	// falling back to the collection's parent community.
            	QueryArgs qArgs2 = (QueryArgs)params[1];
                qArgs1.setPageSize(qArgs2.getPageSize());
                qArgs1.setStart(qArgs2.getStart());
	            qArgs1.setQuery(tmpQuery);
	            if(subclassType.startsWith("author")){
	            	if (collection != null)
		            {
		                qResults2 = DSQuery.doQuery(context, qArgs1, collection, isFullTextOnly);
		            }
		            else if (community != null)
		            {
		                qResults2 = DSQuery.doQuery(context, qArgs1, community, isFullTextOnly);
		            }
	            }else{
	            	if(community == null && collection!=null){
	            		Community comm = collection.getCommunity();
	            		community = comm!=null? comm:null;
	            	}
		            if(community != null){
		                qResults2 = DSQuery.doQuery(context, qArgs1, community, isFullTextOnly);
		            }
	            }
	            // items2 collects the ids of item hits whose handles resolve; a handle that does
	            // not resolve is logged and skipped.
	            if(qResults2 != null){
		        	for (int i = 0; i < qResults2.getHitHandles().size(); i++)
			        {
			            String myHandle = (String) qResults2.getHitHandles().get(i);
			            Integer myType = (Integer) qResults2.getHitTypes().get(i);
			            if(myType.intValue() == Constants.ITEM)
			        	{
							DSpaceObject resultObj = HandleManager.resolveToObject(context, myHandle);
							if(resultObj == null)log.warn("INVALID OBJECT:" + myHandle);
			        		items2 += (resultObj!=null?","+((Item)resultObj).getID():"");
			        	}
			        }
			        items2 = items2.startsWith(",")?items2.substring(1):items2;
			        // Per-collection counts for these items are built only for non-author facets
			        // when a community scope is known.
			        if(!subclassType.startsWith("author") && community != null){
			        	subclass2 = findSubcollByComm(context, items2);
			        }
		        }
	            qResults2 = null;
	            qArgs2 = null;
            }else{
            	 allCount = items.split(",").length;
			}
        }else{
        	// Rebuild path. mapLocation counts how many hits fall under each location token, and
        	// the two strings collect distinct ids, comma-separated with a leading comma until
        	// stripped.
        	HashMap mapLocation = new HashMap();
        	String strLocations_comm = "";
        	String strLocations_coll = "";
        	if(request.getParameter("author") == null && request.getParameter("type") ==null){
	            // All hits are fetched in one page, sized by the earlier count, so every hit
	            // contributes to the facets.
	            allCount= hitCount;
	            qArgs1.setPageSize(hitCount);
	            qArgs1.setStart(0);
	            qArgs1.setQuery(query);
	            // The hits are fetched within the chosen collection or community, the scope of
	            // hitCount; without one, site-wide.
	            if("1".equals(newsubmit) || collection != null || community != null){
		            if (collection != null)
		            {
		                qResults1 = DSQuery.doQuery(context, qArgs1, collection, isFullTextOnly, getSummary);
		            }
		            else if (community != null)
		            {
		                qResults1 = DSQuery.doQuery(context, qArgs1, community, isFullTextOnly, getSummary);
		            }
		            else
		            {
		            	qResults1 = DSQuery.doQuery(context, qArgs1, isFullTextOnly, getSummary);
		            }
	            }else{
	        	    qResults1 = DSQuery.doQuery(context, qArgs1, isFullTextOnly, getSummary);
	        	}
				if(hitCount>0){
			        // Each hit's location is a space-separated list of tokens, each counted once
			        // per hit. For example, "m3 m7 l12" increments m3, m7 and l12 by one.
			        for (int i = 0; i < qResults1.getHitHandles().size(); i++)
			        {
			        	String[] myLocation = null;
			            if(qResults1.getLocations() !=null){
			            	myLocation = qResults1.getLocations().get(i)!=null ? ((String)qResults1.getLocations().get(i)).split(" "):null;
			            }
			            if(myLocation != null){
			            	for(int m=0; m<myLocation.length; m++ ){
			            		if(myLocation[m] != null && myLocation[m].trim().length()>0){
			            			if(mapLocation.get(myLocation[m]) == null){
			            				mapLocation.put(myLocation[m], new Integer(1));
			            			}else{
			            				try{
					            			Integer cntLocation = (Integer)mapLocation.get(myLocation[m]);
					            			mapLocation.put(myLocation[m], new Integer(cntLocation.intValue()+1));
					            		}catch (Exception e) {}
			            			}
			            			if(myLocation[m].startsWith("m")){
			            				// The leading "m" or "l" is dropped before a digit,
			            				// leaving the bare id. For example, "m12" becomes "12".
			            				// The ",id," containment check keeps each id once in the
			            				// list.
			            				String str = myLocation[m].replaceAll("(?i)[m|l](\\d)", "$1");
		            					if((strLocations_comm + ",").indexOf("," + str + ",") < 0 ){
		            						strLocations_comm += "," + str;
				            			}
			            			}
			            			if(myLocation[m].startsWith("c")){
			            				String str = myLocation[m].replaceAll("(?i)[m|l](\\d)", "$1");
		            					if((strLocations_coll + ",").indexOf("," + str + ",") < 0 ){
		            						strLocations_coll += "," + str;
				            			}
			            			}
			        			}
			            	}
			            }
			            // The author metadata value of each hit is counted as a whole string; hits
			            // with no author value are not counted.
			            Hashtable metadata = null;
			            if(qResults1.getMetadata()!=null){
			            	metadata = qResults1.getMetadata().get(i)!=null ? (Hashtable)qResults1.getMetadata().get(i):null;
			            }
			            if(metadata != null && metadata.size() > 0){
			            	String strAuthor = metadata.get("author")!=null?metadata.get("author").toString():"";
			            	if(strAuthor.length() > 0){
			            		if(mapAuthor.get(strAuthor) == null){
			            			mapAuthor.put(strAuthor, new Integer(1));
			            		}else{
			            			try{
				            			Integer cntAuthor = (Integer)mapAuthor.get(strAuthor);
				            			mapAuthor.put(strAuthor, new Integer(cntAuthor.intValue()+1));
				            		}catch(Exception e) { }
			            		}
			            	}
			            }
			            String myHandle = (String) qResults1.getHitHandles().get(i);
			            Integer myType = (Integer) qResults1.getHitTypes().get(i);
			            // Only item-type hits with a handle add an id; other object types still
			            // count toward locations and authors.
			            if(myHandle != null && myType.intValue() == Constants.ITEM)
			            {
			            	DSpaceObject resultObj = HandleManager.resolveToObject(context, myHandle);
			        		items += (resultObj != null ? "," + ((Item)resultObj).getID() : "");
			        	}
			        }
		        }
		        // Only the community ids go on to the facet query, and the counts for its rows
		        // come from mapLocation.
		        items = items.startsWith(",")?items.substring(1):items;
		        strLocations_comm = strLocations_comm.startsWith(",")?strLocations_comm.substring(1):strLocations_comm;
		        subclass = findSubcomm(context, mapLocation, strLocations_comm);
	        }else{
	        	// Browse path: scope is set from community_id and then collection_id, so a
	        	// collection overrides a community. Ids that cannot be parsed or found are
	        	// ignored.
	        	BrowseScope scope = new BrowseScope(context);
	        	
	        	String community_id = request.getParameter("community_id");
	        	String collection_id = request.getParameter("collection_id");
	        	if(community_id != null){
	        		try{
	        			community = Community.find(context, Integer.parseInt(community_id));
	        			scope.setScope(community);
	        		}catch(Exception e){ }
	        	}
	        	if(collection_id != null){
	        		try{
	        			collection = Collection.find(context, Integer.parseInt(collection_id));
	        			scope.setScope(collection);
	        		}catch(Exception e){ }
	        	}
	        	
	        	BrowseInfo browseInfo = null;
	        	// author takes precedence over type when both are given.
	        	if(request.getParameter("author") != null){
		        	scope.setFocus(request.getParameter("author"));
		        	browseInfo = Browse.getItemsByAuthor(scope, true);
	        	}else if(request.getParameter("type") != null){
		        	scope.setFocus(request.getParameter("type"));
		        	browseInfo = Browse.getItemsByType(scope, true);
	        	}
	        	if(browseInfo != null){
		        	Item[] itemArray = browseInfo.getItemResults();
		        	  
		        	if(itemArray != null)
		        	{
		        		// Each item adds its id, and its first collection is counted under
		        		// "l<id>". For example, an item in collection 12 increments "l12" and adds
		        		// "12" to strLocations_coll.
		        		for (int k = 0; k < itemArray.length; k++)
		    		        {
		    		        	items += "," +itemArray[k].getID();
		    		        	if(itemArray[k].getCollections() !=null){
		    		        		String strColl = "l"+itemArray[k].getCollections()[0].getID();
				        			if(mapLocation.get(strColl) == null){
				        				mapLocation.put(strColl, new Integer(1));
				        			}else{
				        				try{
					            			Integer cntLocation = (Integer)mapLocation.get(strColl);
					            			mapLocation.put(strColl, new Integer(cntLocation.intValue()+1));
					            		}catch (Exception e) {}
				        			}
				        			if(strColl.startsWith("l")){
			            				String str = strColl.replaceAll("(?i)[m|l](\\d)", "$1");
		            					if((strLocations_coll + ",").indexOf("," + str + ",") < 0 ){
		            						strLocations_coll += "," + str;
				            			}
			            			}
				        		}
		    		        }
		    		    
		        	}
	        		// allCount is the number of browsed items, and the facets here are collections
	        		// grouped by community, computed from the item ids.
	        		allCount = itemArray.length;
	    	        items = items.startsWith(",")?items.substring(1):items;
	    	        subclass = findSubcoll(context, items);
	        	}
	        }
	        
	        // Facets are stored only when there is a keyword to key them by.
	        if(sessionName.length()>0){
		        Object[] params = new Object[3];
		        params[0] = subclass;
		        params[1] = qArgs1;
		        params[2] = items;
	            request.getSession().setAttribute("simpleSearch.classify."+sessionName, params);
	        }

        }
        // Author facets are built only when there are location facets. For "author" they are
        // counted by SQL over items2. Otherwise they come from the session unless this is a new
        // submit, or else from mapAuthor.
        if(subclass != null && subclass.size()>0){
	        if(subclassType.equals("author")){
	        	subclassA = findSubauthor(context, items2);
	        }else{
	        	if(request.getSession().getAttribute("simpleSearch.subclassA."+sessionName) != null && !"1".equals(newsubmit)){
	        		subclassA = request.getSession().getAttribute("simpleSearch.subclassA."+sessionName)!=null?((ArrayList)request.getSession().getAttribute("simpleSearch.subclassA."+sessionName)):new ArrayList();
			    }else{
			    	Iterator it = mapAuthor.keySet().iterator();
			    	ArrayList listAuthor = new ArrayList();
			    	while (it.hasNext()) {
						String mapKey = (String) it.next();
						Integer mapValue =(Integer)mapAuthor.get(mapKey);
						// Each entry is "count<TAB>name", the count padded with zeros so that
						// sorting the strings in reverse puts the largest count first. findSubauthor splits
						// them at the first tab.
						listAuthor.add(String.format("%010d", mapValue.intValue())+ "\t" +mapKey);
					}
			    	// Reverse string order on the zero-padded counts puts the largest count first.
			    	// For example, "0000000012\tSmith" comes before "0000000003\tLee", and equal
			    	// counts fall into reverse name order.
			    	Collections.sort(listAuthor, Collections.reverseOrder());
			    	subclassA = findSubauthor(context, listAuthor);
		        	// The author list is cached only on a new submit; later requests read it back
		        	// from the session.
		        	if("1".equals(newsubmit))request.getSession().setAttribute("simpleSearch.subclassA."+sessionName, subclassA);
			    }
	        }
        }

        // These attributes, with hitcount, query and query0 set earlier, are what the results JSPs
        // read.
        request.setAttribute("subclass", subclass);
        request.setAttribute("subclass2", subclass2);
        request.setAttribute("subclassA", subclassA);
        request.setAttribute("allCount", new Integer(allCount));
        
        qArgs1 = null;
        qResults1 = null;
        qResults = null;
        qArgs = null;

        // Pipe the results to the search jsp
		context.complete();
		// Browse requests by author or type get their own results page.
		if(request.getParameter("author") == null && request.getParameter("type") ==null){
			JSPManager.showJSP(request, response, "/search/results-classify.jsp");
		}else{
			JSPManager.showJSP(request, response, "/search/results-classify-forauthor.jsp");
		}
	}

    
	/**
	 * Counts the given items per author from itemsbyauthor, grouped by sort_author and ordered by
	 * count descending, then by name. items is inlined into the IN clause, so it must be a
	 * comma-separated list of numeric ids. An empty list, or any error (logged with the SQL),
	 * yields an empty list.
	 */
	public static ArrayList findSubauthor(Context context, String items){
		
		String strSQL = "";
		ArrayList list = new ArrayList();
		if(items.length() > 0){
			strSQL = "select count(*) as cnt, class_name, 1 as class_id from ( select author as class_name, item_id, sort_author from itemsbyauthor where item_id in (" + items + ") "+
				" ) c group by sort_author order by cnt desc, class_name ";
		}
		if(strSQL.length() > 0){
			try{
				list = getResultList(context, strSQL);
				
			}catch (Exception e){
				log.error("findSubauthor error:"+e.toString() + " " +strSQL);
			}
		}
		return list;
	}
	/**
	 * Turns "count<TAB>name" strings into rows with class_name and cnt; entries without a tab are
	 * skipped. For example, "0000000012\tSmith" gives class_name "Smith" and cnt 12 as a long, or
	 * the string "0000000012" when db.name is "oracle".
	 */
	public static ArrayList findSubauthor(Context context, ArrayList listAuthors){
		ArrayList list = new ArrayList();
		ArrayList columns = new ArrayList();
		columns.add("class_name");
		columns.add("cnt");
		for(int i=0; i<listAuthors.size(); i++){
			String str = listAuthors.get(i)!=null ? (String)listAuthors.get(i):"";
			if(str.indexOf("\t")>=0){
				String cnt = str.substring(0, str.indexOf("\t"));
				String class_name = str.substring(str.indexOf("\t")+1);
		        TableRow row = new TableRow("table",columns);
		        if (row != null){
		        	row.setColumn("class_name", class_name);
		        	if("oracle".equals(ConfigurationManager.getProperty("db.name"))){
		        		row.setColumn("cnt", cnt);
		        	}else{
		        		row.setColumn("cnt", new Long(cnt).longValue());
		        	}
		        	list.add(row);
		        }
			}
		}
		return list;
	} 
	/**
	 * Counts the given items per collection from collection2item, largest first; the rows carry
	 * cnt and class_id, and failures are logged and give an empty list.
	 */
	public static List findSubcollByComm(Context context, String items){
		String strSQL = "";
		ArrayList list = new ArrayList();
		if(items.length() > 0){
			strSQL = "select count(*) as cnt, class_id from ( select a.collection_id as class_id, a.item_id as item_id from collection2item a  where a.item_id in (" + items + ") "+
				" ) c group by class_id order by cnt desc ";
		}
		if(strSQL.length() > 0){
			try{
				list = getResultList(context, strSQL);
			}catch (Exception e){
				log.error("findSubcoll error:"+e.toString() + " " +strSQL);
			}
		}
		return list;
	}
	/**
	 * Counts the given items per collection and joins each collection to its community and that
	 * community's parent. The inner join keeps only collections whose community has a parent. Rows
	 * are ordered by parent, then community, then count descending.
	 */
	public static List findSubcoll(Context context, String items){
		String strSQL = "";
		ArrayList list = new ArrayList();
		if(items.length() > 0){
			strSQL = " select b.*, parent_comm_id from (  select cnt, a.collection_id as class_id , c.community_id as commclass_id from (  select count(*) as cnt, collection_id from  collection2item "+
		    			"   where item_id in (" + items +")"+
				    	" group by collection_id "+
		    			" ) a "+
				    	" left join community2collection c on c.collection_id = a.collection_id   "+
				    	" where community_id is not null "+
				    	") b inner join community2community on community2community.child_comm_id=b.commclass_id "+
				    	" order by parent_comm_id, commclass_id, cnt desc ";	    
		}
		if(strSQL.length() > 0){
			try{
				list = getResultList(context, strSQL);
			}catch (Exception e){
				log.error("findSubcoll error:"+e.toString() + " " +strSQL);
			}
		}
		return list;
	}
	/**
	 * Counts distinct items per community from communities2item, with each community's parent. It
	 * keeps communities that have no parent or whose parent is top-level. commclass_id falls back
	 * to the community's own id when there is no parent.
	 */
	public static List findSubcomm(Context context, String items){
		String strSQL = "";
		ArrayList list = new ArrayList();
		if(items.length() > 0){
		    strSQL = "\tselect cnt, a.community_id as class_id , ifnull(a.parent_comm_id, a.community_id) as commclass_id, parent_comm_id from  ( "+
			    " \tselect count(*) as cnt, community_id, parent_comm_id  from (select distinct community_id, item_id from communities2item) communities2item "+
			    " \tleft join community2community c on c.child_comm_id =  communities2item.community_id  "+
				" \twhere item_id in (" + items +") group by community_id "+
		    	" ) a "+
		    	" where a.parent_comm_id not in (select child_comm_id from community2community) or parent_comm_id is null "+
		    	"  order by commclass_id, parent_comm_id, cnt desc ";	    
		}
		if(strSQL.length() > 0){
			try{
				list = getResultList(context, strSQL);
			}catch (Exception e){
				log.error("findSubcomm error:"+e.toString() + " " +strSQL);
			}
		}
		return list;
	}
	
	
	/**
	 * Lists the given communities with parent information, keeping the same top-level filtering as
	 * the item-based variant. The SQL count is one per community row, and getResultListComm
	 * replaces it with the number of hits recorded under "m<id>" in mapLocation.
	 */
	public static List findSubcomm(Context context, HashMap mapLocation, String strLocations){
		String strSQL = "";
		ArrayList list = new ArrayList();
		if(strLocations.length() > 0){
			strSQL = "\tselect cnt, a.community_id as class_id , ifnull(a.parent_comm_id, a.community_id) as commclass_id , parent_comm_id from  "+
				"\t(select community_id, count(*) as cnt, parent_comm_id  from  community "+
				" \tleft join community2community c on c.child_comm_id = community.community_id    "+
				" \twhere community_id in (" + strLocations +") group by community_id "+
			    " ) a "+
			    " where a.parent_comm_id not in (select child_comm_id from community2community) or parent_comm_id is null "+
			    "   order by commclass_id, parent_comm_id, cnt desc ";	    
		}
		if(strSQL.length() > 0){
			try{
				list = getResultListComm(context, strSQL, mapLocation, "m");
			}catch (Exception e){
				log.error("findSubcomm2 error:"+e.toString() + " " +strSQL);
			}
		}
		return list;
	}
	/**
	 * Lists the given collections grouped under their community and its parent. The count of each
	 * row is replaced from mapLocation under "l<id>" when an entry exists there.
	 */
	public static List findSubcoll(Context context, HashMap mapLocation, String strLocations){
		String strSQL = "";
		ArrayList list = new ArrayList();
		if(strLocations.length() > 0){
			strSQL = " select b.*, parent_comm_id from (  select cnt, a.collection_id as class_id , c.community_id as commclass_id from (  select count(*) as cnt, collection_id from  collection2item "+
			   		"   where collection_id in (" + strLocations + ")"+
			   		" group by collection_id "+
			   		" ) a "+
			   		" left join community2collection c on c.collection_id = a.collection_id   "+
			   		" where community_id is not null "+
			   		") b inner join community2community on community2community.child_comm_id=b.commclass_id "+
			   		" order by parent_comm_id, commclass_id, cnt desc ";
		}
		if(strSQL.length() > 0){
			try{
				list = getResultListComm(context, strSQL, mapLocation, "l");
			}catch (Exception e){
				log.error("findSubcomm2 error:"+e.toString() + " " +strSQL);
			}
		}
		return list;
	}
	/**
	 * Collects every non-null row and then closes the iterator. A query failure propagates as
	 * SQLException, and the callers log it.
	 */
	public static ArrayList getResultList(Context context, String strSQL) throws SQLException{

		TableRowIterator tri = DatabaseManager.query(context,strSQL); 
		ArrayList rtnList = new ArrayList();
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
	/**
	 * Like getResultList, but overrides each row's cnt with the map entry keyed by type plus
	 * class_id. For example, type "m", class_id 7 and map "m7" -> 5 give cnt 5. Rows with no
	 * entry, or with class_id 0 or less, keep the SQL count, and cnt is written as an int under
	 * "oracle" and as a long otherwise.
	 */
	public static ArrayList getResultListComm(Context context, String strSQL, HashMap map, String type) throws SQLException{

		TableRowIterator tri = DatabaseManager.query(context,strSQL); 
		ArrayList rtnList = new ArrayList();
		int classid; 
		while (tri.hasNext())
		{
	        TableRow row = tri.next();
	        if (row != null)
	        {
	        	classid = row.getIntColumn("class_id");
	        	// replace the count with the one collected from the search locations
	        	if(classid>0 && map.get(type+classid) != null){
		        	int cnt = 0;
		        	try{
		        		cnt = ((Integer)map.get(type+classid)).intValue();
		        	}catch(Exception e){ }
        			if("oracle".equals(ConfigurationManager.getProperty("db.name"))){
        				row.setColumn("cnt", cnt);
        			}else{
        				row.setColumn("cnt", new Long(cnt).longValue());
        			}
	        	}
	        	rtnList.add(row);
	        }
		}
		tri.close();
		return rtnList;
	}
	
}
