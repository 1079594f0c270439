/*
 * Admin web handler for bitstream access control. It dispatches on the submitted button, or the
 * "act" parameter, to manage access-limit and publisher records and to attach resource policies to
 * bitstreams, one at a time or in batches of items. Every request first loads all access limits
 * and publishers into request attributes. It then resolves an optional collection or community
 * scope (dso), which narrows the item browse and search paths. The record-changing helpers return
 * row counts, which the dispatcher stores as "affected" before it re-renders the matching list
 * page.
 */
package org.quamevex.app.webui.servlet.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quamevex.app.webui.servlet.DSpaceServlet;
import org.quamevex.app.webui.servlet.MyItemServlet;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.app.webui.util.UIUtil;
import org.quamevex.authorize.AccessLimit;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.authorize.AuthorizeManager;
import org.quamevex.authorize.AuthorizeScan;
import org.quamevex.authorize.Publisher;
import org.quamevex.authorize.ResourcePolicy;
import org.quamevex.browse.BrowseInfo;
import org.quamevex.content.Bitstream;
import org.quamevex.content.Bundle;
import org.quamevex.content.Collection;
import org.quamevex.content.Community;
import org.quamevex.content.DSpaceObject;
import org.quamevex.content.Item;
import org.quamevex.content.ItemIterator;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;
import org.quamevex.eperson.Group;
import org.quamevex.handle.HandleManager;
import org.quamevex.search.DSQuery;
import org.quamevex.search.QueryArgs;
import org.quamevex.search.QueryResults;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.SQLGenerator;
import org.quamevex.storage.rdbms.TableRow;
import org.quamevex.storage.rdbms.TableRowIterator;

public class FileAuthorizeAdminServlet extends DSpaceServlet
{
    /**
     * Values of the method1 parameter in processSavePolicyBatch. With OVERWRITE, a bitstream's
     * existing policies (other than those with source '1') are deleted before the new one is
     * inserted. Any value other than 0 counts as APPEND, because the code only tests for equality
     * with OVERWRITE.
     */
    public static int OVERWRITE = 0;
    public static int APPEND = 1;
    
    private static Logger log = Logger.getLogger(MyItemServlet.class);

    protected void doDSGet(Context c, 
            HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException, SQLException, AuthorizeException
    {
        // GET runs the same dispatch as POST, so any command can also be driven from query-string
        // parameters.
        doDSPost(c, request, response);
    }
    
    
    protected void doDSPost(Context c, 
            HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException, SQLException, AuthorizeException
    {
        DSpaceObject dso = null;
    	//get button/command pressed
        String button = UIUtil.getSubmitButton(request, "submit");
          
        // A plain "submit" or empty button name hands the choice to "act". When "act" is also
        // absent, button becomes "" and matches no branch, which ends in the main page.
        if ("submit".equals(button) || "".equals(button))
        {
            button = (request.getParameter("act")!=null)?request.getParameter("act"):"";
        }
        
        String strSQL = "";

        // These lists are loaded before dispatch on every command, so any edit JSP that is shown
        // can fill its access-limit and publisher selectors.
        AccessLimit[] al = AccessLimit.findAll(c, "id");
        request.setAttribute("accesslimit_list", al);
        Publisher[] publisher_list = Publisher.findAll(c, "id");
        request.setAttribute("publisher_list", publisher_list);
        
        String coll_id = (request.getParameter("collection_id")!=null)?request.getParameter("collection_id"):"";
        String comm_id = (request.getParameter("community_id")!=null)?request.getParameter("community_id"):"";
        
        // "comm" is a fallback community id, used only when community_id is empty.
        String parent_community_id = (request.getParameter("comm")!=null)?request.getParameter("comm"):"";
        if (comm_id.length()==0){
        	comm_id = parent_community_id;
        }
        // Collection or community ID given?
        if (coll_id.length()<=0 && comm_id.length()<=0)
        {
            dso = null;
        }
        else
        {
             // A collection id takes precedence over a community id. In that case the community
             // attribute is the collection's parent. A non-numeric id makes parseInt throw, the
             // empty catch absorbs it, and dso stays null. The handlers then behave as if no scope
             // was given.
             try
             {
               if (coll_id.length()>0){
                 Collection coll = Collection.find(c, Integer.parseInt(coll_id));
                 Community comm = null;
                 if (coll != null)
                 {
                  comm = coll.getCommunity();
                 }
                 request.setAttribute("dspace.collection", coll);
                 request.setAttribute("dspace.community",  comm);
                 dso = coll;
               }
               else if (comm_id.length()>0)
               {
                 Community comm = Community.find(c, Integer.parseInt(comm_id));
                 request.setAttribute("dspace.community",  comm);
                 dso = comm;
               }

             }
             catch (Exception e)
             {
             }
        }
        
        
        if (button.equals("submit_item"))
        {
        	Collection[] authorizedColls = null;
            // Only a logged-in user gets the list of collections they administer; anonymous
            // requests reach the JSP without it.
            if (c.getCurrentUser()!=null){
              authorizedColls = Collection.findAuthorized(c, null, Constants.ADMIN, request);
              request.setAttribute("collections", authorizedColls);
            }
          JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-item-select.jsp");
        }
    	else if (button.equals("submit_item_select"))
        {
    	    Item item = null;
            // A positive item_id is tried first. The handle is consulted only otherwise, and only
            // a handle that resolves to an ITEM is accepted. Any other result leaves item null and
            // re-shows the selection form with invalid.id set.
            int item_id = UIUtil.getIntParameter(request, "item_id");
    	    String handle = request.getParameter("handle");
            if (item_id > 0){
              item = Item.find(c, item_id);
            }
            else if (handle!=null && !handle.equals("")){
                dso = HandleManager.resolveToObject(c, handle);
                if (dso != null && dso.getType() == Constants.ITEM)
                {
                    item = (Item)dso;
                }
            }
            if (item == null)
            {
              request.setAttribute("invalid.id", new Boolean(true));

              JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-item-select.jsp");
            }
            else
            {
    			prepItemEditForm(c, request, item);
    			
                JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-file-edit.jsp");
            }
        } 
    	else if (button.equals("submit_search"))
        {
    	    Item[] items = null;
    	    // doSearch stores items, hitCount, query and field1 as request attributes itself; the
    	    // list JSP reads them from there.
    	    doSearch(c, request, response, dso);
            JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-item-list.jsp");
        } 
    	else if ("submit_browse".equals(button))
        {
    	    Item[] items = null;
    	    // Browsing needs a collection or community scope, and it is capped at 100 items.
    	    // Without a scope the selection page is shown with a prompt instead.
    	    if (dso != null && (dso.getType() == Constants.COLLECTION || dso.getType() == Constants.COMMUNITY)){
    	      items = getItemList(c, request, response, dso, 100);
              request.setAttribute("items", items);
              request.setAttribute("hitCount", new Integer((items!=null)?items.length:0));
              JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-item-list.jsp");
  	        }
    	    else{
      		    request.setAttribute("message", "please select community");

      		    JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-item-select.jsp");
    	    }
        } 
    	else if (button.equals("submit_accesslimit"))
        {
    	    showAccesslimitMain(c, request, response);
        } 
    	else if (button.equals("submit_publisher"))
        {
    	    showPublisherMain(c, request, response);
        } 
    	else if (button.equals("submit_accesslimit_del"))
        {
    		// The row count from the delete is turned into a string for the JSP, then the
    		// refreshed list is shown.
    		request.setAttribute("affected","" + processAccessLimitDelete(c, request, response));
    	    showAccesslimitMain(c, request, response);
        } 
    	else if (button.equals("submit_accesslimit_new"))
        {
    	    request.setAttribute("act", "new");
    	    JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-accesslimit-edit.jsp");
        } 
    	else if (button.equals("submit_accesslimit_add"))
        {
    	    request.setAttribute("affected","" + processAccessLimitAdd(c, request, response));
            showAccesslimitMain(c, request, response);
        } 
    	else if (button.equals("submit_accesslimit_edit"))
        {
    		// A missing or non-numeric id falls back to 0, which is what gets passed to
    		// AccessLimit.find.
    		int id = 0;
        	try{
  	          id = Integer.parseInt(request.getParameter("id"));
  	        }
  	        catch (Exception eParse){
  	        	id = 0;
  	        }
    		
            request.setAttribute("accessLimit", AccessLimit.find(c, id));
            request.setAttribute("act", "edit");
            JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-accesslimit-edit.jsp");
        } 
    	else if (button.equals("submit_accesslimit_update"))
        {
            request.setAttribute("affected","" + processAccessLimitUpdate(c, request, response));
    	    showAccesslimitMain(c, request, response);
        } 
    	else if (button.equals("submit_publisher_del"))
        {
            request.setAttribute("affected","" + processPublisherDelete(c, request, response));
    	    showPublisherMain(c, request, response);
        } 
    	else if (button.equals("submit_publisher_new"))
        {
    	    request.setAttribute("act", "new");
    	    JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-publisher-edit.jsp");
        } 
        else if (button.equals("submit_publisher_add"))
        {
            request.setAttribute("affected","" + processPublisherAdd(c, request, response));
            showPublisherMain(c, request, response);
        } 
        else if (button.equals("submit_publisher_edit"))
        {
            // The same id fallback as the access-limit edit: an unparseable id becomes 0 before
            // Publisher.find.
            int id = 0;
            try{
                id = Integer.parseInt(request.getParameter("id"));
            }
            catch (Exception eParse){
                id = 0;
            }
            request.setAttribute("publisher", Publisher.find(c, id));
            request.setAttribute("act", "edit");
            JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-publisher-edit.jsp");
        }
        else if (button.equals("submit_publisher_update"))
        {
            request.setAttribute("affected","" + processPublisherUpdate(c, request, response));
            showPublisherMain(c, request, response);
        } 
    	else if (button.equals("submit_bitstream_add_policy"))
        {
    		// The helper creates the policy and fills the attributes that
    		// authorize-policy-edit.jsp expects, so it must run before the JSP is shown.
    		processBitstreamAddPolicy(c, request, response);
            JSPManager.showJSP(request, response, "/ir-admin/authorize-policy-edit.jsp");
            c.complete();
        } 
        else if (button.equals("submit_edit_policy_batch"))
        {
        	// Carries the current selection (itemlist, query, hitCount, field1) into the policy
        	// form. The later save step can then rebuild the same item set, including by
        	// re-running the search.
        	String itemlist = (request.getParameter("itemlist")!=null)?request.getParameter("itemlist"):"";
        	String query = (request.getParameter("query")!=null)?request.getParameter("query"):"";
        	String hitCount = (request.getParameter("hitCount")!=null)?request.getParameter("hitCount"):"";
	    	String field1 = (request.getParameter("field1")!=null)?request.getParameter("field1"):"";

          Group[] groups = Group.findAll(c, Group.NAME);
          EPerson[] epeople = EPerson.findAll(c, EPerson.EMAIL);
          
          request.setAttribute("groups", groups);
          request.setAttribute("hitCount", hitCount);
          request.setAttribute("itemlist", itemlist);
          request.setAttribute("query", query);
          request.setAttribute("field1", field1);
          JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-policy-edit.jsp");
        } 
        else if (button.equals("submit_save_policy_batch"))
        {
	    	// The search runs first so the list page can re-render the hits. When itemlist starts
	    	// with "0,", processSavePolicyBatch runs its own search with a page size of hitCount,
	    	// and that search overwrites the same request attributes.
	    	doSearch(c, request, response, dso);
        	processSavePolicyBatch(c, request, response, dso);
	    	JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-item-list.jsp");
        } 
        else if (button.equals("submit_save_policy_user"))
        {
    		JSPManager.showJSP(request, response, "/myir");
        } 
    	else
        {
            // Show main page
            showMainPage(c, request, response);
        }
      
      // Every branch falls through to here, so the context is completed after whichever JSP was
      // shown.
      c.complete();
    }    
    
    
    void showMainPage(Context c, HttpServletRequest request, 
            HttpServletResponse response)
      throws ServletException, IOException, SQLException, AuthorizeException
    {
      // Forward to main authorize page for administer
      JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-main.jsp");
    }
    
    void showAccesslimitMain(Context c, HttpServletRequest request, 
            HttpServletResponse response)
      throws ServletException, IOException, SQLException, AuthorizeException
    {
        // The list is re-read here rather than reusing the one loaded in doDSPost, so the page
        // reflects any add, update or delete that just ran.
        AccessLimit[] al = AccessLimit.findAll(c, "id");
        request.setAttribute("accesslimit_list", al);
    	JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-accesslimit.jsp");
    }
    
    void showPublisherMain(Context c, HttpServletRequest request, 
            HttpServletResponse response)
      throws ServletException, IOException, SQLException, AuthorizeException
    {
        // As with access limits, the list is re-read after a possible change so the page shows
        // current rows.
        Publisher[] p = Publisher.findAll(c, "id");
        request.setAttribute("publisher_list", p);
    	JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-publisher.jsp");
    }
    
    
	void prepItemEditForm(Context c, 
	        HttpServletRequest request, Item item)
	    throws SQLException
	{
	    // Get the item and its bundles/bitstreams and parse into JSP
	    // all the information it needs
	    List item_policies = AuthorizeManager.getPolicies(c, item);
	    // Both maps are keyed by Integer id, so the JSP can look up bundle_policies or
	    // bitstream_policies with an object's ID. For example, an item with two bundles holding 3
	    // and 1 bitstreams yields 2 bundle entries and up to 4 bitstream entries. A bitstream id
	    // seen in two bundles keeps only the last put.
	    Map bundle_policies = new HashMap();
	    Map bitstream_policies = new HashMap();
	    
	    // Build a Hash Map containing all the bundle policies
	    // keyed by bundle id
	    Bundle[] bundles = item.getBundles();

	    for (int i = 0; i < bundles.length; i++)
	    {
	        Bundle myBundle = bundles[i];
	        List myPolicies = AuthorizeManager.getPolicies(c, myBundle);
	        
	        bundle_policies.put(new Integer(myBundle.getID()), myPolicies);
	        
	        Bitstream[] bitstreams = myBundle.getBitstreams(); 
	        for (int j = 0; j < bitstreams.length; j++)
	        {
	            Bitstream myBitstream = bitstreams[j];
	            myPolicies = AuthorizeManager.getPolicies(c, myBitstream);
		        
		        bitstream_policies.put(new Integer(myBitstream.getID()), myPolicies);
	        }
	    }
	        
	    // Set the main item		
		request.setAttribute("item", item);
		request.setAttribute("item_policies", item_policies);
		request.setAttribute("bundles", bundles);
		request.setAttribute("bundle_policies", bundle_policies);
		request.setAttribute("bitstream_policies", bitstream_policies);
	}
    
    
    
    private int processAccessLimitDelete(Context context,
            HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, SQLException,
            AuthorizeException {
    	int affected = 0;
    	String itemlist = (request.getParameter("itemlist")!=null)?request.getParameter("itemlist"):"";
    	// The list is normalised by trimming and then dropping one leading and one trailing comma.
    	// For example, " ,3,5, " becomes ",3,5," then "3,5," then "3,5", giving "... WHERE ID IN
    	// (3,5)". A list containing anything but digits, whitespace or commas returns 0 without
    	// touching the database.
    	String[] idlist = itemlist.split(",");
    	String strSQL = "";
	    
    	itemlist = itemlist.trim();
    	itemlist = itemlist.startsWith(",")? itemlist.substring(1):itemlist;
    	itemlist = itemlist.endsWith(",")? itemlist.substring(0,itemlist.length()-1):itemlist;
    	// only a plain list of numeric ids goes into the statement
    	if (!itemlist.matches("[\\d\\s,]*")) return affected;
    	strSQL = "DELETE FROM ACCESSLIMIT WHERE ID IN (" + itemlist + ")";
    	affected = DatabaseManager.updateQuery(context, strSQL);
    	return affected;
    }

    private int processPublisherDelete(Context context,
            HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, SQLException,
            AuthorizeException {
        int affected = 0;
        String itemlist = (request.getParameter("itemlist")!=null)?request.getParameter("itemlist"):"";
        // Same normalisation and digit-only guard as processAccessLimitDelete, applied to the
        // Publisher table. For example, "7,9," deletes publishers 7 and 9.
        String[] idlist = itemlist.split(",");
        String strSQL = "";
        
        itemlist = itemlist.trim();
        itemlist = itemlist.startsWith(",")? itemlist.substring(1):itemlist;
        itemlist = itemlist.endsWith(",")? itemlist.substring(0,itemlist.length()-1):itemlist;
        // only a plain list of numeric ids goes into the statement
        if (!itemlist.matches("[\\d\\s,]*")) return affected;
        strSQL = "DELETE FROM Publisher WHERE ID IN (" + itemlist + ")";
        affected = DatabaseManager.updateQuery(context, strSQL);
        return affected;
    }

    private int processAccessLimitAdd(Context context,
            HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, SQLException,
            AuthorizeException {
		// Missing parameters become empty strings, so the Hashtable-free insert always binds four
		// non-null values, in the column order written in the statement.
		String name = (request.getParameter("name")!=null)?request.getParameter("name"):"";
		String description = (request.getParameter("description")!=null)?request.getParameter("description"):"";
		String iprange_start = (request.getParameter("iprange_start")!=null)?request.getParameter("iprange_start"):"";
		String iprange_end = (request.getParameter("iprange_end")!=null)?request.getParameter("iprange_end"):"";
		int affected = 0;
	    String strSQL = "INSERT INTO ACCESSLIMIT(NAME, DESCRIPTION, IPRANGE_START, IPRANGE_END) VALUES(?, ?, ?, ?)";
		affected = DatabaseManager.updateQuery(context, strSQL, name, description, iprange_start, iprange_end);
    	return affected;
    }
	
    private int processPublisherAdd(Context context,
            HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, SQLException,
            AuthorizeException {
        String name = (request.getParameter("name")!=null)?request.getParameter("name"):"";
        String description = (request.getParameter("description")!=null)?request.getParameter("description"):"";
        String start_date = (request.getParameter("start_date")!=null)?request.getParameter("start_date"):"";
        String end_date = (request.getParameter("end_date")!=null)?request.getParameter("end_date"):"";
        String accesslimit_id = (request.getParameter("accesslimit_id")!=null)?request.getParameter("accesslimit_id"):"";
        String rule = (request.getParameter("rule")!=null)?request.getParameter("rule"):"";
        String rule_en = (request.getParameter("rule_en")!=null)?request.getParameter("rule_en"):"";
        String rule_start = (request.getParameter("rule_start")!=null)?request.getParameter("rule_start"):"";
        String rule_period = (request.getParameter("rule_period")!=null)?request.getParameter("rule_period"):"";
        String ext_link = (request.getParameter("ext_link")!=null)?request.getParameter("ext_link"):"";
        
        
        int affected = 0;
        String strSQL = "";
        // The column map feeds SQLGenerator, and no bind values are passed alongside the generated
        // statement. start_date, end_date and accesslimit_id are left out of the map when empty,
        // so those columns are absent from the insert. ext_link is added only when it is exactly
        // "1". The other fields are always written, even when empty, and every value is non-null
        // because Hashtable rejects nulls.
        java.util.Hashtable hash = new java.util.Hashtable();
        hash.put("name", name); hash.put("description", description);
        if (start_date.length()>0) hash.put("start_date", start_date);
        if (end_date.length()>0) hash.put("end_date", end_date);
        if (accesslimit_id.length()>0) hash.put("accesslimit_id", accesslimit_id);
        hash.put("rule", rule); hash.put("rule_en", rule_en);
        hash.put("rule_start", rule_start); hash.put("rule_period", rule_period);
        if ("1".equals(ext_link)) hash.put("ext_link", ext_link);
        
        strSQL = SQLGenerator.toInsertSQL("PUBLISHER", hash);
        affected = DatabaseManager.updateQuery(context, strSQL);
        return affected;
    }
    
    
    private int processAccessLimitUpdate(Context context,
            HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, SQLException,
            AuthorizeException {
    	int id = 0;
		int affected = 0;
		String name = (request.getParameter("name")!=null)?request.getParameter("name"):"";
		String description = (request.getParameter("description")!=null)?request.getParameter("description"):"";
		String iprange_start = (request.getParameter("iprange_start")!=null)?request.getParameter("iprange_start"):"";
		String iprange_end = (request.getParameter("iprange_end")!=null)?request.getParameter("iprange_end"):"";
    	// An id that is missing, non-numeric or not positive skips the update, and the method
    	// returns 0. Otherwise id is bound last, to match WHERE ID=?.
    	try{
	          id = Integer.parseInt(request.getParameter("id"));
	        }
	        catch (Exception eParse){
	        	id = 0;
	        }
    	String strSQL = "";
    	if (id > 0){
          strSQL = "UPDATE ACCESSLIMIT SET NAME=?, DESCRIPTION=?, IPRANGE_START=?, IPRANGE_END=? WHERE ID=?";
          affected = DatabaseManager.updateQuery(context, strSQL, name, description, iprange_start, iprange_end, id);
    	}
    	return affected;
    }

    private int processPublisherUpdate(Context context,
            HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, SQLException,
            AuthorizeException {
        int id = 0;
        int affected = 0;
        int batch_update_count = 0;
        String name = (request.getParameter("name")!=null)?request.getParameter("name"):"";
        String description = (request.getParameter("description")!=null)?request.getParameter("description"):"";
        String start_date = (request.getParameter("start_date")!=null)?request.getParameter("start_date"):"";
        String end_date = (request.getParameter("end_date")!=null)?request.getParameter("end_date"):"";
        String accesslimit_id = (request.getParameter("accesslimit_id")!=null)?request.getParameter("accesslimit_id"):"";
        String rule = (request.getParameter("rule")!=null)?request.getParameter("rule"):"";
        String rule_en = (request.getParameter("rule_en")!=null)?request.getParameter("rule_en"):"";
        String rule_start = (request.getParameter("rule_start")!=null)?request.getParameter("rule_start"):"";
        String rule_period = (request.getParameter("rule_period")!=null)?request.getParameter("rule_period"):"";
        String ext_link = (request.getParameter("ext_link")!=null)?request.getParameter("ext_link"):"";
        try{
            id = Integer.parseInt(request.getParameter("id"));
          }
          catch (Exception eParse){
            id = 0;
          }
        String strSQL = "";
        // The column rules match processPublisherAdd. The generated update's " id=?" placeholder
        // is bound to id. After the row is written, AuthorizeScan.setPublisherLimit is run for
        // this publisher, and its count starts batch_update_count.
        if (id > 0){
            java.util.Hashtable hash = new java.util.Hashtable();
            hash.put("name", name); hash.put("description", description);
            if (start_date.length()>0) hash.put("start_date", start_date);
            if (end_date.length()>0) hash.put("end_date", end_date);
            if (accesslimit_id.length()>0) hash.put("accesslimit_id", accesslimit_id);
            hash.put("rule", rule); hash.put("rule_en", rule_en);
            hash.put("rule_start", rule_start); hash.put("rule_period", rule_period);
            if ("1".equals(ext_link)) hash.put("ext_link", ext_link);
            strSQL = SQLGenerator.toUpdateSQL("publisher", hash, " id=?");
            affected = DatabaseManager.updateQuery(context, strSQL, id);
            batch_update_count = AuthorizeScan.setPublisherLimit(context, id);
    
        }
        // A non-empty ext_link adds the count from setPublisherExtLink. The combined total reaches
        // the JSP as a string attribute.
        if (ext_link.length()>0){
            batch_update_count += AuthorizeScan.setPublisherExtLink(context, id, ext_link);
        }
        request.setAttribute("batch_update_count", batch_update_count + "");
        return affected;
    }
	
	private QueryResults doSearch(Context context, HttpServletRequest request,
	        HttpServletResponse response, DSpaceObject obj)
	{
        // The default page size of 100 matches the browse cap used by doDSPost.
        return doSearch(context, request, response, obj, 100);
	}
	
	private QueryResults doSearch(Context context, HttpServletRequest request,
	        HttpServletResponse response, DSpaceObject obj, int defaultItemsPerPage)
	{
	    String field1 = (request.getParameter("field1")!=null)?request.getParameter("field1"):""; 
		String query = request.getParameter("query");
		if (query == null) { query = ""; }
		Map queryFilters = new HashMap();
		List collections = new ArrayList();
		// A field name wraps the query in a fielded clause. For example, field1 "title" with query
		// "rna" gives "(title:rna)"; with no field1 the raw query is used.
		String query1 = (field1.length()>0)? "(" + field1 + ":" + query+")": query;
	    boolean isFullTextOnly = true;
		List itemSummaryTexts = new ArrayList();
		List itemHandles = new ArrayList();
		Item[] resultsItems = null;
	    QueryResults qResults = null;
		// Build query args object
	    QueryArgs qArgs = new QueryArgs();
	    String logInfo = "";
	    qArgs.setQuery(query1);
	    qArgs.setStart(0);
	    qArgs.setPageSize(defaultItemsPerPage);
	    int hitCount = 0;
	    int numItems = 0;
	    try{
	        if (obj != null){
	            // A non-null obj scopes the query to that collection or community; both calls
	            // request full-text-only matching.
	            qResults = DSQuery.doQuery(context, qArgs, obj, isFullTextOnly);
	        }
	        else{
	            qResults = DSQuery.doQuery(context, qArgs, isFullTextOnly);
	        }
			// numItems, the smaller of hits and page size, sizes the result array. hitCount is
			// then reset to the full hit count and decremented for each handle that cannot be
			// resolved.
			hitCount = (qResults.getHitCount()<defaultItemsPerPage)?qResults.getHitCount():defaultItemsPerPage;
			numItems = hitCount;
			hitCount = qResults.getHitCount();
			// Only ITEM hits are kept. itemSummaryTexts is filled in step with itemHandles, so
			// index i refers to the same hit in both lists.
			for (int i = 0; i < qResults.getHitHandles().size(); i++)
			{
				String myHandle = (String) qResults.getHitHandles().get(i);
				Integer myType = (Integer) qResults.getHitTypes().get(i);
				String myItemSummaryText = (String)((qResults.getSummaryTexts()!=null)?qResults.getSummaryTexts().get(i):"");
				switch (myType.intValue())
				{
					case Constants.ITEM:
						itemHandles.add(myHandle);
						itemSummaryTexts.add(myItemSummaryText);
						break;
				}
			}
			resultsItems = new Item[numItems];
			int j,i;
			// i reads from the handle list and j is the write slot. An unresolved handle
			// decrements j, so the next good item is copied back to close the gap. For example,
			// handles [A, bad, C] give A in slot 0, then C stored at 2 and copied to 1, and the
			// tail loop nulls slot 2, leaving [A, C, null].
			for (j=0,i=0; i<itemHandles.size(); i++,j++)
			{
				String myhandle = (itemHandles.get(i)!=null)?(String) itemHandles.get(i):"";
				if (myhandle.length()<=0) continue;
				Object o = HandleManager.resolveToObject(context, myhandle);
				if (o == null)
				{
				    log.warn("INVALID HANDLE:" + myhandle + " " + hitCount);
				    hitCount--;j--;
				}
				else{
				    resultsItems[i] = (Item)o;
	                if (j < i) resultsItems[j] = resultsItems[i];
	                if (resultsItems[i] != null) resultsItems[i].setSummaryText((itemSummaryTexts.get(i)!=null)?itemSummaryTexts.get(i).toString():"");
	                else {hitCount--;j--;}
				}
			}
			for (i=j; i<resultsItems.length; i++){
			    resultsItems[i] = null;
			}
	    }
        catch(Exception e)
        {
            // Any failure is only logged. The attributes below are still set from whatever was
            // built, so items can be null and hitCount can be 0.
            log.warn("doSearch:" + e.toString());
        }
		request.setAttribute("items", resultsItems);
		request.setAttribute("hitCount", new Integer(hitCount));
		request.setAttribute("queryresults", qResults);
		request.setAttribute("query", query);
		request.setAttribute("field1", field1);
		return qResults;
	}
	
	public void processSavePolicyBatch(Context c,
            HttpServletRequest request, HttpServletResponse response, DSpaceObject dso) throws SQLException {
		
		String strSQL = "";
		String start_date = (request.getParameter("start_date")!=null)?request.getParameter("start_date"):"";
		String end_date = (request.getParameter("end_date")!=null)?request.getParameter("end_date"):"";
		String publisher_id = (request.getParameter("publisher_id")!=null)?request.getParameter("publisher_id"):"";
		String accesslimit_id = (request.getParameter("accesslimit_id")!=null)?request.getParameter("accesslimit_id"):"";
	    // A negative group id is clamped to 0. A missing or non-numeric method1 falls back to
	    // OVERWRITE.
	    int group_id = UIUtil.getIntParameter(request, "group_id");
	    if (group_id<0) group_id = 0;
	    int action_id = UIUtil.getIntParameter(request, "action_id");

	    int method1 = 0;
	    int affected = 0;
	    try{
	         method1 = (request.getParameter("method1")!=null)?Integer.parseInt(request.getParameter("method1")):OVERWRITE;
	    }
	    catch(Exception e)
	    {
	    	 method1 = OVERWRITE;
	    }
	    String itemlist = (request.getParameter("itemlist")!=null)?request.getParameter("itemlist"):"";
	    String query = (request.getParameter("query")!=null)?request.getParameter("query"):"";
	    String hitCount = (request.getParameter("hitCount")!=null)?request.getParameter("hitCount"):"";
	    String handleList = "";
	    
        // Add policies to the bitstreams of the selected items
        try{
              // a list starting with "0," means all hits of the current search
              if (itemlist.startsWith("0,")){
	              // Re-runs the search with hitCount as the page size and appends each hit's item
	              // ID. For example, itemlist "0," with hits for items 12 and 15 becomes
	              // "0,12,15,", then "0,12,15" after trimming. The leading 0 stays in the IN list.
	              // A non-numeric hitCount throws here and is rethrown below as SQLException.
	              QueryResults qResults = doSearch(c, request, response, dso, Integer.parseInt(hitCount));
	      		  for (int i = 0; i < qResults.getHitHandles().size(); i++)
	        	  {
	        	    String myHandle = (String) qResults.getHitHandles().get(i);
	        	    Item item = Item.findByHandle(c, myHandle);
	        	    if (item != null) itemlist += item.getID() + ",";
	        	  }
	        	}
	        	itemlist = itemlist.endsWith(",")?itemlist.substring(0,itemlist.length()-1):itemlist;
	        	itemlist = itemlist.startsWith(",")?itemlist.substring(1):itemlist;
	        	// only a plain list of numeric ids goes into the statement
	        	if (!itemlist.matches("[\\d\\s,]*")) throw new IllegalArgumentException("invalid item list");
	          // Selects the bitstreams of the listed items that are not withdrawn, skipping
	          // bundles named TEXT. The item list is embedded directly, which is why the
	          // digit-only check above must pass first.
	          strSQL = " select bitstream_id from item right join item2bundle on item.item_id=item2bundle.item_id " +
	          		" right join bundle on item2bundle.bundle_id=bundle.bundle_id " +
	          		" right join bundle2bitstream on item2bundle.bundle_id=bundle2bitstream.bundle_id " +
	          		" where item.withdrawn='0' and item.item_id in (" + itemlist + ") and bundle.name<>'TEXT'";
	          TableRowIterator tri = DatabaseManager.query(c, strSQL);
	          while(tri.hasNext())
	          {
	        	  TableRow row = tri.next();
	        	  int bitstream_id = row.getIntColumn("bitstream_id");
	              // In OVERWRITE mode, the bitstream's rows with resource_type_id 0 are deleted
	              // first, except those whose source is '1'. The insert that follows then becomes
	              // the bitstream's only policy of that kind.
	              if (method1 == OVERWRITE){
	                strSQL = "DELETE FROM resourcepolicy where resource_type_id=0 and (source<>'1' or source is null) and resource_id=" + bitstream_id;
	                DatabaseManager.updateQuery(c, strSQL);
	              }
	              // Each bitstream gets one new policy row with the chosen action and group.
	              // Dates, publisher and access limit are added only when supplied, and affected
	              // sums the inserted rows.
	              java.util.Hashtable hashUpdate = new java.util.Hashtable();
	              hashUpdate.put("action_id", action_id + "");
	              hashUpdate.put("resource_id", bitstream_id + "");
	              hashUpdate.put("resource_type_id", "0");
	              hashUpdate.put("epersongroup_id", group_id + "");
	              if (start_date.length()>0) hashUpdate.put("start_date", start_date);
	              if (end_date.length()>0) hashUpdate.put("end_date", end_date);
	              if (publisher_id.length()>0) hashUpdate.put("publisher_id", publisher_id);
	              if (accesslimit_id.length()>0) hashUpdate.put("accesslimit_id", accesslimit_id);
	              strSQL = SQLGenerator.toInsertSQL("resourcepolicy", hashUpdate);
	              affected += DatabaseManager.updateQuery(c, strSQL);
	          }
	          if (tri != null) tri.close();
	          // After the batch, the publisher's limit is recomputed once when a publisher was
	          // chosen.
	          if (publisher_id.length()>0)
	              AuthorizeScan.setPublisherLimit(c, Integer.parseInt(publisher_id));
          }
          catch(Exception e)
          {
        	  log.error("processSavePolicyBatch error:" + e.toString());
        	  // Any failure is logged and rethrown as SQLException, so the affected attribute is
        	  // not set and the list JSP in doDSPost is not reached.
        	  throw new SQLException(e.toString(), e);
          }
          request.setAttribute("affected", affected + "");
	}
	
    private Item[] getItemList(Context context,
            HttpServletRequest request, HttpServletResponse response,
            DSpaceObject obj, int limit) throws ServletException, IOException, SQLException
    {
        // items collects up to limit objects, and rtn is a copy sized to min(limit, items.size()).
        // For example, a limit of 100 with 40 items found gives an array of 40. A negative limit
        // adds nothing, becomes 0, and yields an empty array. A scope type other than null,
        // collection or community leaves rtn null.
        java.util.ArrayList items = new java.util.ArrayList();
        Item[] rtn = null;
        if (obj == null){
            String myQuery  = "select * from item where  1=1 ";
            myQuery += " AND in_archive='1'";
            TableRowIterator rows = DatabaseManager.queryTable(context,"item",myQuery);
            ItemIterator ilist = new ItemIterator(context, rows);
            while (ilist.hasNext())
            {
                Item myitem = ilist.next();
                if (myitem != null && items.size()<limit) items.add(myitem);
                else break;
            }
            if (limit<0 || limit>items.size()) limit = items.size();
            if (limit>=0) rtn = new Item[limit];
            for (int i=0; i<limit; i++) rtn[i] = (Item)items.get(i);
        }
        else if (obj.getType() == Constants.COLLECTION)
        {
            Collection coll = (Collection)obj;
            // This loop has no break, so the iterator is read to the end even after limit items
            // have been kept.
            ItemIterator ilist = coll.getItems();
            while (ilist.hasNext())
            {
                Item myitem = ilist.next();
                if (myitem != null && items.size()<limit) items.add(myitem);
            }
            if (limit<0 || limit>items.size()) limit = items.size();
            if (limit>=0) rtn = new Item[limit];
            for (int i=0; i<limit; i++) rtn[i] = (Item)items.get(i);
        }
        else if (obj.getType() == Constants.COMMUNITY)
        {
            Community comm = (Community)obj;
            // The scope is the community itself plus whatever getSubcommunities returns, walked in
            // that order. Once items reaches limit, each later collection's loop stops at its
            // first item.
            Community[] comms = new Community[1];
            Community[] subcomms = comm.getSubcommunities();
            if ( subcomms != null){
                comms = new Community[1 + subcomms.length];
                comms[0] = comm;
                for (int n=0; n<subcomms.length; n++) comms[n+1] = subcomms[n];
            }
            else{
                comms = new Community[1];
                comms[0] = comm;
            }
            for (int m=0; m<comms.length; m++)
            {
                if (comms[m] == null) continue;
                Collection[] colls = comms[m].getCollections();
                if (colls != null){
                    for (int k=0; k<colls.length; k++){
                        Collection coll = colls[k];
                        if (coll != null){
                            ItemIterator ilist = coll.getItems();
                            while (ilist.hasNext())
                            {
                                Item myitem = ilist.next();
                                if (myitem != null && items.size()<limit) items.add(myitem);
                                else break;
                            }
                        }
                    }
                }
            }
            if (limit<0 || limit>items.size()) limit = items.size();
            if (limit>=0) rtn = new Item[limit];
            for (int i=0; i<limit; i++) rtn[i] = (Item)items.get(i);
        }
        
        // The session gets a BrowseInfo built from the same collected items as rtn, for later
        // pages to use.
        BrowseInfo browseInfo = new BrowseInfo(items, 0, items.size(), 0);
        browseInfo.getMapResults(request.getContextPath());
        request.getSession().setAttribute("browseInfo", browseInfo);
        return rtn;
    }
	private void processBitstreamAddPolicy(Context c,
            HttpServletRequest request, HttpServletResponse response) throws SQLException {
	    // Creates a new policy on the bitstream, with dates parsed as yyyy-MM-dd; an empty date is
	    // stored as null. No group is set here, and newpolicy marks the form as completing a fresh
	    // policy. A badly formatted date throws ParseException, which is rethrown as SQLException.
	    try {
          Item item = Item.find(c, UIUtil.getIntParameter(request, "item_id"));
          Bitstream bitstream = Bitstream.find(c, UIUtil.getIntParameter(request, "bitstream_id"));
          ResourcePolicy policy = null;
          if (bitstream != null){
  	        int action_id = UIUtil.getIntParameter(request, "action_id");
	        String start_date = (request.getParameter("start_date")!=null)?request.getParameter("start_date"):"";
	        String end_date = (request.getParameter("end_date")!=null)?request.getParameter("end_date"):"";
	        DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
	        policy = ResourcePolicy.create(c);
	        if (start_date.length()>0)
	          policy.setStartDate(dateFormat.parse(start_date));
	        else
	          policy.setStartDate(null);
	        if (end_date.length()>0)
	          policy.setEndDate(dateFormat.parse(end_date));
	        else
	          policy.setEndDate(null);
	        policy.setAction(action_id);
	        policy.setResourceType(Constants.BITSTREAM);
	        policy.setResource(bitstream);
			policy.update();
			request.setAttribute("policy", policy);
          }
		
		  Group[] groups = Group.findAll(c, Group.NAME);
		  EPerson[] epeople = EPerson.findAll(c, EPerson.EMAIL);
		  // The title shows the pair of ids. For example, "(Item,Bitstream) = (12,345)", or
		  // "(,345)" when no item was found.
		  request.setAttribute("edit_title", "(Item,Bitstream) = (" + ((item!=null)?(item.getID() + ""):"") + "," +  bitstream.getID() + ")"); 
		  request.setAttribute("groups", groups);
		  request.setAttribute("epeople", epeople);
		  request.setAttribute("id_name", "item_id");
		  if (item != null) request.setAttribute("id", item.getID() + "");
		  request.setAttribute("newpolicy", "true");
	    }
	    catch (Exception e)
	    {
	    	log.error("processBitstreamAddPolicy error:" + e.toString());
	    	throw new SQLException(e.toString(), e);
	    }
	}
}
