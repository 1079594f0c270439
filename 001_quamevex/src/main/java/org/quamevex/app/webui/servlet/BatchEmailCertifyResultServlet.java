/*
 * Records the current user's claims on the chosen items, confirms an email certification, and
 * shows the result page. Each id in chk_main and in chk_other replaces any earlier EPERSON2ITEM
 * row for this user and item with a new one, setting first_author to 1 for chk_main and 0 for
 * chk_other. Each claimed item that exists also adds a ClaimBean for the page. After both lists,
 * the email_certify row that matches the posted email and password is marked confirmed and tied to
 * the user. GET is handled the same way as POST.
 */
package org.quamevex.app.webui.servlet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.content.Item;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.storage.rdbms.DatabaseManager;

/**
 * GET and POST run the same path, so the claims and the confirmation are written on either method.
 */
public class BatchEmailCertifyResultServlet extends DSpaceServlet {

	/** log4j category */
	private static Logger log = Logger.getLogger(MyItemServlet.class);

	protected void doDSGet(Context context, HttpServletRequest request,
		HttpServletResponse response) throws ServletException, IOException,
		SQLException, AuthorizeException
	{
		doDSPost(context, request, response);
	}

	protected void doDSPost(Context context, HttpServletRequest req,
	                HttpServletResponse resp)
	throws ServletException, IOException, SQLException,
	AuthorizeException
	{
		String[] chkMain = req.getParameterValues("chk_main");
		String[] chkOther = req.getParameterValues("chk_other");

		// create a array to store the claim information.
		ArrayList<ClaimBean> claimBeanArray = new ArrayList<ClaimBean>();

		int affected = 0;
		int overwrittenRows = 0;


		if(chkMain!=null){
			for (int i = 0; i < chkMain.length; i++) {
				// A non-numeric id throws NumberFormatException and ends the request before the
				// remaining ids and the certification update; a logged-in user is also required.
				int itemId = Integer.parseInt(chkMain[i]);
				int epersonId = context.getCurrentUser().getID();
				
				// Remove any earlier claim of this item by the current user.
				String sql_delete = "DELETE FROM EPERSON2ITEM where eperson_id=? and item_id=?";
				Object[] parameters_delete = new Object[2];
				parameters_delete[0] = new Integer(epersonId);
				parameters_delete[1] = new Integer(itemId);
				// The old row is deleted even when the item is not found below, so the claim is
				// removed and nothing replaces it.
				overwrittenRows += DatabaseManager.updateQuery(context, sql_delete, parameters_delete);
				
				String strSQL="INSERT INTO EPERSON2ITEM (eperson_id, item_id, mark_date, public, first_author) VALUES(?,?, "; 
				// When db.name is "mysql" the date comes from now(), and otherwise from getDate();
				// the third placeholder fills the public column and is bound to 1.
				if("mysql".equals(ConfigurationManager.getProperty("db.name"))){
					strSQL = strSQL + "now(), ?, 1)";
				}else{
					strSQL = strSQL + "getDate(), ?, 1)";					
				}
				Item _tmpItem = Item.find(context, itemId);
				if(_tmpItem!=null){
					// The title is the first title value, so the item must have at least one.
					claimBeanArray.add(
						new ClaimBean(
							itemId, //item id
							_tmpItem.getDC("title",null,"*")[0].value,//item title
							_tmpItem.getHandle(),//item handle
							true, //isPublic
							true)//isFirstAuthor
						);
					affected+=DatabaseManager.updateQuery(context,strSQL, epersonId,itemId,1);
				}
			}
		}
		if(chkOther!=null){
			for (int i = 0; i < chkOther.length; i++) {
				int itemId = Integer.parseInt(chkOther[i]);
				int epersonId = context.getCurrentUser().getID();

				// Remove any earlier claim of this item by the current user.
				String sql_delete = "DELETE FROM EPERSON2ITEM where eperson_id=? and item_id=?";
				Object[] parameters_delete = new Object[2];
				parameters_delete[0] = new Integer(epersonId);
				parameters_delete[1] = new Integer(itemId);
				overwrittenRows += DatabaseManager.updateQuery(context, sql_delete, parameters_delete);

				String strSQL="INSERT INTO EPERSON2ITEM (eperson_id, item_id, mark_date, public, first_author) VALUES(?,?, "; 
				if("mysql".equals(ConfigurationManager.getProperty("db.name"))){
					// Same steps as the chk_main loop, but first_author is 0 and the bean records
					// isFirstAuthor false while still marking the claim public.
					strSQL = strSQL + "now(), ?, 0)";
				}else{
					strSQL = strSQL + "getDate(), ?, 0)";					
				}
				Item _tmpItem = Item.find(context, itemId);
				if(_tmpItem!=null){
					claimBeanArray.add(
						new ClaimBean(
							itemId, //item id
							_tmpItem.getDC("title",null,"*")[0].value,//item title
							_tmpItem.getHandle(),//item handle
							true, //isPublic
							false)//isFirstAuthor
						);
					affected+=DatabaseManager.updateQuery(context, strSQL, epersonId,itemId,1);
				}
			}
		}		
		
		Object[] parameters = new Object[3];
		int epersonId = context.getCurrentUser().getID();
		String email = req.getParameter("email");
		String password = req.getParameter("password");
		parameters[0] = new Integer(epersonId);
		// new String(...) needs both email and password to be present, and it throws
		// NullPointerException when either is missing.
		parameters[1] = new String(email);
		parameters[2] = new String(password);
		String updateSql = "update email_certify set eperson_id=?,confirmed=true where email=? and password=?";
		// affected is overwritten here and now holds only the number of certification rows
		// updated.
		affected = DatabaseManager.updateQuery(context, updateSql, parameters);
		
		req.setAttribute("claim_bean_array", claimBeanArray);
		req.getRequestDispatcher("/certified/batchemail-result.jsp").forward(req, resp);

	}
	
	/**
	 * Holds one claimed item's id, title, handle and flags for the result page; the no-argument
	 * constructor leaves itemId at -1.
	 */
	public class ClaimBean {
		int itemId = -1;//item id
		String itemTitle;//item title
		String itemHandle;//item handle
		boolean isPublic = false;//lookup from the database.
		boolean isFirstAuthor = false;//eperson2item table.

		public ClaimBean(){
			
		}
		
		public ClaimBean(int itemId, String title, String handle,
				boolean isPublic, boolean isFirstAuthor) {
			super();
			this.itemId = itemId;
			this.itemTitle = title;
			this.itemHandle = handle;
			this.isPublic = isPublic;
			this.isFirstAuthor = isFirstAuthor;
		}

		public int getItemId() {
			return itemId;
		}

		public void setItemId(int itemId) {
			this.itemId = itemId;
		}

		public boolean isPublic() {
			return isPublic;
		}

		public void setPublic(boolean isPublic) {
			this.isPublic = isPublic;
		}

		public boolean isFirstAuthor() {
			return isFirstAuthor;
		}

		public void setFirstAuthor(boolean isFirstAuthor) {
			this.isFirstAuthor = isFirstAuthor;
		}

		public String getItemTitle() {
			return itemTitle;
		}

		public void setItemTitle(String itemTitle) {
			this.itemTitle = itemTitle;
		}

		public String getItemHandle() {
			return itemHandle;
		}

		public void setItemHandle(String itemHandle) {
			this.itemHandle = itemHandle;
		}
	
	}

}
