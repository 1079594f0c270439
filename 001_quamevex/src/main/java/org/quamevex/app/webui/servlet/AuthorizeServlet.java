/*
 * Lets an item's submitter or a system administrator list, edit, save and delete the access
 * policies on the item's files. A GET request flags collection administrators and then runs the
 * POST path. The POST path loads every access limit and publisher, puts the item named by item_id
 * into the "item" request attribute, and may set an "isAdminEdit" flag. It then picks an action
 * from a numeric submit button or from the "act" parameter. The list, save and delete handlers
 * read "item" and "isAdminEdit" back from the request, so they rely on doDSPost setting them
 * first.
 */
package org.quamevex.app.webui.servlet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.app.webui.util.UIUtil;
import org.quamevex.authorize.AccessLimit;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.authorize.AuthorizeManager;
import org.quamevex.authorize.Publisher;
import org.quamevex.authorize.ResourcePolicy;
import org.quamevex.content.Bitstream;
import org.quamevex.content.Bundle;
import org.quamevex.content.Collection;
import org.quamevex.content.Item;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.SQLGenerator;
import org.quamevex.storage.rdbms.TableRow;
import org.quamevex.storage.rdbms.TableRowIterator;

public class AuthorizeServlet extends DSpaceServlet
{
    /**
     * Values of the method1 parameter in processSavePolicy: UPDATE with a policy id changes one
     * existing row, OVERWRITE deletes a file's earlier source '1' policies before inserting, and
     * any other value, APPEND included, inserts without deleting.
     */
    public static int OVERWRITE=0;
    public static int APPEND=1;
    public static int UPDATE=3;

	/** log4j category */
    private static Logger log = Logger.getLogger(AuthorizeServlet.class);

    /**
     * Action numbers taken from the submit button or the act parameter; any other number, or text
     * that fails to parse and so leaves step at 0, shows the main page.
     */
    public static final int MAIN_PAGE = 0;
    public static final int EDIT_BITSTREAM_POLICY = 5;
    public static final int SAVE_POLICY = 6;
    public static final int VIEW_POLICY = 7;
    public static final int DELETE_POLICY = 8;

    protected void doDSGet(Context context,
            HttpServletRequest request,
            HttpServletResponse response)
    throws ServletException, IOException, SQLException, AuthorizeException
    {
        // collection_admin is set only when the current user administers at least one collection;
        // doDSPost repeats the check, so a direct POST gets the same flag.
        if (Collection.findAuthorized(context, null, Constants.ADMIN,request).length > 0){
        	request.setAttribute("collection_admin", new Boolean(true));
        }
        doDSPost(context, request, response);
    }

    protected void doDSPost(Context context,
            HttpServletRequest request,
            HttpServletResponse response)
    throws ServletException, IOException, SQLException,
    AuthorizeException
    {
        AccessLimit[] accesslimit_list = AccessLimit.findAll(context, "id");
        Publisher[] publisher_list = Publisher.findAll(context, "id");
            
        request.setAttribute("accesslimit_list", accesslimit_list);
        request.setAttribute("publisher_list", publisher_list);  
		
	        // The item is null when item_id names no item; prepPolicyList and isItemPolicy check
	        // for that before using it.
	        Item item = Item.find(context, UIUtil.getIntParameter(request, "item_id"));	
	        request.setAttribute("item", item);
	        	
	        	if (Collection.findAuthorized(context, null, Constants.ADMIN,request).length > 0){
	        		request.setAttribute("collection_admin", new Boolean(true));
	        	}
	        	
	        	// isAdminEdit is set when the current user is the very object returned as the
	        	// item's submitter, or is a system administrator; processSavePolicy writes nothing
	        	// without it.
	        	if(item!=null && (item.getSubmitter()==context.getCurrentUser() || AuthorizeManager.isAdmin(context))){
	        		request.setAttribute("isAdminEdit", new Boolean(true));
			    }
  
			String button = UIUtil.getSubmitButton(request, "submit");
			// A plain "submit" button, or no button, falls back to the act parameter, so act=6
			// selects SAVE_POLICY; a missing act becomes "", fails to parse, and leaves step at 0.
			if ("submit".equals(button) || "".equals(button))
	        {
	            button = (request.getParameter("act") != null)?request.getParameter("act"):"";
	        }
			int step=0;
	        try {
	            step = Integer.parseInt(button);
	        } catch (Exception e) {
	            // presumably a number format problem
	        }
	
	        switch(step)
	        {
	          case MAIN_PAGE:
	              showMainPage(context, request, response);
	              break;
	
	          case EDIT_BITSTREAM_POLICY:
	                  prepPolicyEditForm(context, request, response);
	              break;
	           
	          case SAVE_POLICY:
	                  processSavePolicy(context, request, response);
	              break;
	              
	          case VIEW_POLICY:
	              prepPolicyList(context, request, response);
	              break;
	              
	          case DELETE_POLICY:
                  processDeletePolicy(context, request, response);
              break;
	
	          default:
	              showMainPage(context, request, response);
	        }        
    }

    // 编辑文件权限表单
    private void prepPolicyEditForm(Context context,
            HttpServletRequest request,
            HttpServletResponse response)
			throws ServletException, IOException, SQLException,
				            AuthorizeException {
    	try {
    		// For a known bitstream, loads policy_id, or creates and stores a new policy on that
    		// bitstream when the id names no policy, then shows the edit form; an unknown
    		// bitstream shows the policy list instead, and any exception is caught and dropped.
    		Bitstream bitstream = Bitstream.find(context, UIUtil.getIntParameter(request, "bitstream_id"));
    		if (bitstream != null) {
    			ResourcePolicy policy = ResourcePolicy.find(context, UIUtil.getIntParameter(request,"policy_id"));
    			if (policy == null) {
    				policy = ResourcePolicy.create(context);
    				policy.setResource(bitstream);
    				policy.update();
    			}
    			if (policy != null) {
    				request.setAttribute("policy", policy);
    			}
    			JSPManager.showJSP(request, response, "/mydspace/fileAuthorize-policy-edit.jsp");
    		}
    		else {
    			showMainPage(context, request, response);
    		}
    	}
    	catch(Exception e) {
    	}
    }
    
    /**
	 * Show the policies of the current item, its bundles and bitstreams
	 */
	private void prepPolicyList(Context context,
	            HttpServletRequest request,
	           HttpServletResponse response)
	           throws ServletException, IOException, SQLException,
	            AuthorizeException
	{
		try  {
			// The item comes from the attribute set in doDSPost, not from item_id again; without
			// it nothing is rendered.
			Item item = (Item) request.getAttribute("item");
			if (item != null) {
				processShowPolicyList(context, request, item);
				if(context.getCurrentUser()==item.getSubmitter()){
				    request.setAttribute("isAdminEdit",new Boolean(true));
				}
				request.setAttribute("item",item);
				JSPManager.showJSP(request, response, "/mydspace/fileAuthorize-policy-list.jsp");
			}
		}
		catch  (Exception e) {
			}
		}
    
    public void processSavePolicy(Context c,HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException, SQLException,
             AuthorizeException{
        // Get other params
    	String strSQL="";
        // Absent parameters become empty strings, so the length checks below treat missing and
        // blank values alike.
        String start_date = (request.getParameter("start_date")!=null) ? request.getParameter("start_date") : "";
        String end_date = (request.getParameter("end_date")!=null) ? request.getParameter("end_date") : "";
        String accesslimit_id = (request.getParameter("accesslimit_id")!=null) ? request.getParameter("accesslimit_id") : "";
        int action_id=UIUtil.getIntParameter(request, "action_id");

        boolean doSave=true;
        int method1=0;
        try{
        	// method1 falls back to OVERWRITE when it is absent, and to 0, which is also
        	// OVERWRITE, when it is not a number.
        	method1=(request.getParameter("method1")!=null) ? Integer.parseInt(request.getParameter("method1")) : OVERWRITE;
        }catch(Exception e){
        	method1=0;
        }
        
        
        // Nothing is saved unless a start date, an end date or an access limit is given, and
        // unless an item list or a policy id is given.
        if(start_date.length()==0 && end_date.length()==0 && accesslimit_id.length()==0){
        	doSave=false;
        }
		String item_id=(request.getParameter("item_id")!=null) ? request.getParameter("item_id") : "";
		String policy_id=(request.getParameter("policy_id")!=null) ? request.getParameter("policy_id") : "";
		String handleList="";
		   if(item_id.length()<=0 && policy_id.length()<=0 ){
			   doSave=false;
		   }
		
		
		// Authorization checks are switched off for the direct SQL writes and switched back on at
		// the end of this block.
		if(doSave && request.getAttribute("isAdminEdit")!=null){
	        c.setIgnoreAuthorization(true);
			Hashtable hashUpdate=new Hashtable();
				// resource_type_id 0 is the type that isItemPolicy joins to bitstream ids, and
				// source "1" marks the rows that an OVERWRITE later deletes.
				hashUpdate.put("resource_type_id","0");
				hashUpdate.put("source","1");
				hashUpdate.put("action_id",action_id+"");
				hashUpdate.put("epersongroup_id","0");
				// these values go into the SQL text, so only dates and numbers are accepted
				if(start_date.length()>0)
					hashUpdate.put("start_date",java.sql.Date.valueOf(start_date.trim()).toString());
				// java.sql.Date.valueOf accepts only the yyyy-[m]m-[d]d form and throws
				// IllegalArgumentException otherwise; this happens outside any try, so the
				// exception leaves the method.
				if(end_date.length()>0)
					hashUpdate.put("end_date",java.sql.Date.valueOf(end_date.trim()).toString());
				if(accesslimit_id.length()>0)
					hashUpdate.put("accesslimit_id",String.valueOf(Integer.parseInt(accesslimit_id.trim())));
				
				int affected=0;
				// UPDATE changes only the row with this policy id, and only when isItemPolicy
				// finds that policy on a file of the current item; the commit runs even when no
				// row changed.
				if(method1==UPDATE && policy_id.length()>0){					//只能编辑一份文件
					strSQL=SQLGenerator.toUpdateSQL("resourcepolicy", hashUpdate, " policy_id=" + Integer.parseInt(policy_id));
					
					if(isItemPolicy(c, Integer.parseInt(policy_id), (Item) request.getAttribute("item")))
						affected+=DatabaseManager.updateQuery(c,strSQL);
					c.commit();
				}
				else{											//处理一份或多份文件
					// item_id may hold several comma-separated ids, such as "12, 15", which the
					// pattern accepts; the query then returns the files in the ORIGINAL bundles of
					// those items that are not withdrawn.
					try{
					  // item_id goes into the SQL text, so only a list of numbers is accepted
					  if (!item_id.matches("\\s*\\d+(\\s*,\\s*\\d+)*\\s*")) {
					      throw new SQLException("Invalid item_id: " + item_id);
					  }
					  strSQL=" select bitstream_id from item right join item2bundle on item.item_id=item2bundle.item_id " +
					   		" right join bundle on item2bundle.bundle_id=bundle.bundle_id " +
					   		" right join bundle2bitstream on item2bundle.bundle_id=bundle2bitstream.bundle_id " +
					   		" where item.withdrawn='0' and item.item_id in (" + item_id + ") and bundle.name='ORIGINAL'" ;
					  
					  TableRowIterator tri = DatabaseManager.query(c,strSQL);
					  while (tri.hasNext()) {
					  	   TableRow row = tri.next();
					       int bitstream_id = row.getIntColumn("bitstream_id");
					    // The same column map is reused for every file, and only resource_id is
					    // replaced each time.
					    hashUpdate.put("resource_id", bitstream_id + "");
					     // With OVERWRITE, the file's earlier source '1' file policies are deleted
					     // before the new row is inserted.
					     if(method1==OVERWRITE){
						      	strSQL= "DELETE FROM resourcepolicy where resource_type_id=0 and (source='1')"+ 
						      			" and resource_id=" + bitstream_id;
						      DatabaseManager.updateQuery(c, strSQL);
					      }
					      
					      strSQL=SQLGenerator.toInsertSQL("resourcepolicy", hashUpdate);
					     
					      if(request.getAttribute("isAdminEdit")!=null){
					    	  affected+=DatabaseManager.updateQuery(c,strSQL);
					    	  // Each insert is committed at once, so rows saved before a later
					    	  // failure stay saved.
					    	  c.commit();
					      }
					  }
					  if (tri != null) {
							tri.close();
				}
				}
				catch(Exception e){
					// A failure in the loop is printed rather than rethrown, and affected keeps
					// the count of rows inserted before it.
					System.out.println(e.toString());
				}
	
				}
				
				request.setAttribute("affected",affected+"");
				
			    c.setIgnoreAuthorization(false);
		}
        	
			String redirect = (request.getParameter("redirect")!=null) ? request.getParameter("redirect") : "";
			// only a local path: no other site
			if(redirect.startsWith("/") && !redirect.startsWith("//") && !redirect.startsWith("/\\")){
				response.sendRedirect(redirect);
			}
			else{
				showMainPage(c, request, response);
			}
    }
    
    /**
     * The main page is the policy list of the current item.
     */
    void showMainPage(Context context,
            HttpServletRequest request,
            HttpServletResponse response)
        throws ServletException, IOException, SQLException,
        AuthorizeException
    {
    	prepPolicyList(context, request, response);
    }
        
    /**
     * Put the policies of the item, its bundles and bitstreams into the request
     */
    void processShowPolicyList(Context c,
            HttpServletRequest request,
            Item item)
                throws SQLException
    {
        // Get all the perms
        List item_policies = AuthorizeManager.getPolicies(c, item);
        
        // The policy lists are keyed by the Integer id of each bundle and each file, so the page
        // can look up the list for any id.
        Map bundle_policies = new HashMap(); 
        Map bitstream_policies = new HashMap();
        
        // Get the Bundles
        Bundle[] bundles = item.getBundles();
        for (int i = 0; i < bundles.length; i++) {
            Bundle myBundle = bundles[i];
            List myPolicies = AuthorizeManager.getPolicies(c, myBundle, false);
            bundle_policies.put( new Integer(myBundle.getID()), myPolicies );
            
            // Get Bitstreams from each Bundle
            Bitstream[] bitstreams = myBundle.getBitstreams();
            for (int j = 0; j < bitstreams.length; j++) {
                Bitstream myBitstream = bitstreams[j];
                myPolicies = AuthorizeManager.getPolicies(c, myBitstream, false);
                bitstream_policies.put( new Integer(myBitstream.getID()), myPolicies );
            }
        }

        request.setAttribute("item", item);
        request.setAttribute("item_policies", item_policies);
        request.setAttribute("bundles", bundles);
        request.setAttribute("bundle_policies", bundle_policies);
        request.setAttribute("bitstream_policies", bitstream_policies);
    }

    /**
	 * Delete a policy
	 */
	void processDeletePolicy(Context c, HttpServletRequest request, HttpServletResponse response)
	{
			try
			{
				// Get the resource policy
				ResourcePolicy policy = ResourcePolicy.find(c, UIUtil.getIntParameter(request, "policy_id"));
				// Deletion is refused unless the user is an administrator or the submitter and the
				// policy lies on a file of this item; a refusal shows the error page with a link
				// back, and any exception is caught and dropped.
				Item item = (Item) request.getAttribute("item");
				//是不是系统管理员或者提交者
				if(!(AuthorizeManager.isAdmin(c) || c.getCurrentUser()==item.getSubmitter())
						|| !isItemPolicy(c, UIUtil.getIntParameter(request, "policy_id"), item)){
					request.setAttribute("linkFrom", request.getContextPath() + "/myir/user-authorize");
					JSPManager.showJSP(request, response, "/error/authorize.jsp");
					return;
				}
				// Commits the deletion before the list is shown again, so the refreshed list no
				// longer contains it.
				policy.delete();
				c.commit();
				// Show the policy list again
				prepPolicyList(c, request, response);
			}catch(Exception e){
				
			}
	}

	/**
	 * @return true if the policy is on a file of the item
	 */
	private boolean isItemPolicy(Context c, int policy_id, Item item) throws SQLException
	{
		// A single joined query with bound ids; a non-null row means the file policy lies in one
		// of the item's bundles, and a null item gives false without querying.
		return item != null && DatabaseManager.querySingle(c, "SELECT r.policy_id FROM resourcepolicy r"
				+ " JOIN bundle2bitstream b ON b.bitstream_id=r.resource_id JOIN item2bundle i ON i.bundle_id=b.bundle_id"
				+ " WHERE r.resource_type_id=0 AND r.policy_id=? AND i.item_id=?", policy_id, item.getID()) != null;
	}
	
}
