/*
 * Lets a signed-in person keep three lists of archived, non-withdrawn items, all backed by rows in
 * EPERSON2ITEM: items marked as their own, items set aside (withdraw='1'), and candidates whose
 * author name matches the person's name or their name-authority entries. GET and POST first
 * resolve whose lists are shown, which is the current user, or the eperson named in "eperson_id"
 * when the caller is an admin or collection admin. POST then dispatches on the integer "act"
 * parameter to a handler that edits EPERSON2ITEM. Nearly every path ends in processMainPage, which
 * rebuilds the lists with SQL and forwards to /mydspace/myitem.jsp. One static flag, useCache, is
 * shared by all requests and decides whether list building reads items from the context cache.
 */
package org.quamevex.app.webui.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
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
import org.quamevex.authorize.AuthorizeManager;
import org.quamevex.browse.BrowseInfo;
import org.quamevex.content.Collection;
import org.quamevex.content.Item;
import org.quamevex.core.ConfigurationManager;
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

/**
 * My item servlet for DSpace. Handles the mark candidates function
 * 
 * 
 */
public class MyItemServlet extends DSpaceServlet
{
    /** log4j category */
    private static Logger log = Logger.getLogger(MyItemServlet.class);

    /**
     * Action codes compared with the "act" request parameter in doDSPost; any other value falls to
     * the default branch, which shows the main page with the set-aside list.
     */
    public static final int MAIN_PAGE = 0;

    public static final int ADD_INTO_MINE = 1;

    public static final int REMOVE_FROM_MINE = 2;

    public static final int REMOVE_FROM_CANDIDATE = 3;

    public static final int REMOVE_PERMANENTLY = 4;

    public static final int UPDATE_COLLECTION = 5;

    public static final int DO_SEARCH = 6;

    private EPerson user = null;

    private Boolean isAdmin = null;

    private Boolean isCollAdmin = null;
    
    /**
     * Static, so it is shared by every request on this servlet. processUpdateCollection clears it,
     * and after that getListByQuery loads every item with Item.find instead of the context cache,
     * so a changed collection is not shown from a stale cached object.
     */
    private static boolean useCache = true;

    /**
     * Called only for the request attributes that resolveUser sets; the person it returns is
     * dropped, and the response is not used.
     */
    protected void getEPerson(Context context, HttpServletRequest request,
            HttpServletResponse response)
    {
        resolveUser(context, request);
    }

    /**
     * Finds the person whose lists are handled. Only an admin or collection admin can switch to
     * another person through "eperson_id"; anyone else always gets the context's current user.
     */
    private EPerson resolveUser(Context context, HttpServletRequest request)
    {
        boolean admin = false;
        boolean collAdmin = false;
        // If either authorization check throws, the exception is swallowed, no flag attributes are
        // set, and the caller is treated as a plain user unless the collection-admin check had
        // already returned true.
        try
        {
            collAdmin = AuthorizeManager.isCollectionAdmin(context);
            admin = AuthorizeManager.isAdmin(context);
            request.setAttribute("isCollAdmin", Boolean.valueOf(collAdmin));
            request.setAttribute("isAdmin", Boolean.valueOf(admin));
        }
        catch (Exception e)
        {
        }

        EPerson person = context.getCurrentUser();
        if (request.getParameter("eperson_id") != null && (admin || collAdmin))
        {
            // A non-numeric eperson_id throws NumberFormatException here, outside the try, so it
            // propagates to the caller.
            int eid = Integer.parseInt(request.getParameter("eperson_id"));
            // If the lookup fails or finds no one, null is returned, and processMainPage then
            // writes nothing to the response.
            person = null;
            try
            {
                person = EPerson.find(context, eid);
                request.setAttribute("eperson", person);
            }
            catch (Exception e)
            {

            }
        }
        return person;
    }
    
    protected void doDSGet(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        getEPerson(context, request, response);
        // Collections the context may ADD to, stored for the page, which offers them as targets
        // for the UPDATE_COLLECTION action.
        request.setAttribute("authorizedCollections", Collection.findAuthorized(context, null, org.quamevex.core.Constants.ADD, request));
        // A plain GET shows the owned and candidate lists but not the set-aside list.
        processMainPage(context, request, response, "", false);
    }

    protected void doDSPost(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        getEPerson(context, request, response);

        int act = UIUtil.getIntParameter(request, "act");

        request.setAttribute("authorizedCollections", Collection.findAuthorized(context, null, org.quamevex.core.Constants.ADD, request));
        
        switch (act)
        {
        case MAIN_PAGE:
        	processMainPage(context, request, response, "",false);
            break;
        case ADD_INTO_MINE:
            processAddIntoMine(context, request, response);
            break;
        case REMOVE_FROM_MINE:
            processRemoveFromMine(context, request, response);
            break;
        case REMOVE_FROM_CANDIDATE:
            processRemoveFromCandidate(context, request, response);
            break;
        case REMOVE_PERMANENTLY:
            processRemovePermanently(context, request, response);
            break;
        case UPDATE_COLLECTION:
            int item_id = 0;
            try
            {
                // A missing or non-numeric item_id becomes 0. When Item.find returns null for the
                // id, the main page is shown with the message "0" and nothing is changed.
                item_id = Integer.parseInt((request.getParameter("item_id") != null) ?request.getParameter("item_id") : "0");
            }
            catch (Exception e)
            {
                item_id = 0;
            }

            Item item = Item.find(context, item_id);
            if (item != null)
            {
                processUpdateCollection(context, request, response, item);
            }
            else
            {
                processMainPage(context, request, response, "0",false);
            }
            break;
        case DO_SEARCH: 
        	// The search only adds result attributes to the request; the main page it falls
        	// through to also renders them.
        	doSearch(context,request,response);
        	processMainPage(context, request, response, "",false);
        	break;
           default:
            // The four-argument overload shows the set-aside list as well, unlike the MAIN_PAGE
            // branch.
            processMainPage(context, request, response, "");
        }
    }

    protected void processMainPage(Context context,
            HttpServletRequest request, HttpServletResponse response,
            String message) throws ServletException, IOException, SQLException,
            AuthorizeException
    {
    	// Defaults showTrash to true.
    	processMainPage(context, request, response,
                message,true);
    }

    /**
     * Builds the owned list, the candidate list and, when showTrash is set, the set-aside list,
     * then forwards to the JSP. When no person resolves, nothing is forwarded and the response is
     * left empty. The message is shown by the page and is usually a count of changed rows as text.
     */
    protected void processMainPage(Context context,
            HttpServletRequest request, HttpServletResponse response,
            String message, boolean showTrash) throws ServletException, IOException, SQLException,
            AuthorizeException
    {
        // Runs again here because the handlers may call this page directly, so the request
        // attributes for the admin flags and the target eperson are always present.
        EPerson user = resolveUser(context, request);

        if (user != null)
        {
            String lastName = user.getLastName() != null ? user.getLastName()
                    .trim() : "";
            String firstName = user.getFirstName() != null ? user
                    .getFirstName().trim() : "";

            // Owned items are this person's rows whose withdraw is not '1' or is null. The
            // subquery keeps only items that are archived and not withdrawn. DISTINCT collapses
            // repeated marks of one item.
            String strSQL1 = " SELECT  distinct item_id, eperson_id, change_collection FROM EPERSON2ITEM where eperson_id="
                    + user.getID() + " and (withdraw<>'1' or withdraw is null) "
                    +" and (select item_id from item where in_archive=1 and withdrawn=0 and item_id=eperson2item.item_id) is not null";

            String strSQL2 = getCandidateListSQL(context, user);
                        
            // Set-aside items have the same archive filter but withdraw='1'. processRemoveFromMine
            // and processRemoveFromCandidate create these rows.
            String strSQL3 = "SELECT  distinct item_id, eperson_id, change_collection FROM EPERSON2ITEM where eperson_id="+user.getID()+" and withdraw='1' "
                +" and (select item_id from item where in_archive=1 and withdrawn=0 and item_id=eperson2item.item_id) is not null";

            if (log.isDebugEnabled())
            {
                log.debug("MyItemServlet strSQL2:" + strSQL2);
            }

            List itemCandidate = getListByQuery(context, strSQL2);
            // The BrowseInfo objects cover each whole list in one page, starting at offset 0 and
            // spanning its size.
            BrowseInfo infoCandidate = new BrowseInfo(itemCandidate, 0,
                    itemCandidate.size(), 0);


            List itemMine = getListByQuery(context, strSQL1);
            BrowseInfo infoMine = new BrowseInfo(itemMine, 0,
                    itemMine.size(), 0);
            
            request.setAttribute("itemMine", itemMine);
            request.setAttribute("browse.info.mine", infoMine);
            request.setAttribute("itemCandidate", itemCandidate);
            request.setAttribute("browse.info.candidate", infoCandidate);
            
            if(showTrash) {
            	List itemTrash = getListByQuery(context, strSQL3);
            	request.setAttribute("itemTrash", itemTrash);
            }
            // This stays the logged-in user even when an admin is viewing someone else's lists;
            // that person is in the "eperson" attribute.
            request.setAttribute("mydspace.user", context.getCurrentUser());
            request.setAttribute("message", message);

            JSPManager.showJSP(request, response, "/mydspace/myitem.jsp");
        }

    }
    /**
     * Builds the "last first" form of a name for matching. Commas, dots and hyphens become spaces,
     * and one pass folds double spaces; the result is lower-cased and trimmed. Example: first
     * "J.", last "Smith" gives "Smith,J.", then "Smith J.", then "Smith J ", and finally "smith
     * j". With an empty last name no comma is added.
     */
    public static String lastNameFirst( String  firstName , String lastName ){
		String author = (lastName + (lastName.length() > 0 ? "," : "") 
				+ firstName )
				.replaceAll(",", " ")
				.replaceAll("\\.", " ")
				.replaceAll("-", " ")
				.replaceAll("  ", " ")
				.toLowerCase().trim();
		return author;
    }
    /**
     * Same normalization for the "first last" form. First "J.", last "Smith" gives "J. Smith",
     * then "J  Smith", then "J Smith", and finally "j smith".
     */
    public static String lastNameLast(  String  firstName , String lastName ){
		String author = (firstName + (firstName.length() > 0 ? " " : "") 
				+ lastName)
				.replaceAll(",", " ")
				.replaceAll("\\.", " ")
				.replaceAll("-", " ")
				.replaceAll("  ", " ")
				.toLowerCase().trim();
		return author;
    }
    /**
     * Builds, without running it, the SQL for this person's candidate items. It matches
     * itemsbyauthor.sort_author, after the same normalization in SQL, against both name forms and
     * against every NAME_AUTHORITY name linked to the person or equal to either form. Items that
     * already have any EPERSON2ITEM row for the person are excluded, whether owned or set aside.
     */
    public static String getCandidateListSQL(Context context, EPerson user )
    {
    	 String strSQL = "";
         String strSQL2 = "";

         String lastName = user.getLastName() != null ? user.getLastName()
                 .trim() : "";
         String firstName = user.getFirstName() != null ? user
                 .getFirstName().trim() : "";
         String author1 = lastNameFirst( firstName, lastName );
         String author2 = lastNameLast( firstName, lastName );
         // escape single quotes for use inside SQL string literals
         author1 = author1.replace("'", "''");
         author2 = author2.replace("'", "''");
         // SQL version of the Java normalization. %%%% is swapped for a column name so the column
         // is normalized the same way the Java side normalizes the user's name before the
         // comparison.
         String constraint = " lower(trim(replace(replace(replace(replace(%%%%,',',' '),'-',' '),'.',' '),'  ',' ')))";
         strSQL = " SELECT NAME FROM NAME_AUTHORITY " 
             + "WHERE EPERSON_ID=? OR (" + constraint.replaceAll("%%%%","NAME") +  "='"+  author1 + "' or " + constraint.replaceAll("%%%%","NAME") +  "='" + author2 +  "')";
         
         ArrayList authors = new ArrayList();
         TableRowIterator tri = null;
         try
         {
             // The eperson id is bound as a parameter; the name forms are embedded as quoted
             // literals after the quote doubling above.
             tri = DatabaseManager.query(context, strSQL, user.getID());

             while (tri.hasNext())
             {
                 TableRow row = tri.next();
                 String tmpAuthor = row.getStringColumn("name")!=null?row.getStringColumn("name"):"";
                 if (tmpAuthor.length() > 0)
                 {
                     // Authority names get the same normalization as the user's name, so they
                     // compare equal to the normalized sort_author values in the final query.
                     authors.add(tmpAuthor.replaceAll("-", " ").replaceAll(",", " ").replaceAll("\\.", " ")
                             .replaceAll("  ", " ").toLowerCase().trim());
                 }
             }

         }
         catch (Exception e)
         {
        	 // If the authority lookup fails, the error goes to standard output and the SQL is
        	 // still built from whatever names were collected, at minimum the two forms of the
        	 // user's own name.
        	 System.out.println("getCandidateListSQL:"+strSQL+" "+e.toString());
         }
         finally
         {
             if (tri != null)
             {
                 tri.close();
             }
         }

         // The outer parentheses opened here are closed after the optional authority clause, so
         // the exclusion below applies to every name alternative.
         strSQL2 = " SELECT * FROM itemsbyauthor where ((" + 
         	constraint.replaceAll("%%%%","sort_author")
         	+  "='"+  author1 + "' or " + 
            constraint.replaceAll("%%%%","sort_author")
            +  "='" + author2 +  "')";
         if (authors.size() > 0)
         {
             strSQL2 += " or (";
             for (int i = 0; i < authors.size(); i++)
             {
                 if (i > 0)
                 {
                     strSQL2 += " or ";
                 }

                 // Authority names are quote-doubled here because they came from the database and
                 // are inserted as literals.
                 strSQL2 += constraint.replaceAll("%%%%","sort_author") + "='" + authors.get(i).toString().replace("'", "''")
                         + "' ";
             }
             strSQL2 += ")";
         }
         strSQL2 += ")";
         strSQL2 += " and not item_id in (select item_id from EPERSON2ITEM where eperson_id="
                 + user.getID() + ")";
         
    	return strSQL2;
    }
    
    /**
     * Runs a query that returns item_id, and change_collection when present, and turns each row
     * into an Item. Rows whose item cannot be found are skipped. If the query call itself throws,
     * the list is still null and null is returned; a failure after that returns the items gathered
     * so far.
     */
    private static List getListByQuery(Context context, String query)
    {
        List list = null;
        TableRowIterator tri = null;
        try
        {
            tri = DatabaseManager.query(context, query);
            list = new ArrayList();

            while (tri.hasNext())
            {
                TableRow row = tri.next();
                if (row != null)
                {
                    Item item = null;
                    if(useCache) {
                    	// Cached lookup first, falling back to a database find when the context
                    	// has no cached Item for the id.
                    	item = (Item) context.fromCache(Item.class,row.getIntColumn("item_id"));
	                    if (item == null)
	                    {
	                        item = Item.find(context, row.getIntColumn("item_id"));
	                    }
                    }else {
                    	item = Item.find(context, row.getIntColumn("item_id"));
                    }
                    // The candidate query selects * from itemsbyauthor, so the column check keeps
                    // those rows working. A positive change_collection, recorded by
                    // processUpdateCollection, is copied onto the item.
                    if (item != null && row.hasColumn("change_collection") && row.getIntColumn("change_collection") > 0)
                    {
                        item.setChangeCollection(row
                                .getIntColumn("change_collection"));
                    }
                    if (item != null)
                    {
                        list.add(item);
                    }
                }
            }
        }
        catch (Exception e)
        {
        	System.out.println("getListByQuery:"+query+" "+e.toString());
        	return list;
        }
        finally
        {
        	if(tri != null) {
        		tri.close();	
        	}
            
        }
        return list;
    }

    /**
     * Marks the comma-separated ids in "itemlist" as the person's own. Any existing rows for those
     * ids, set-aside ones included, are deleted first, and then one fresh row is inserted per id,
     * so an item moves from the candidate or set-aside list to the owned list. Authorization
     * checks are off while the rows are written. The page shows, and the method returns, the
     * number of rows inserted.
     */
    int processAddIntoMine(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        int affected = 0;
        EPerson user = resolveUser(context, request);
        context.setIgnoreAuthorization(true);
        String itemlist = request.getParameter("itemlist") != null ? request
                .getParameter("itemlist") : "";
        // The ids to insert are split from the raw parameter. The filtered copy below only feeds
        // the DELETE, so a piece with stray characters is deleted by its digits but fails to parse
        // for the insert.
        String[] items = itemlist.split(",");
        String strSQL = "";
        itemlist = itemlist.trim();
        // keep only ids and separators, the list goes into the SQL text
        itemlist = itemlist.replaceAll("[^0-9,]", "");
        if (itemlist.endsWith(","))
        {
            itemlist = itemlist.substring(0, itemlist.length() - 1);
        }
        // Example: itemlist "12,15," becomes "12,15" and the statement ends with item_id in
        // (12,15).
        strSQL = "DELETE FROM EPERSON2ITEM WHERE eperson_id=? and item_id in (" + itemlist + ")";
        DatabaseManager.updateQuery(context, strSQL,  user.getID());
        for (int i = 0; i < items.length; i++)
        {

            if (items[i] != null && items[i].length() > 0)
            {
                int itemid = 0;
                try
                {
                    itemid = Integer.parseInt(items[i]);
                    if (itemid > 0)
                    {
                        strSQL = "INSERT INTO EPERSON2ITEM (eperson_id, item_id, mark_date) VALUES(?,?, "; 
                                // The database name picks the SQL function for the current time:
                                // now() for mysql, getDate() for any other value.
                                if ("mysql".equals(ConfigurationManager.getProperty("db.name"))) 
                                {
                                		strSQL += "now())";
                                }
                                else {
                                		strSQL += "getDate())";
                                }
                        		affected += DatabaseManager.updateQuery(context, strSQL,
                        		
                                user.getID(), itemid);
                    }//end if
                }
                catch (Exception e)
                {
                	// A bad id or a failed insert is logged with its stack trace and skipped, so
                	// the other ids are still added.
                	java.io.StringWriter sw = new java.io.StringWriter();
                	e.printStackTrace(new java.io.PrintWriter(sw));
                	String stacktrace = sw.toString();
                	log.warn(stacktrace);
                }
            }//end if != null
        }//end for
        context.setIgnoreAuthorization(false);
        processMainPage(context, request, response, affected+"",false);
        return affected;
    }

    /**
     * Moves the listed ids from the owned list to the set-aside list by setting withdraw='1' on
     * this person's rows. The update runs only when an id remains after filtering. The message is
     * the count of rows updated, and the set-aside list is shown.
     */
    protected void processRemoveFromMine(Context context,
            HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, SQLException,
            AuthorizeException
    {
        int affected = 0;
        EPerson user = resolveUser(context, request);
        String itemlist = request.getParameter("itemlist") != null ? request
                .getParameter("itemlist") : "";
        String[] items = itemlist.split(",");
        String strSQL = "";
        itemlist = itemlist.trim();
        // keep only ids and separators, the list goes into the SQL text
        itemlist = itemlist.replaceAll("[^0-9,]", "");
        context.setIgnoreAuthorization(true);

        if (itemlist.endsWith(","))
        {
            itemlist = itemlist.substring(0, itemlist.length() - 1);
        }
        strSQL = "UPDATE EPERSON2ITEM SET WITHDRAW='1' WHERE eperson_id=? and item_id in ("
                + itemlist + ")";

        if (itemlist.length() > 0)
        {
            affected = DatabaseManager
                    .updateQuery(context, strSQL, user.getID());
        }
        context.setIgnoreAuthorization(false);
        processMainPage(context, request, response, affected + "");
    }

    /**
     * Hides candidates by giving the person a set-aside row for each id. Existing set-aside rows
     * for those ids are deleted first, so an id is not set aside twice. Because any EPERSON2ITEM
     * row excludes an item from the candidate query, the item leaves the candidate list and shows
     * in the set-aside list.
     */
    protected void processRemoveFromCandidate(Context context,
            HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, SQLException,
            AuthorizeException
    {
        int affected = 0;
        EPerson user = resolveUser(context, request);
        String itemlist = request.getParameter("itemlist") != null ? request
                .getParameter("itemlist") : "";
        String[] items = itemlist.split(",");
        String strSQL = "";
        itemlist = itemlist.trim();
        // keep only ids and separators, the list goes into the SQL text
        itemlist = itemlist.replaceAll("[^0-9,]", "");
        if (itemlist.endsWith(","))
        {
            itemlist = itemlist.substring(0, itemlist.length() - 1);
        }

        context.setIgnoreAuthorization(true);        
        strSQL = "DELETE FROM EPERSON2ITEM WHERE eperson_id=? and item_id in ("
                + itemlist + ") and withdraw='1' ";

        if (itemlist.length() > 0)
        {
            DatabaseManager.updateQuery(context, strSQL, user.getID());
        }

        for (int i = 0; i < items.length; i++)
        {

            if (items[i] != null && items[i].length() > 0)
            {
                int itemid = 0;
                try
                {
                    // Only NumberFormatException is caught, so a piece that is not a number is
                    // skipped, while a failed insert throws out of the method with authorization
                    // checks still off.
                    itemid = Integer.parseInt(items[i].trim());
                    strSQL = "INSERT INTO EPERSON2ITEM (eperson_id, item_id, withdraw, mark_date) VALUES(?,?,'1'"
                     + ", "; 
                     if ("mysql".equals(ConfigurationManager.getProperty("db.name"))) 
                     {
                     		strSQL += "now())";
                     }
                     else {
                     		strSQL += "getDate())";
                     }
                    
                    affected += DatabaseManager.updateQuery(context, strSQL,
                            user.getID(), itemid);
                }
                catch (NumberFormatException e)
                {
                }
            }
        }
        context.setIgnoreAuthorization(false);
        processMainPage(context, request, response, affected + "");
    }

    /**
     * Writes nothing; it only shows the main page with the set-aside list.
     */
    protected void processRemovePermanently(Context context,
            HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, SQLException,
            AuthorizeException
    {
        processMainPage(context, request, response, "");
    }

    /**
     * Records a new collection for an item. The chosen collection id is stored in this person's
     * change_collection column, and the item is told to update its collection. A missing or
     * non-numeric "collection" becomes 0. When the collection is not found, nothing is changed,
     * but the context is still committed and the page shown with "0".
     */
    protected void processUpdateCollection(Context context,
            HttpServletRequest request, HttpServletResponse response, Item item)
            throws ServletException, IOException, SQLException,
            AuthorizeException
    {

        int newCollid = 0;
        try
        {
            newCollid = Integer.parseInt(request.getParameter("collection")
                    .trim());
        }
        catch (Exception e)
        {
            newCollid = 0;
        }
        int affected = 0;
        EPerson user = resolveUser(context, request);
        Collection coll = Collection.find(context, newCollid);
        context.setIgnoreAuthorization(true);
        if (coll != null)
        {
            // Turns off the shared cache before the page is rebuilt below, so the lists reload
            // items with their new collection instead of cached copies.
            useCache = false;
            String strSQL = "UPDATE EPERSON2ITEM SET change_collection=? WHERE item_id=? and eperson_id=?";
            affected = DatabaseManager.updateQuery(context, strSQL, newCollid,
                    item.getID(), user.getID());
            item.updateCollection((newCollid+""), true);
        }
        // Commits before the redisplay, so the queries in processMainPage see the updated rows.
        context.commit();
        context.setIgnoreAuthorization(false);
        processMainPage(context, request, response, affected + "",false);
    }

    /**
     * Runs the "query" parameter as a search for the first 100 hits, keeps only item hits,
     * resolves their handles to Items, and stores the results, the adjusted hit count and the raw
     * results on the request. It does not check the result type again after the cast, and on any
     * exception it logs a warning and still sets the attributes with whatever was gathered;
     * "items" stays null if the failure comes before the array is made.
     */
    public void doSearch(Context context, HttpServletRequest request, HttpServletResponse response) {
		String query = request.getParameter("query");
		Map settings = new HashMap();
		List facetQueries = new ArrayList();
		boolean isFullTextOnly  = false;
		List itemSummaryTexts = new ArrayList();
		List itemHandles = new ArrayList();
		List results = new ArrayList ();
		Item[] resultsItems = null;
		QueryResults qResults = null;
		QueryArgs qArgs =  new QueryArgs();
		if (query == null)
        {
            query = "";
        }
        String logInfo = "";
		int defaultItemsPerPage = 100;
		// Build the DSpace search query's arguments
        qArgs.setQuery(query);
        qArgs.setStart(0);
        qArgs.setPageSize(defaultItemsPerPage);
        int hitCount = 0;
        int numItems = 0;
        // Perform the search
        try
        {
        	qResults = DSQuery.doQuery(context, qArgs, isFullTextOnly);
            // The hit count is capped at the page size. Example: 250 hits give 100, and 40 hits
            // stay 40. The array below is sized from this count.
            hitCount = qResults.getHitCount()<defaultItemsPerPage?qResults.getHitCount():defaultItemsPerPage;
            numItems = hitCount;
            
            
            // Collect the handles and summaries of the item hits
            for (int i = 0; i < qResults.getHitHandles().size(); i++) {
            	String myHandle = (String) qResults.getHitHandles().get(i);
            	Integer myType = (Integer) qResults.getHitTypes().get(i);
                // Summaries are optional; a null summary list gives an empty string for each hit.
                String myItemSummaryText = (String)(qResults.getSummaryTexts()!=null?qResults.getSummaryTexts().get(i):"");
                switch (myType)
                {
	    	    	case Constants.ITEM:   
			            itemHandles.add(myHandle);
			            itemSummaryTexts.add(myItemSummaryText);
		        	// Only ITEM hits are collected; handles of other types are dropped along with
		        	// their summaries.
		        	default: break;
                }
                
            }
            resultsItems =  new Item[numItems];
            int j = 0;
            for(int i = 0;i < itemHandles.size();i++) {
            	String myhandle = itemHandles.get(i)!=null?(String) itemHandles.get(i):"";
            	if(myhandle.length() > 0){
            		// A handle that no longer resolves lowers hitCount and leaves its array slot
            		// null, and it is left out of the results list.
            		Object o = HandleManager.resolveToObject(context, myhandle);
            		if(o == null) {
            			log.warn("INVALID HANDLE:"+myhandle+" "+hitCount);
            			hitCount--;
            		}else {
	                	resultsItems[i] = (Item)o;
	                	results.add((Item)o);
	                        if (j < i)
	                        {
	                            resultsItems[j] = resultsItems[i];
	                        }
	                	
	                	if(resultsItems[i] != null){
	                		resultsItems[i].setSummaryText((itemSummaryTexts.get(i)!=null?itemSummaryTexts.get(i).toString():""));
	                	}else {
	                                hitCount--;
	                                j--;
	                        }
            		}
            	}
            	j++;
            }
            // Clears the array slots past the last index tracked by j.
            for (int i = j + 1; i < resultsItems.length; i++)
            {
                resultsItems[i] = null;
            }

        }
        catch (Exception e)
        {
            // Log the error
        	log.warn("doSearch:"+e.toString());
        }
        // The results list holds only resolved items, so its size can be smaller than the array
        // when handles failed to resolve.
        BrowseInfo infoResults = new BrowseInfo(results, 0,
                results.size(), 0);
        
        request.setAttribute("items", resultsItems);
        request.setAttribute("hitcount", new Integer(hitCount));
        request.setAttribute("queryresults", qResults);
        request.setAttribute("browse.info.searchItems", infoResults);
        request.setAttribute("query", query);
    }

}
