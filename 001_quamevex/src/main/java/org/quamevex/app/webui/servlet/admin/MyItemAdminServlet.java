/*
 * Builds an administration page that lists items linked to people through the EPERSON2ITEM table,
 * narrowed by optional collection, community and eperson id parameters and split into a withdrawn
 * list and a not-withdrawn list. Both GET and POST first store the collections the current user
 * may administer, for the page's selectors. POST dispatches on "act": DO_SEARCH runs a full-text
 * search whose item hits go into request attributes, then, like every other value, rebuilds the
 * main page. processMainPage assembles the SQL, getListByQuery turns each result row into a map of
 * item and eperson, and myitem-admin.jsp renders the result.
 */
package org.quamevex.app.webui.servlet.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quamevex.app.webui.servlet.DSpaceServlet;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.app.webui.util.UIUtil;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.content.Collection;
import org.quamevex.content.Community;
import org.quamevex.content.Item;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;
import org.quamevex.handle.HandleManager;
import org.quamevex.search.DSQuery;
import org.quamevex.search.QueryArgs;
import org.quamevex.search.QueryResults;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.quamevex.storage.rdbms.TableRowIterator;

public class MyItemAdminServlet extends DSpaceServlet
{

	private static Logger log = Logger.getLogger(MyItemAdminServlet.class);
	
	/** Return to the main page */
	public static final int MAIN_PAGE = 0;

	public static final int ADD_INTO_MINE = 1;
	
	public static final int REMOVE_FROM_MINE	 = 2;
	
	public static final int REMOVE_FROM_CANDIDATE = 3;
	
	public static final int REMOVE_PERMANENTLY = 4;
	
	public static final int UPDATE_COLLECTION = 5;
	
	/**  do search*/
	public static final int DO_SEARCH = 6;
	
	private static EPerson user = null ;
	/**
	 * When true, getListByQuery tries the context's object cache before loading an item from the
	 * database.
	 */
	private static boolean useCache = true;
	
    protected void doDSGet(Context context, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException, SQLException, AuthorizeException {
        // GET only shows the page with the administrable collections; no item lists are built.
        Collection[] collections = Collection.findAuthorized(context, null, Constants.ADMIN, request);
        request.setAttribute("authorizedCollections", collections);
		JSPManager.showJSP(request, response, "/ir-admin/myitem-admin.jsp");
	}

protected void doDSPost(Context c, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, SQLException, AuthorizeException {
        

        int act = UIUtil.getIntParameter(request, "act");

        // Set for every act so the page can always render its collection choices.
        Collection[] collections = Collection.findAuthorized(c, null, Constants.ADMIN, request);
        request.setAttribute("authorizedCollections", collections);

        switch (act) {
        case MyItemAdminServlet.MAIN_PAGE: //processMainPage
	    	processMainPage(c, request, response ,"");
	    	break;
        case MyItemAdminServlet.DO_SEARCH:
        	// The search runs first so its attributes are already in the request when
        	// processMainPage forwards to the JSP.
        	doSearch(c, request, response);
    		processMainPage(c, request, response,"");
			break;
        default:
        	processMainPage(c, request, response,"");
        }
}

	//Process the main page
    /**
     * 
     * @param context Dspace context
     * @param request HttpServletRequest object
     * @param response HttpServletResponse object 
     * @param message String object
     * @throws ServletException
     * @throws IOException
     * @throws SQLException
     * @throws AuthorizeException
     */
    protected void processMainPage(Context context, HttpServletRequest request,
            HttpServletResponse response, String message)
			throws ServletException, IOException, SQLException, AuthorizeException
	{
		String community_id = "";
		String collection_id = "";
		String eperson_id = "";
		
		// "add" suppresses the withdrawn list and "deny" suppresses the other list; any other
		// value, including the empty default, builds both.
		String myitem_type = (request.getParameter("type") != null)?request.getParameter("type"):"";
		

		int commid = -1, collid = -1, eid= -1;
		
		try{
			// A missing or non-numeric eperson_id leaves eid at -1, which means no person filter.
			eid= Integer.parseInt((request.getParameter("eperson_id") != null)?request.getParameter("eperson_id"):"-1");
		}catch(Exception e){}
			
		// Both ids share one try: if community_id fails to parse, collection_id is never read, so
		// community_id=x with collection_id=5 leaves both at -1 and no filter is applied.
		try{		
			commid= Integer.parseInt((request.getParameter("community_id") != null)?request.getParameter("community_id"):"-1");
			collid= Integer.parseInt((request.getParameter("collection_id") != null)?request.getParameter("collection_id"):"-1");
		}catch(Exception e){}
		
		String type = (request.getParameter("type") != null)?request.getParameter("type"):"";
		
		String strSQL = "", strSQL1 = "", strSQL2="";
		
		strSQL = " SELECT distinct A.item_id, eperson_id, change_collection FROM EPERSON2ITEM A ";
		// A collection filter takes precedence over a community filter; only one join is added.
		if(collid >= 0){
			Collection collection = Collection.find(context, collid);
			if (collection != null)
			{
				request.setAttribute("collection", collection);
			}
			// collid is a parsed int, so only digits are concatenated into the SQL.
			strSQL += " INNER JOIN COLLECTION2ITEM B ON B.ITEM_ID=A.ITEM_ID  WHERE COLLECTION_ID="+collid;
		}else if(commid >= 0){
			Community community = Community.find(context, commid);
			if (community!= null)
			{
				request.setAttribute("community", community);
			}
			strSQL += " INNER JOIN COMMUNITIES2ITEM B ON B.ITEM_ID=A.ITEM_ID  WHERE COMMUNITY_ID="+commid;
			
		}else{
			// The always-true condition lets the eperson and withdraw clauses below be appended
			// with AND in every branch.
			strSQL += " WHERE 1=1 ";
			
		}
		
		if(eid>=0){
			strSQL += " AND EPERSON_ID="+eid;
			EPerson e = EPerson.find(context, eid);
			// The selected person is stored as a one-element array under the epeople attribute.
			EPerson[] epeople = new EPerson[1];
			epeople[0] = e;
			request.setAttribute("epeople", epeople);
			
		}
		
		// Both queries share the same filters: strSQL1 keeps rows whose withdraw is not '1' or is
		// null, and strSQL2 keeps only rows with withdraw='1'.
		strSQL1 = strSQL + " and (withdraw<>'1' or withdraw is null) ";
		
		strSQL2 = strSQL + " and withdraw='1' ";
		
		// Without a collection filter, the query is wrapped as a subquery joined to item so rows
		// can be ordered by owning_collection and then eperson_id; with one, ordering is by
		// eperson_id only.
		if(collid < 0){  //join with item to order by owning collection
	    	String strPrefix = " select TB.* FROM (";
	    	String strSuffix = ")TB inner join item on TB.ITEM_ID= ITEM.ITEM_ID  order by owning_collection, eperson_id";
	    	strSQL1 = strPrefix+strSQL1+ strSuffix;
	    	strSQL2 = strPrefix+strSQL2+ strSuffix;
		}else{
	    	String strSuffix = " order by eperson_id";
	    	strSQL1 = strSQL1+strSuffix;
	    	strSQL2 = strSQL2+strSuffix;
		}
		
		if (log.isDebugEnabled()){
			log.debug("MyItemAdminServlet strSQL1:"+strSQL1);
			log.debug("MyItemAdminServlet strSQL2:"+strSQL2);
		}
		
		List itemTrash = null;
		
		// Withdrawn rows go to itemTrash and the rest to itemMine; either attribute is absent when
		// its list is skipped.
		if(!"add".equals(myitem_type)){  //Item Trash
			itemTrash = getListByQuery(context, strSQL2);
		    
		    request.setAttribute("itemTrash", itemTrash);
		}
		
		if(!"deny".equals(myitem_type)){  //Item Mine
			List itemMine = getListByQuery(context, strSQL1);
			request.setAttribute("itemMine", itemMine);
		}
		request.setAttribute("myitem-type", myitem_type);
		
	    
        request.setAttribute("mydspace.user", context.getCurrentUser());
        request.setAttribute("message", message);

		JSPManager
				.showJSP(request, response, "/ir-admin/myitem-admin.jsp");

    }
    
	/**
	 * Runs the query and returns a list of Hashtables, each holding the Item under "item" and its
	 * EPerson under "eperson". Rows whose item cannot be found are not added. It returns null if
	 * the query itself fails before the list is created, and the row iterator is closed in every
	 * case.
	 */
	private static List getListByQuery(Context context, String query){
		List list = null;
		TableRowIterator tri = null;
		try{
		    tri = DatabaseManager.query(context, query); 
		    list =  new ArrayList();
		    while(tri.hasNext()){
		      	TableRow row = tri.next();
		      	Hashtable hash = new Hashtable();
		      	if(row != null){
		      		
		      		Item item = null;
		      		try{
			      		// Item ids are looked up in the context cache first; a miss falls back to
			      		// Item.find.
			      		if(useCache){
			      			item = (Item)context.fromCache(Item.class, row.getIntColumn("item_id"));
			      		}
			      		if(item == null){
			      			item = Item.find(context, row.getIntColumn("item_id"));
			      		}
			      		hash.put("item", item);
			      		hash.put("eperson",(row.getIntColumn("eperson_id")>=0)?EPerson.find(context, row.getIntColumn("eperson_id")):null);
			      		if(item != null){
			      			list.add(hash);
			      		}
		      		}catch(Exception e){
		      			// An exception on one row is logged and that row is skipped, so later rows
		      			// are still processed.
		      			log.error("getListByQuery:item_id:"+((item!=null)?(item.getID()+""):" ")+e.toString() );
		      		}
		      	}
		    }	
		}catch(Exception e){
			log.error("getListByQuery:"+query+" "+e.toString() );
		}finally{
			if(tri != null){
				tri.close();
			}
		}
		
		return list;
		
	}
	
    /**
     * 
     * @param context Dspace Contect
     * @param request request  object
     * @param response response object
     */
    public void doSearch(Context context, HttpServletRequest request,
            HttpServletResponse response)
	{
		String query = request.getParameter("query");
		List itemHandles = new ArrayList();
        boolean isFullTextOnly = false;
        List itemSummaryTexts = new ArrayList();
        Item[] resultsItems = null;
        QueryResults qResults = null;
        QueryArgs qArgs = new QueryArgs();
        // A missing query parameter is searched, and later reported, as the empty string.
        if (query == null) {
            query = "";
        }

        String logInfo = "";

        // Only the first page of up to 100 hits is requested, starting at hit 0.
        int defaultItemsPerPage = 100;
        
        qArgs.setQuery(query);
        qArgs.setStart(0);
        qArgs.setPageSize(defaultItemsPerPage);
        
        // Perform the search
        	int hitCount = 0;
        	int numItems = 0;
        try
        {
            qResults = DSQuery.doQuery(context, qArgs, false);

            // hitCount is the total hit count capped at the page size, so 250 hits give 100 and 40
            // hits give 40; it also sizes the result array.
            hitCount = (qResults.getHitCount()<defaultItemsPerPage)?qResults.getHitCount():defaultItemsPerPage;

            numItems = hitCount;

            // Hits of any type other than ITEM are dropped; handles and summary texts are added
            // together so they stay aligned by index.
            for (int i = 0; i < qResults.getHitHandles().size(); i++)
            {
                // Work out which DSpace object this is
                String myHandle = (String) qResults.getHitHandles().get(i);
                Integer myType = (Integer) qResults.getHitTypes().get(i);
                // A null summary text list yields an empty summary for every hit.
                String myItemSummaryText = (String) ((qResults
                        .getSummaryTexts() != null) ? qResults.getSummaryTexts()
                        .get(i) : "");

                // Only items are collected
                switch (myType.intValue())
                {
                    case Constants.ITEM:
                       {
                            // Add item handle and summary text to list
                            itemHandles.add(myHandle);
                            itemSummaryTexts.add(myItemSummaryText);
                            							
                     }
                     break;
                 default:
                     break;
                }
            
            }
            // The array that'll hold final version of the results
            resultsItems = new Item[numItems];
 
            int j = 0;
            for (int i = 0; i < itemHandles.size(); i++)
            {
            	String myhandle = (itemHandles.get(i)!=null)?(String)itemHandles.get(i):"";
            	if(myhandle.length()<=0){   //maybe this handle has maintained
            	}else{
                	// Each handle is resolved to its object and cast to Item, since only ITEM hits
                	// were kept; a handle that resolves to nothing is logged and lowers hitCount.
                	Object o = HandleManager.resolveToObject(context,myhandle);
                	if(o == null){
                		log.warn("INVALID HANDLE:"+myhandle+" "+hitCount);
                		hitCount--;
                	}else{
	                    resultsItems[i] = (Item)o;
	                    
	                    if(j<i){
	                    	resultsItems[j] = resultsItems[i];
	                    }
	                    
	                    if(resultsItems[i] != null){
	                    	resultsItems[i].setSummaryText((itemSummaryTexts.get(i)!=null)?itemSummaryTexts.get(i).toString():"");
	                    }else{
	                		hitCount--;
	                		j--;
	                    }
                	}
            	}
            	j++;
            }

            // Clear the slots left over after compaction
            for (int i = j+1; i < resultsItems.length; i++){
            	resultsItems[i] = null;
            }
        }
        catch (Exception e)
        {
            // Any failure is logged as a warning, and the attributes below are still set with
            // whatever results were built so far.
            log.warn("doSearch:"+e.toString());
        }
        
        // These attributes carry the search results for the page shown by processMainPage.
        request.setAttribute("items", resultsItems);
        request.setAttribute("hitcount", new Integer(hitCount));
        request.setAttribute("queryresults", qResults);
        request.setAttribute("query", query);

    }
}
