/*
 * Serves an admin page for file access control. Every GET or POST goes through one dispatcher that
 * reads a submit button or an act parameter and preloads the access limit and publisher lists into
 * request attributes. It then runs one branch and forwards to a JSP. The branches maintain the
 * ACCESSLIMIT and PUBLISHER tables with SQL deletes, inserts and updates, show an item's item,
 * bundle and bitstream policies, and search items. Other branches write resource policies for one
 * bitstream, or in batch for every bitstream of a list of items. Helpers hand results back through
 * request attributes such as affected, items and hitCount, which the JSPs read, and the context is
 * completed after the branch runs.
 */
package org.quamevex.app.webui.servlet.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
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
import org.quamevex.content.Bitstream;
import org.quamevex.content.Bundle;
import org.quamevex.content.DSpaceObject;
import org.quamevex.content.Item;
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

public class FileAuthorizeCertifyServlet extends DSpaceServlet {
	/**
	 * Values of the method1 parameter in the batch save: OVERWRITE deletes a bitstream's existing
	 * policies before adding the new one, and any other number only adds.
	 */
	public static int OVERWRITE = 0;
	public static int APPEND = 1;
	
    /** log4j category */
    private static Logger log = Logger.getLogger(MyItemServlet.class);

	protected void doDSGet(Context c, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, SQLException, AuthorizeException
    {

        // GET is handled exactly like POST, so every action can also be reached through query
        // parameters in a link.
        doDSPost(c, request, response);
    }

	protected void doDSPost(Context c, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, SQLException, AuthorizeException
    {
   	
		// The default "submit" comes back when no named button was pressed; both that and an empty
		// name fall back to the act parameter, so plain links can pick an action.
		String button = UIUtil.getSubmitButton(request, "submit");
		if ("submit".equals(button) || "".equals(button))
		{
			//check for action parameter
			button = (request.getParameter("act")!=null)?request.getParameter("act"):"";
		}
		String strSQL = "";
		//first load all available AccessLimit
		AccessLimit[] al = AccessLimit.findAll(c,"id");
		// Both lists are loaded before dispatch on every request, so any JSP below can fill its
		// select boxes; the list pages reload them after a change so the new rows appear.
		request.setAttribute("accesslimit_list", al);
		
		//load all publisher
		Publisher[] publisher_list = Publisher.findAll(c, "id");
		request.setAttribute("publisher_list",  publisher_list);
		
		
		 if (button.equals("submit_item"))
		 {
			//  show text input box to accept handle or itemid
			JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-item-select.jsp");
		 }
		 else if (button.equals("submit_item_select"))
		 {	
			// process item seleted
			Item item = null;
			
			// Looking up by id?
			int item_id = UIUtil.getIntParameter(request, "item_id");
			String handle = request.getParameter("handle");
			
			// An item id above zero takes precedence; the handle is used only when no positive id
			// was sent, and it must resolve to an item rather than another object type.
			if (item_id > 0)
			{
				item = Item.find(c, item_id);
			}
			else if (handle != null && !handle.equals(""))
			{
				DSpaceObject dso = HandleManager.resolveToObject(c, handle);
			
				if (dso != null && dso.getType() == Constants.ITEM)
				{
					item = (Item)dso;
				}
			}
			
			// A missing id and a handle that resolves to nothing or to a non-item both land here,
			// sending the user back to the selection form with the invalid.id flag set.
			if (item == null)
			{
				// No item found
				request.setAttribute("invalid.id", new Boolean(true));
				JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-item-select.jsp");
			}
			else
			{
				// Load the item, bundle and bitstream policies for the edit form
				prepItemEditForm(c, request, item);
				JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-file-edit.jsp");
			}
		}
		 else if (button.equals("submit_search"))
		{
			Item[] items = null;
			// doSearch puts items, hitCount, queryresults, query and field1 on the request for the
			// list page, so its return value is not needed here.
			doSearch(c, request, response);
			JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-item-list.jsp");
		}
		 else if (button.equals("submit_accesslimit"))
		 {
			//Show AccessLimit (ALS) list
			showAccesslimitMain(c, request, response);
		}
		 else if (button.equals("submit_publisher"))
		 {
			//Show publisher list
			showPublisherMain(c, request, response);
		}
		 else if (button.equals("submit_accesslimit_del"))
		 {
			//delete selected ACLs
			request.setAttribute("affected", processAccessLimitDelete(c, request, response) + "");
			// Each changing branch stores the row count as a string under affected, then
			// re-renders the list, which reloads the rows so the change shows.
			showAccesslimitMain(c, request, response);
		}
		 else if (button.equals("submit_accesslimit_new"))
		 {
			//open new accesslimit form
			request.setAttribute("act", "new");
			// The act attribute tells the shared edit page which mode it is in; here no record is
			// set, so the form starts empty.
			JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-accesslimit-edit.jsp");
		}
		 else if (button.equals("submit_accesslimit_add"))
		 {
			//Add accesslimit after getting post parameters
			request.setAttribute("affected", processAccessLimitAdd(c, request, response) + "");
			showAccesslimitMain(c, request, response);
		}
		 else if (button.equals("submit_accesslimit_edit"))
		 {
			//display accesslimit edit form
			int id = 0;
			try
			{
				// A missing or non-numeric id becomes 0, and that 0 is passed to find unchanged.
				id = Integer.parseInt(request.getParameter("id"));
			}
			catch(Exception e)
			{
				id = 0;
			}
			// The edit page receives whatever find returns for this id, together with act set to
			// edit so the form submits an update.
			request.setAttribute("accessLimit", AccessLimit.find(c, id));
			request.setAttribute("act", "edit");
			JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-accesslimit-edit.jsp");
		}
		 else if (button.equals("submit_accesslimit_update"))
		 {
			//Update an accesslimit after getting post parameters
			request.setAttribute("affected", processAccessLimitUpdate(c, request, response) + "");
			showAccesslimitMain(c, request, response);
		}
		 else if (button.equals("submit_publisher_del"))
		 {
			//delete selected publisher
			request.setAttribute("affected", processPublisherDelete(c, request, response) + "");
			showPublisherMain(c, request, response);
		}
		 else if (button.equals("submit_publisher_new"))
		 {
			//open new publisher form
			request.setAttribute("act", "new");
			JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-publisher-edit.jsp");
		}
		 else if (button.equals("submit_publisher_add"))
		 {
			//Add publisher after getting post parameters
			request.setAttribute("affected", processPublisherAdd(c, request, response) + "");
			showPublisherMain(c, request, response);
		}
		 else if (button.equals("submit_publisher_edit"))
		 {
			//display publisher edit form
			int id = 0;
			try
			{
				id = Integer.parseInt(request.getParameter("id"));
			}
			catch(Exception e)
			{
				id = 0;
			}
			request.setAttribute("publisher", Publisher.find(c, id));
			request.setAttribute("act", "edit");
			JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-publisher-edit.jsp");
		}
		 else if (button.equals("submit_publisher_update"))
		 {
			//update publisher
			request.setAttribute("affected", processPublisherUpdate(c, request, response) + "");
			showPublisherMain(c, request, response);
		}
		 else if (button.equals("submit_bitstream_add_policy"))
		 {
			//add bitstream policy
			processBitstreamAddPolicy(c, request, response);
			// The policy created by processBitstreamAddPolicy is shown on the generic policy edit
			// page, with newpolicy set to true.
			JSPManager.showJSP(request, response, "/ir-admin/authorize-policy-edit.jsp");
			c.complete();
		}
		 else if (button.equals("submit_edit_policy_batch"))
		 {
			//Display edit batch policy form
			String itemlist = request.getParameter("itemlist")!=null?request.getParameter("itemlist"):"";
			String query = request.getParameter("query")!=null?request.getParameter("query"):"";
			String hitCount = request.getParameter("hitCount")!=null?request.getParameter("hitCount"):"";
			String field1 = request.getParameter("field1")!=null?request.getParameter("field1"):"";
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
			//Save the batch policy edit
			processSavePolicyBatch(c, request, response);
			// After saving, the count that processSavePolicyBatch stored under affected is shown
			// on the item selection page.
			JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-item-select.jsp");
		}
		 else if (button.equals("submit_save_policy_user"))
		 {
			//Back to user his item list
			JSPManager.showJSP(request, response, "/myir");
		}
		 else
		 {	
			//Main page of policy        
			showMainPage(c, request, response);
		}
        c.complete();
	}
	void showMainPage(Context c, HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException, SQLException, AuthorizeException
	{
		JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-main.jsp");
	}
	
	void showAccesslimitMain(Context c, HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException, SQLException, AuthorizeException
	{
		AccessLimit[] al = AccessLimit.findAll(c, "id");
		request.setAttribute("accesslimit_list", al);
		JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-accesslimit.jsp");
	}
	void showPublisherMain(Context c, HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException, SQLException, AuthorizeException
	{
		Publisher[] p = Publisher.findAll(c, "id");
		request.setAttribute("publisher_list", p);
		JSPManager.showJSP(request, response, "/ir-admin/fileAuthorize-publisher.jsp");
	}
	
	/**
	 * Collects the policy lists for the item, for each of its bundles and for each bitstream in
	 * those bundles. The bundle and bitstream lists go into maps keyed by Integer id, so the edit
	 * JSP can look them up while walking the bundles array.
	 */
	void prepItemEditForm(Context c, HttpServletRequest request, Item item)
        throws SQLException
    {
        List item_policies = AuthorizeManager.getPolicies(c, item);

		// Map of Bundle policies key: bundle id, value: policy list
        Map bundle_policies = new HashMap();
        
		// Map of Bitstream policies key: bitstream id, value: policy list
        Map bitstream_policies = new HashMap();

		// Bundles of the item
        Bundle[] bundles = item.getBundles();

        for(int i=0; i < bundles.length; i++)
        {
			// Get Bundle policies
            Bundle myBundle = bundles[i];
            List myPolicies = AuthorizeManager.getPolicies(c, myBundle);
            bundle_policies.put(new Integer(myBundle.getID()), myPolicies);

			// Get the policies of the bitstreams in this bundle
            Bitstream[] bitstreams = myBundle.getBitstreams();

            for(int j=0; j < bitstreams.length; j++)
            {
                Bitstream myBitstream = bitstreams[j];
                myPolicies = AuthorizeManager.getPolicies(c, myBitstream);
                bitstream_policies.put(new Integer(myBitstream.getID()), myPolicies);
            }
        }

        // Put the lists in attributes
        request.setAttribute("item", item);
        request.setAttribute("item_policies", item_policies);
        request.setAttribute("bundles", bundles);
        request.setAttribute("bundle_policies", bundle_policies);
        request.setAttribute("bitstream_policies", bitstream_policies);
    }
	/**
	 * Deletes the ACCESSLIMIT rows whose ids are listed in itemlist and returns the row count from
	 * the database. If the list holds any character other than digits, commas and whitespace,
	 * nothing runs and 0 is returned. After trimming, only one leading and one trailing comma are
	 * removed: ",3,7," becomes "3,7", giving IN (3,7).
	 */
	private int processAccessLimitDelete(Context context, HttpServletRequest request, HttpServletResponse response)
     throws ServletException, IOException, SQLException, AuthorizeException
	{
		int affected = 0;
		String itemlist = request.getParameter("itemlist")!=null?request.getParameter("itemlist"):"";
		String[] items = itemlist.split(",");
		String strSQL = "";
		itemlist = itemlist.trim();
		itemlist = itemlist.startsWith(",")?itemlist.substring(1):itemlist;
		itemlist = itemlist.endsWith(",")?itemlist.substring(0, itemlist.length()-1):itemlist;
		// only a comma separated list of ids may go into the statement
		if (!itemlist.matches("[0-9,\\s]*")) return affected;
		strSQL = "DELETE FROM ACCESSLIMIT WHERE ID IN (" + itemlist + ")";
		affected = DatabaseManager.updateQuery(context, strSQL);
		return affected;
	}
	/**
	 * Same steps as processAccessLimitDelete, applied to the Publisher table.
	 */
	private int processPublisherDelete(Context context, HttpServletRequest request, HttpServletResponse response)
     throws ServletException, IOException, SQLException, AuthorizeException
	{
		int affected = 0;
		String itemlist = request.getParameter("itemlist")!=null?request.getParameter("itemlist"):"";
		String[] items = itemlist.split(",");
		String strSQL = "";
		itemlist = itemlist.trim();
		itemlist = itemlist.startsWith(",")?itemlist.substring(1):itemlist;
		itemlist = itemlist.endsWith(",")?itemlist.substring(0, itemlist.length()-1):itemlist;
		// only a comma separated list of ids may go into the statement
		if (!itemlist.matches("[0-9,\\s]*")) return affected;
		strSQL = "DELETE FROM Publisher WHERE ID IN (" + itemlist + ")";
		affected = DatabaseManager.updateQuery(context, strSQL);
		return affected;
	}
	/**
	 * Inserts one ACCESSLIMIT row with bound parameters. Absent fields are stored as empty
	 * strings, and the return value is the number of rows inserted.
	 */
	private int processAccessLimitAdd(Context context, HttpServletRequest request, HttpServletResponse response)
     throws ServletException, IOException, SQLException, AuthorizeException
	{
		String name = request.getParameter("name")!=null?request.getParameter("name"):"";
		String description = request.getParameter("description")!=null?request.getParameter("description"):"";
		String iprange_start = request.getParameter("iprange_start")!=null?request.getParameter("iprange_start"):"";
		String iprange_end = request.getParameter("iprange_end")!=null?request.getParameter("iprange_end"):"";
		int affected = 0;
		String strSQL = "INSERT INTO ACCESSLIMIT(NAME, DESCRIPTION, IPRANGE_START, IPRANGE_END) VALUES(?, ?, ?, ?)";
		affected = DatabaseManager.updateQuery(context, strSQL, name, description, iprange_start, iprange_end);
		return affected;
	}
	/**
	 * Builds a column-to-value map for a new PUBLISHER row and hands it to SQLGenerator. The dates
	 * and accesslimit_id enter the map only when non-empty, and ext_link only when it equals "1".
	 * The rule fields always go in, as empty strings when absent.
	 */
	private int processPublisherAdd(Context context, HttpServletRequest request, HttpServletResponse response)
     throws ServletException, IOException, SQLException, AuthorizeException
	{
		String name = request.getParameter("name")!=null?request.getParameter("name"):"";
		String description = request.getParameter("description")!=null?request.getParameter("description"):"";
		String start_date = request.getParameter("start_date")!=null?request.getParameter("start_date"):"";
		String end_date = request.getParameter("end_date")!=null?request.getParameter("end_date"):"";
		String accesslimit_id = request.getParameter("accesslimit_id")!=null?request.getParameter("accesslimit_id"):"";
		String rule = request.getParameter("rule")!=null?request.getParameter("rule"):"";
		String rule_en = request.getParameter("rule_en")!=null?request.getParameter("rule_en"):"";
		String rule_start = request.getParameter("rule_start")!=null?request.getParameter("rule_start"):"";
		String rule_period = request.getParameter("rule_period")!=null?request.getParameter("rule_period"):"";
		String ext_link = request.getParameter("ext_link")!=null?request.getParameter("ext_link"):"";

		int affected = 0;
		String strSQL = "";
		Hashtable hash = new Hashtable();
		hash.put("name", name);
		hash.put("description", description);
		if (start_date.length() > 0) hash.put("start_date", start_date);
		if (end_date.length() > 0) hash.put("end_date", end_date);
		if (accesslimit_id.length() > 0) hash.put("accesslimit_id", accesslimit_id);
		hash.put("rule", rule);
		hash.put("rule_en", rule_en);
		hash.put("rule_start", rule_start);
		hash.put("rule_period", rule_period);
		if ("1".equals(ext_link)) 
		{
			hash.put("ext_link", ext_link);
		}
		strSQL = SQLGenerator.toInsertSQL("PUBLISHER", hash);
		affected = DatabaseManager.updateQuery(context, strSQL);
		return affected;
	}
	/**
	 * Updates one ACCESSLIMIT row by id with bound parameters; a missing, non-numeric or
	 * non-positive id skips the update and returns 0.
	 */
	private int processAccessLimitUpdate(Context context, HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException, SQLException, AuthorizeException
	{
		int id = 0;
		int affected = 0;
		String name = request.getParameter("name")!=null?request.getParameter("name"):"";
		String description = request.getParameter("description")!=null?request.getParameter("description"):"";
		String iprange_start = request.getParameter("iprange_start")!=null?request.getParameter("iprange_start"):"";
		String iprange_end = request.getParameter("iprange_end")!=null?request.getParameter("iprange_end"):"";
		try
		{
			id = Integer.parseInt(request.getParameter("id"));
		}
		catch(Exception e)
		{
			id = 0;
		}
		String strSQL = "";
		if (id > 0)
		{
			strSQL = "UPDATE ACCESSLIMIT SET NAME=?, DESCRIPTION=?, IPRANGE_START=?, IPRANGE_END=? WHERE ID=?";
			affected = DatabaseManager.updateQuery(context, strSQL, name, description, iprange_start, iprange_end, id);
		}
		return affected;
	}
	/**
	 * Uses the same map rules as processPublisherAdd, but writes an UPDATE for the row with the
	 * given id, which is bound to the placeholder in the where clause.
	 */
	private int processPublisherUpdate(Context context, HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException, SQLException, AuthorizeException
	{
		int id = 0;
		int affected = 0;
		String name = request.getParameter("name")!=null?request.getParameter("name"):"";
		String description = request.getParameter("description")!=null?request.getParameter("description"):"";
		String start_date = request.getParameter("start_date")!=null?request.getParameter("start_date"):"";
		String end_date = request.getParameter("end_date")!=null?request.getParameter("end_date"):"";
		String accesslimit_id = request.getParameter("accesslimit_id")!=null?request.getParameter("accesslimit_id"):"";
		String rule = request.getParameter("rule")!=null?request.getParameter("rule"):"";
		String rule_en = request.getParameter("rule_en")!=null?request.getParameter("rule_en"):"";
		String rule_start = request.getParameter("rule_start")!=null?request.getParameter("rule_start"):"";
		String rule_period = request.getParameter("rule_period")!=null?request.getParameter("rule_period"):"";
		String ext_link = request.getParameter("ext_link")!=null?request.getParameter("ext_link"):"";
		try
		{
			id = Integer.parseInt(request.getParameter("id"));
		}
		catch(Exception e)
		{
			id = 0;
		}
		String strSQL = "";
		if (id > 0)
		{
			Hashtable hash = new Hashtable();
			hash.put("name", name);
			hash.put("description", description);
			if (start_date.length() > 0) hash.put("start_date", start_date);
			if (end_date.length() > 0) hash.put("end_date", end_date);
			if (accesslimit_id.length() > 0) hash.put("accesslimit_id", accesslimit_id);
			hash.put("rule", rule);
			hash.put("rule_en", rule_en);
			hash.put("rule_start", rule_start);
			hash.put("rule_period", rule_period);
			if ("1".equals(ext_link)) 
			{
				hash.put("ext_link", ext_link);
			}
			strSQL = SQLGenerator.toUpdateSQL("publisher", hash, " id=?");
			affected = DatabaseManager.updateQuery(context, strSQL,id);
		}
		// AuthorizeScan.setPublisherLimit runs whether or not the update ran, with id 0 when the
		// id was missing or could not be parsed.
		AuthorizeScan.setPublisherLimit(context, id);
		// Any non-empty ext_link is passed on here, although only the value "1" was written into
		// the publisher row above.
		if (ext_link.length() > 0) 
		{
			AuthorizeScan.setPublisherExtLink(context, id, ext_link);
		}
		return affected;
	}
	/**
	 * Uses a page size of 100 results for the item list page.
	 */
	private QueryResults doSearch(Context context, HttpServletRequest request, HttpServletResponse response)
	{
		return doSearch(context, request, response, 100);
	}

	/**
	 * Runs a full-text query for the first page only and turns item hits into Item objects for the
	 * list page; hits of any other type are skipped. On any exception the error is logged, the
	 * attributes are still set, and the returned qResults may be null.
	 */
	private QueryResults doSearch(Context context, HttpServletRequest request, HttpServletResponse response, int defaultItemsPerPage)
	{
		String field1 = (request.getParameter("field1")!=null)?request.getParameter("field1"):"";
		String query = request.getParameter("query");
		query = query==null?"":query;
		Map eperson_last_query = new HashMap();	
		List matchingItems = new ArrayList();
		// When a field is chosen, the query is scoped to it: field1 "title" with query "water"
		// gives "(title:water)".
		String query1 = field1.length() > 0?("("+ field1 + ":" + query +")"):query;		
		boolean isFullTextOnly = false;
		List itemSummaryTexts = new ArrayList();
		List itemHandles = new ArrayList();
		Item[] resultsItems = null;
		QueryResults qResults = null;
		QueryArgs qArgs = new QueryArgs();
		String logInfo = "";
		qArgs.setQuery(query1);
		qArgs.setStart(0);
		qArgs.setPageSize(defaultItemsPerPage);
		int hitCount = 0;
		int numItems = 0;
		try
		{
			qResults = DSQuery.doQuery(context, qArgs, false);
			// numItems is the hit count capped at the page size and sizes the result array, while
			// hitCount is then reset to the full total. For example, 250 hits with a page of 100
			// give numItems 100 and hitCount 250.
			hitCount = qResults.getHitCount()<defaultItemsPerPage?qResults.getHitCount():defaultItemsPerPage; 
			numItems = hitCount;
			hitCount = qResults.getHitCount(); 
			for (int i = 0; i < qResults.getHitHandles().size(); i++)
			{
				String myHandle = (String)qResults.getHitHandles().get(i);
				Integer myType = (Integer)qResults.getHitTypes().get(i);
				// Summary texts are optional; when the results carry none, an empty string is
				// stored so the handle and summary lists stay aligned by index.
				String myItemSummaryText = (String)(qResults.getSummaryTexts()!=null?qResults.getSummaryTexts().get(i):"");
						
				// is this an item or a file?
				switch(myType.intValue())
				{
				   case Constants.ITEM:

					// Store information about the item found
					itemHandles.add(myHandle);
					itemSummaryTexts.add(myItemSummaryText);
					break;
				default:
				}
			}

			// Convert list into an array of DSpaceObjects for
			// jsp page context
			// Note: [] initializations means that [x] ends up with null
			resultsItems = new Item[numItems];

			// j is the next compacted slot. An unresolvable handle lowers j before the loop's j++,
			// so later items are moved down over the gap. With handles a, b and c where b does not
			// resolve, a stays at 0, c is copied to 1, and hitCount drops by one.
			int j = 0;
			for(int i = 0; i < itemHandles.size(); i++)
			{
					String myhandle = itemHandles.get(i)!=null?(String)itemHandles.get(i) : "";
					if (myhandle.length() > 0)
					{
						Object o = HandleManager.resolveToObject(context, myhandle);
						if (o == null)
						{
							log.warn("INVALID HANDLE:" + myhandle + " " + hitCount);
							--hitCount;
							--j;
						}
						else 
						{
							resultsItems[i] = (Item)o;
							if (j < i)
							{
								resultsItems[j] = resultsItems[i];
							}

							if(resultsItems[i] != null)
							{
								resultsItems[i].setSummaryText(itemSummaryTexts.get(i)!=null?itemSummaryTexts.get(i).toString():"");
							}
							else 
							{
								--hitCount;
								--j;
							}
						}
					}
					j++;
			}

			// Clean up array entries that are now null
			for(int i = j ; i < resultsItems.length; i++)
			{
				resultsItems[i] = null;
			}
		}
		catch(Exception e)
		{
			log.warn("doSearch:" + e.toString());
		} 
		request.setAttribute("items", resultsItems);
		request.setAttribute("hitCount", new Integer(hitCount));
		request.setAttribute("queryresults", qResults);
		request.setAttribute("query", query);
		request.setAttribute("field1", field1);
		return qResults;		
	}
	/*
	 * method1 = OVERWRITE (0) :replace existing bitstream policies, 
	 *         = APPEND (1)    :append to existing
	 */
	public void processSavePolicyBatch(Context c, HttpServletRequest request, HttpServletResponse response)
	throws SQLException
	{
		// Adds one resourcepolicy row per bitstream of the listed items, using the chosen group,
		// action, optional dates, publisher and access limit. An item list with characters other
		// than digits, commas and whitespace returns silently. Any exception, including a bad
		// number, is rethrown as SQLException with the cause attached.
		String strSQL = "";
		String start_date = request.getParameter("start_date")!=null?request.getParameter("start_date"):"";
		String end_date = request.getParameter("end_date")!=null?request.getParameter("end_date"):"";
		String publisher_id = request.getParameter("publisher_id")!=null?request.getParameter("publisher_id"):"";
		String accesslimit_id = request.getParameter("accesslimit_id")!=null?request.getParameter("accesslimit_id"):"";
		
		int group_id = UIUtil.getIntParameter(request, "group_id");
		int action_id = UIUtil.getIntParameter(request, "action_id");
		int method = 0;
		try
		{
			// A missing or non-numeric method1 gives OVERWRITE; any number other than 0 skips the
			// delete below and so only adds.
			method = request.getParameter("method1")!=null?Integer.parseInt(request.getParameter("method1")):OVERWRITE;
		}
		catch(Exception e)
		{
			method = OVERWRITE;
		}
		
		String itemlist = request.getParameter("itemlist")!=null?request.getParameter("itemlist"):"";
		String query = request.getParameter("query")!=null?request.getParameter("query"):"";
		String hitCount = request.getParameter("hitCount")!=null?request.getParameter("hitCount"):"";
		String handleList = "";
		
		try
		{
			// An itemlist starting with "0," asks for all search hits. The search is rerun with a
			// page size equal to the submitted hitCount, and each resolvable item id is appended.
			// For example, "0," with hits 12 and 15 becomes "0,12,15," and then "0,12,15"; the
			// leading 0 stays in the IN list.
			if (itemlist.startsWith("0,"))
			{
				// An empty or non-numeric hitCount throws here, and the exception surfaces as an
				// SQLException from the catch below.
				QueryResults qResults = doSearch(c, request, response, Integer.parseInt(hitCount));
				for (int i = 0; i < qResults.getHitHandles().size(); i++)
				{
					String myHandle = (String)qResults.getHitHandles().get(i);
					Item item = Item.findByHandle(c, myHandle);
					if (item != null)
					{
						itemlist += item.getID() + ",";
					}
				}
			}
			
			itemlist = itemlist.endsWith(",")?itemlist.substring(0,itemlist.length()-1):itemlist;		
			itemlist = itemlist.startsWith(",")?itemlist.substring(1):itemlist;
			// only a comma separated list of ids may go into the statement
			if (!itemlist.matches("[0-9,\\s]*")) return;
			
			// Selects the bitstream ids of the listed items that are not withdrawn, joining
			// through item2bundle and bundle2bitstream and leaving out bundles named TEXT.
			strSQL = " select bitstream_id from item right join item2bundle on item.item_id=item2bundle.item_id  right join bundle on item2bundle.bundle_id=bundle.bundle_id  right join bundle2bitstream on item2bundle.bundle_id=bundle2bitstream.bundle_id  where item.withdrawn='0' and item.item_id in (" + itemlist+ ") and bundle.name<>'TEXT'";
			TableRowIterator tri = DatabaseManager.query(c, strSQL);
			int affected = 0;
			while(tri.hasNext())
			{
				TableRow row = tri.next();
				int bitstream_id = row.getIntColumn("bitstream_id");
				if (method==OVERWRITE)
				{
					// delete the existing bitstream policies, except those with source '1'
					strSQL = "DELETE FROM resourcepolicy where resource_type_id=0 and (source<>'1' or source is null) and resource_id="+ bitstream_id;
					DatabaseManager.updateQuery(c, strSQL);
				}
				// Each bitstream gets a new policy row with resource type 0, the same type the
				// delete above removes. Blank dates, publisher and access limit are left out of
				// the map.
				Hashtable hashUpdate = new Hashtable();
				hashUpdate.put("action_id", action_id + "");
				hashUpdate.put("resource_id", bitstream_id + "");
				hashUpdate.put("resource_type_id", "0");
				hashUpdate.put("epersongroup_id", group_id + "");
				
				if (start_date.length() > 0) hashUpdate.put("start_date", start_date);
				if (end_date.length() > 0) hashUpdate.put("end_date", end_date);
				if (publisher_id.length() > 0) hashUpdate.put("publisher_id", publisher_id);
				if (accesslimit_id.length() > 0) hashUpdate.put("accesslimit_id", accesslimit_id);
				strSQL = SQLGenerator.toInsertSQL("resourcepolicy", hashUpdate);
				// affected counts only the inserted rows; rows removed by the overwrite deletes
				// are not included.
				affected += DatabaseManager.updateQuery(c, strSQL);
				
			}
			if (tri !=null) tri.close();

			// After all policies are written, the publisher's date limit is applied when
			// publisher_id is non-empty; the id must parse as an integer.
			if (publisher_id.length() > 0) 
			{
				AuthorizeScan.setPublisherDateLimit(c, Integer.parseInt(publisher_id));
			}
			
			request.setAttribute("affected", affected + "");
		}
		catch(Exception e)
		{
			throw new SQLException(e.toString(), e);
		}
	}
	/**
	 * Creates and saves one policy on the bitstream named by bitstream_id, with the requested
	 * action and optional dates, then sets the attributes the policy edit page needs. Dates must
	 * be in the yyyy-mm-dd form that java.sql.Date.valueOf accepts; otherwise
	 * IllegalArgumentException is thrown and rethrown as SQLException, like any other exception
	 * here.
	 */
	private void processBitstreamAddPolicy(Context c,
            HttpServletRequest request, HttpServletResponse response)
     throws SQLException
     {
		try
		{
	        Item item = Item.find(c, UIUtil.getIntParameter(request, "item_id"));
			Bitstream bitstream = Bitstream.find(c, UIUtil.getIntParameter(request, "bitstream_id"));
			int action_id = UIUtil.getIntParameter(request, "action_id");
			String start_date = request.getParameter("start_date")!=null?request.getParameter("start_date"):"";
			String end_date = request.getParameter("end_date")!=null?request.getParameter("end_date"):"";
	        ResourcePolicy policy = ResourcePolicy.create(c);
			// Set start date (if specified)
			if (start_date.length() > 0)
			{
				policy.setStartDate(java.sql.Date.valueOf(start_date));
			}
			else
			{
				// A blank date is set to null explicitly, so the policy carries no start date.
				policy.setStartDate(null);
			}
		    
		    // Set end date (if specified)
			if (end_date.length() > 0)
			{
				policy.setEndDate(java.sql.Date.valueOf(end_date));
			}
			else
			{
				policy.setEndDate(null);
			}
		    
		    // Set user action
			policy.setAction(action_id);
			
			// Set the object of the policy
			policy.setResourceType(Constants.BITSTREAM);
			policy.setResource(bitstream);
			
			// Update the policy
			policy.update();
			
						
			Group[] groups = Group.findAll(c, Group.NAME);
	        EPerson[] epeople = EPerson.findAll(c, EPerson.EMAIL);
	        // The item is read only here, for the page title and for the id attribute that leads
	        // back to the item.
	        request.setAttribute("edit_title", "(Item,Bitstream) = (" + item.getID() + "," + bitstream.getID() + ")");
	        request.setAttribute("policy", policy);
	        request.setAttribute("groups", groups);
	        request.setAttribute("epeople", epeople);
	        request.setAttribute("id_name", "item_id");
	        request.setAttribute("id", "" + item.getID()); 
	        request.setAttribute("newpolicy", "true"); 
		}
		catch(Exception e)
		{
			throw new SQLException(e.toString(), e);
		}
    }
}
