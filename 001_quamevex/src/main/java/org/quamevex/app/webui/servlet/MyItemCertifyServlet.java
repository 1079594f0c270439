/*
 * Handles a user's certified-item requests by reading the integer "act" parameter and switching on
 * it, with GET treated exactly like POST. The main page, add, remove-from-mine and
 * permanent-removal actions are handed to a MyItemServlet instance created per request. Removal
 * from the candidate list is done here: each numeric id in "itemlist" gets a fresh EPERSON2ITEM
 * row for the current user with withdraw='1'. The count of inserted rows is then shown on the main
 * page or on result.jsp.
 */
package org.quamevex.app.webui.servlet;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.app.webui.util.UIUtil;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;
import org.quamevex.storage.rdbms.DatabaseManager;

public class MyItemCertifyServlet extends DSpaceServlet
{
    /** log4j logger */
    private static Logger log = Logger.getLogger(MyItemCertifyServlet.class);

    //次级标签
    public static final int MAIN_PAGE = 0;
    /**
     * Values of the act parameter, one per switch branch in doDSPost; DO_SEARCH has no case of its
     * own, so it lands in the default branch.
     */
    public static final int ADD_INTO_MINE = 1;
    public static final int REMOVE_FROM_MINE = 2;
    public static final int REMOVE_FROM_CANDIDATE = 3;
    public static final int REMOVE_PERMANENTLY = 4;
    public static final int UPDATE_COLLECTION = 5;
    public static final int DO_SEARCH=6;

    private static EPerson user = null;
    private static boolean useCache = true;//开启缓存？

    @Override
    protected void doDSGet(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        // Sharing the POST path lets act and itemlist arrive in the query string as well.
        doDSPost(context, request, response);
    }

    @Override
    protected void doDSPost(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        int act = UIUtil.getIntParameter(request, "act");
        int affected;

        MyItemServlet myItemServlet = new MyItemServlet();

        switch (act)
        {
        case MAIN_PAGE:
            myItemServlet.processMainPage(context, request, response,"",false);
            break;

        case ADD_INTO_MINE:
            myItemServlet.processAddIntoMine(context, request, response);
            break;

        case REMOVE_FROM_MINE:
            myItemServlet.processRemoveFromMine(context, request, response);
            break;

        case REMOVE_FROM_CANDIDATE:
        	affected = processRemoveFromCandidate(context, request, response);
        	// The affected count becomes the message string passed to the four-argument
        	// processMainPage overload.
        	myItemServlet.processMainPage(context, request, response, affected + "");
            break;

        case REMOVE_PERMANENTLY:
            myItemServlet.processRemovePermanently(context, request, response);
            break;

        // Matched on purpose so it does not reach the default branch; nothing is written to the
        // response here.
        case UPDATE_COLLECTION:
            break;

        default:
        	// any other action (including DO_SEARCH) removes the items from the candidates without authorization checks and shows the result
        	context.setIgnoreAuthorization(true);
        	affected = processRemoveFromCandidate(context, request, response);
        	// Switched back off right after the removal so later work on this context runs with
        	// authorization as usual.
        	context.setIgnoreAuthorization(false);
        	request.setAttribute("messagekey", "jsp.certify.affected");
        	request.setAttribute("titlekey", "jsp.certify.myItem.title");
        	request.setAttribute("affected", affected+"");
        	JSPManager.showJSP(request, response,
        			"/certified/result.jsp");
            break;
        }
    }

    /**
     * Replaces the user's withdraw='1' rows for the listed items with new ones and returns how
     * many rows the inserts reported.
     */
    private int processRemoveFromCandidate(
    		Context context, HttpServletRequest request,
    		HttpServletResponse response)
    				throws ServletException, IOException, SQLException,
    				AuthorizeException
    				{
    	int affected = 0;
    	EPerson currentUser = context.getCurrentUser();
    	String itemlist = request.getParameter("itemlist")!=null?request.getParameter("itemlist"):"";
    	// Split on the raw, untrimmed parameter, so pieces keep their spaces and are trimmed only
    	// when parsed; an empty parameter yields a single empty piece.
    	String[] items = itemlist.split(",");
    	String strSQL = "";
    	itemlist = itemlist.trim();
    	if(itemlist.endsWith(","))
    			itemlist = itemlist.substring(0,itemlist.length()-1);

    	// only numeric ids go into the IN clause
    	StringBuilder idList = new StringBuilder();
    	// Keeps only pieces that parse as integers, e.g. "12, 7,abc" gives "12,7" for the IN
    	// clause.
    	for(String item : items){
    		try{
    			int id = Integer.parseInt(item.trim());
    			if(idList.length()>0)
    				idList.append(",");
    			idList.append(id);
    		}catch(NumberFormatException nfe){
    		}
    	}
    	itemlist = idList.toString();
    				 
    	strSQL = "DELETE FROM EPERSON2ITEM WHERE eperson_id=? and item_id in ("+itemlist+") and withdraw='1' ";
    	// Skipped when no id survived, since the IN list would be empty.
    	if(itemlist.length()>0)
    		DatabaseManager.updateQuery(context,strSQL,currentUser.getID());
    	// Each numeric piece is inserted separately, so a duplicate such as "5,5" inserts two rows
    	// and adds 2 to affected.
    	for(int i=0;i<items.length;i++){
    		if(items[i]!=null&&items[i].length()>0){
    			int itemid = 0;
    			try{
    				itemid = Integer.parseInt(items[i].trim());
    				
    				strSQL = "INSERT INTO EPERSON2ITEM (eperson_id, item_id, withdraw, mark_date) VALUES(?,?,'1', ";
    				// Picks the current-time function by database: now() when db.name is "mysql",
    				// getDate() otherwise.
    				if("mysql".equals(ConfigurationManager.getProperty("db.name")))
    					strSQL+="now())";
    				else
    					strSQL+="getDate())";
    				affected += DatabaseManager.updateQuery(context,strSQL,currentUser.getID(),itemid);
    			}catch(NumberFormatException sw){
    				
    			}
    		}
    	}
    	
    	// Only insert counts are summed; rows removed by the earlier DELETE are not counted.
    	return affected;
    }

    private void processRemovePermanently(Context context,
            HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, SQLException,
            AuthorizeException
    {
        // Delegates to this class's own processMainPage with an empty message.
        processMainPage(context, request, response, "");
    }

    protected void processMainPage(Context context,
            HttpServletRequest request, HttpServletResponse response,
            String message) throws ServletException, IOException, SQLException,
            AuthorizeException
    {
    }
}
