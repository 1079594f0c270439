/*
 * Drives a two-step batch-email claim page. When an email parameter is present, it reads that
 * address's email_certify row (also matching the password when one is given), turns the listed
 * main-author and other-author item IDs into display rows, and builds an HTML table of the
 * publishers behind those items. It does this from three lookup files under dspace.dir/data: item
 * to journal, journal to publisher, and publisher to descriptions. When only emailConfirm is
 * present, it finds or creates the EPerson, rewrites EPERSON2ITEM rows for each checked item and
 * marks the address confirmed. The email branch wins when both parameters are sent, and every path
 * ends by forwarding to the same welcome JSP.
 */
package org.quamevex.app.webui.servlet.admin;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quamevex.app.batchemail.BatchEmail;
import org.quamevex.app.webui.servlet.DSpaceServlet;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.content.DCValue;
import org.quamevex.content.Item;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.quamevex.storage.rdbms.TableRowIterator;

/**
 * Servlet whose GET and POST share one handler; it keeps no per-request state in fields, so all
 * data travels through request attributes.
 */
public class BatchEmailAdminServlet extends DSpaceServlet {
	// for logging
	private static Logger log = Logger.getLogger(BatchEmailAdminServlet.class);

	@Override
	protected void doDSGet(Context context, 
						   HttpServletRequest request,
						   HttpServletResponse res)
	throws ServletException, IOException, SQLException, AuthorizeException
	{
		// GET is routed to the POST handler so the same parameters work from a plain link's query
		// string.
		doDSPost(context, request, res);
	}


	@Override
	protected void doDSPost(Context context, 
							HttpServletRequest request,
							HttpServletResponse response)
	throws ServletException, IOException, SQLException, AuthorizeException
	{
		String email = request.getParameter("email");
		String emailConfirm = request.getParameter("emailConfirm");
		String password = request.getParameter("password");


		// The lookup step for a given address; the request's own context is not used here.
		if(email != null) {
			log.info("batchAdmin: "+email);
			// A separate Context supplies both the item lookups and the raw JDBC connection closed
			// at the end of this branch.
			Context c = new Context();

			//this can be improved by refactoring this code and put relative code to sub-functions that can be reused.
			Set<String> publisherSet = new HashSet<String>();
			// Paths are built by plain concatenation, e.g. a dspace.dir of /dspace gives
			// /dspace/data/item2journal.txt.
			String itemListFileName = ConfigurationManager.getProperty("dspace.dir")+"/data/item2journal.txt";
			String journalListFileName = ConfigurationManager.getProperty("dspace.dir")+"/data/journals.txt";
			String publisherListFileName = ConfigurationManager.getProperty("dspace.dir")+"/data/email_journal_desc.txt";

			// All three tables are reloaded from disk on every lookup: item ID string to journal
			// ID, journal ID to Journal, and publisher ID to Publisher.
			Hashtable<String, String> item2JournalHashTable = BatchEmail.getItem2JournalHashMap(itemListFileName);
			Hashtable<String, BatchEmail.Journal>  journalHashTable = BatchEmail.getJournalId2JournalHashtable(journalListFileName);
			Hashtable<String, BatchEmail.Publisher> publisherHashTable = BatchEmail.getPublisherId2Publisher(publisherListFileName);

			log.info("OK1");
			Connection con = c.getDBConnection();
			String sql = "";
			// A null, empty or whitespace-only password selects the email-only query, which has a
			// single placeholder.
			if(password != null && password.trim().length() > 0) {
				sql = "select * from email_certify where email=? and password=?";
			} else {
				sql = "select * from email_certify where email=?";
			}
			PreparedStatement preStat = con.prepareStatement(sql);
			preStat.setString(1, email);
			// The placeholder count tells which query was chosen, so the password is bound only
			// for the two-parameter form.
			if(preStat.getParameterMetaData().getParameterCount() > 1)
				preStat.setString(2, password);
			ResultSet rs = preStat.executeQuery();
			log.info("sql: "+sql);
			// Only the first matching row is used; with no match no list attributes are set and
			// the JSP receives just the email.
			if(rs.next()) {
				// Each column is a comma-separated list of item IDs, e.g. "12, 40" splits into
				// "12" and " 40", which are trimmed before parsing; each piece must parse as an
				// integer and the column must not be null.
				String mainAuthorItemsLine = rs.getString("main_author_items");
				String otherAuthorItemsLine = rs.getString("other_author_items");
				String authorName = rs.getString("author_name");
				String[] mainAuthorItems = null;
				String[] otherAuthorItems = null;
				ArrayList<String[]> mainAuthorItemsList = new ArrayList<String[]>();
				ArrayList<String[]> otherAuthorItemsList = new ArrayList<String[]>();

				//get main author item list
				if(mainAuthorItemsLine.trim().length() > 0) {
					mainAuthorItems = mainAuthorItemsLine.split(",");
					for(int i=0; i<mainAuthorItems.length; i++) {
						// IDs with no matching item are skipped, so the list can be shorter than
						// the ID column.
						Item _i = Item.find(c, Integer.parseInt(mainAuthorItems[i].trim()));
						if(_i == null) continue;

						//find the journal name of the item
						String pubName = "";
						String pubId = "";
						String journalId =  item2JournalHashTable.get(mainAuthorItems[i].trim());
						// A publisher is collected only when the journal ID is known in the
						// journal table; the set keeps each publisher once even when many items
						// share it.
						if(journalId != null && journalHashTable.get(journalId) != null) {
							pubName = journalHashTable.get(journalId).getJournalName();
							pubId = journalHashTable.get(journalId).getPublisherId();

							if(!publisherSet.contains(pubId.trim())) {
								publisherSet.add(pubId.trim());
							}
						}

						// Row layout read by the JSP: [0] item ID, [1] first title, [2] first
						// relation, [3] journal name, [4] first date, each falling back to an
						// empty string when absent.
						String[] _s = new String[5];
						DCValue[] titles = _i.getDC("title", null, "*");
						DCValue[] relations = _i.getDC("relation", null, "*");
						DCValue[] dates = _i.getDC("date", null, "*");
						_s[0] = String.valueOf(_i.getID());
						_s[1] = titles.length > 0 ? titles[0].value : "";
						_s[2] = relations.length > 0 ? relations[0].value : "";

						if(journalId != null) {

							BatchEmail.Journal journal = journalHashTable.get(journalId) ;
							_s[3] = journal != null ? journal.getJournalName() : "";
						} else {
							_s[3] = "";
						}
						_s[4] = dates.length > 0 ? dates[0].value : "";

						mainAuthorItemsList.add(_s);
					}
				}

				//get other author item list
				if(otherAuthorItemsLine.trim().length() > 0) {
					otherAuthorItems = otherAuthorItemsLine.split(",");
					for(int i=0; i<otherAuthorItems.length; i++) {
						Item _i = Item.find(c, Integer.parseInt(otherAuthorItems[i].trim()));
						if(_i == null) continue;

						//find the journal name of the item
						String pubName = "";
						String pubId = "";
						String journalId =  item2JournalHashTable.get(otherAuthorItems[i].trim());
						if(journalId != null && journalHashTable.get(journalId) != null) {
							pubName = journalHashTable.get(journalId).getJournalName();
							pubId = journalHashTable.get(journalId).getPublisherId();

							if(!publisherSet.contains(pubId.trim())) {
								publisherSet.add(pubId.trim());
							}
						}

						String[] _s = new String[5];
						DCValue[] titles = _i.getDC("title", null, "*");
						DCValue[] relations = _i.getDC("relation", null, "*");
						DCValue[] dates = _i.getDC("date", null, "*");
						_s[0] = String.valueOf(_i.getID());
						_s[1] = titles.length > 0 ? titles[0].value : "";
						_s[2] = relations.length > 0 ? relations[0].value : "";

						if(journalId != null) {

							BatchEmail.Journal journal = journalHashTable.get(journalId) ;
							_s[3] = journal != null ? journal.getJournalName() : "";
						} else {
							_s[3] = "";
						}
						_s[4] = dates.length > 0 ? dates[0].value : "";

						otherAuthorItemsList.add(_s);
					}
				}

				// Each publisher yields one row per description, and only the first row carries
				// the name cell, with a rowspan equal to the description count. Publishers come
				// out in HashSet iteration order, which is unspecified.
				String pubTableString = "";
				boolean isEven = true;
				Iterator<String> iter = publisherSet.iterator();
				while(iter.hasNext()){
					BatchEmail.Publisher publisher = publisherHashTable.get(iter.next().trim());
					if(publisher != null) {
						String name = publisher.getPublisherName();
						// isEven flips once per publisher found, not once per row, so all rows of
						// one publisher share a shade. For example, with A having two descriptions
						// and B one, A's rows use evenRow classes and B's use oddRow; a publisher
						// with no descriptions adds no rows but still flips the shade.
						int descCount = publisher.getDescs().size();

						for(int i=0; i<publisher.getDescs().size(); i++) {
							pubTableString += "<tr>";

							if(i == 0) {

								// The class name is concatenated, e.g. "evenRowOddCol" or
								// "oddRowOddCol".
								pubTableString += "<td class=\""+(isEven ? "even" : "odd")+"RowOddCol\""+" rowspan=\""+publisher.getDescs().size()+"\">"+name+"</td>";
							}
							// Description list elements are cast to PublisherDescription; the
							// trailing &nbsp; keeps a cell from collapsing when its text is empty.
							pubTableString += "<td class=\""+(isEven ? "even" : "odd")+"RowEvenCol\""+">"+((BatchEmail.PublisherDescription) publisher.getDescs().get(i)).getTypeName()+"&nbsp;</td>";
							pubTableString += "<td class=\""+(isEven ? "even" : "odd")+"RowOddCol\""+">"+((BatchEmail.PublisherDescription) publisher.getDescs().get(i)).getDescription()+"&nbsp;</td>";
							pubTableString += "</tr>";

						}
						isEven = !isEven;
					}
				}

				request.setAttribute("pubTableString", pubTableString);


				if(mainAuthorItemsList != null) {
					request.setAttribute("main_author_list", mainAuthorItemsList);
				}
				if(otherAuthorItemsList != null)
					request.setAttribute("other_author_list", otherAuthorItemsList);
				request.setAttribute("author_name", authorName);
			}


			// Releases the statement and the connection taken from c before forwarding.
			if(preStat != null) preStat.close();
			if(con != null) con.close();

			// Set on every lookup, matched or not, so the page can show which address was tried.
			request.setAttribute("email", email);
			request.getRequestDispatcher("/ir-admin/batchemail-welcome.jsp").forward(request, response);
			return;
		}

		else if(emailConfirm != null) {
			//get all selected checkbox items.
			String[] chkMain = request.getParameterValues("chk_main");
			String[] chkOther = request.getParameterValues("chk_other");

			ArrayList<ClaimBean> claimBeanArray = new ArrayList<ClaimBean>();

			// affected ends up holding only the row count of the final confirm update.
			int affected = 0;
			int overwrittenRows = 0;


			// get the eperson id
			String epersonQuerySql= "select * from email_certify where email=?"; 
			Object[] parameters = new Object[1];
			parameters[0] = emailConfirm;
			// Expects an email_certify row for the address; only the first row is read.
			TableRowIterator tri = DatabaseManager.query(context, epersonQuerySql, parameters);
			TableRow tr = tri.next();
			if(tri != null) tri.close();
			int epersonId = tr.getIntColumn("eperson_id");
			String authorName = tr.getStringColumn("author_name");

			// A zero eperson_id is treated as unlinked. An existing account with this email is
			// reused; otherwise a new account is created with author_name as its first name, sso
			// login and login enabled, and then committed. The resulting ID is written back with
			// visited set.
			if(epersonId == 0) {
				EPerson _tmpEPerson = EPerson.findByEmail(context, emailConfirm);
				if(_tmpEPerson != null)
					epersonId = _tmpEPerson.getID();
				else {
					EPerson eperson = EPerson.create(context);
					eperson.setEmail(emailConfirm);
					eperson.setFirstName(authorName);
					eperson.setAuthMethod("sso");
					eperson.setCanLogIn(true);
					eperson.setRequireCertificate(false);
					eperson.setSelfRegistered(false);
					eperson.update();
					epersonId = eperson.getID();
					context.commit();
				}
				String updateSql= "update email_certify set eperson_id=?,visited=true where email=?"; 
				parameters = new Object[2];
				parameters[0] = Integer.valueOf(epersonId);
				parameters[1] = new String(emailConfirm);
				DatabaseManager.updateQuery(context, updateSql, parameters);
			}

			if(chkMain != null) {

				//insert selected items into EPERSON2ITEM table
				for(int i=0; i<chkMain.length; i++) {
					int itemId = Integer.parseInt(chkMain[i]);

					//to make sure no same pair of item and eperson in the table
					String deleteSQL ="DELETE FROM EPERSON2ITEM where eperson_id=? and item_id=?";
					parameters = new Object[2];
					parameters[0] = Integer.valueOf(epersonId);
					parameters[1] = Integer.valueOf(itemId);
					overwrittenRows += DatabaseManager.updateQuery(context, deleteSQL, parameters);

					//get radio values:
					String radioValue = request.getParameter("rad_main_"+itemId);
					int isPublic = 0;
					if(radioValue != null && radioValue.equalsIgnoreCase("yes")) isPublic = 1;

					//Updates the EPERSON2ITEM table: the third param is date, the last param (before ))is firstAuthor(always true)
					String strSQL = "INSERT INTO EPERSON2ITEM (eperson_id, item_id, mark_date, public, first_author) VALUES(?,?, ";
					// The current-date function depends on db.name: now() for mysql, getDate()
					// otherwise; the trailing literal 1 marks these rows as first author.
					if("mysql".equals(ConfigurationManager.getProperty("db.name"))) strSQL += "now(), ?, 1)";
					else strSQL += "getDate(), ?, 1)";
					Item _tmpItem = Item.find(context, itemId);
					if(_tmpItem != null) {
						// Assumes each claimed item has at least one title value; the bean records
						// what the JSP lists as claimed.
						claimBeanArray.add(new ClaimBean(itemId, _tmpItem.getDC("title", null, "*")[0].value, _tmpItem.getHandle(), isPublic == 1, true));
						affected += DatabaseManager.updateQuery(context, strSQL, epersonId, itemId, isPublic);
					}
				}
			}

			if(chkOther != null) {
				//insert selected items into EPERSON2ITEM table
				for(int i=0; i<chkOther.length; i++) {
					int itemId = Integer.parseInt(chkOther[i]);

					String radioValue = request.getParameter("rad_other_"+itemId);
					int isPublic = 0;
					if(radioValue != null && radioValue.equalsIgnoreCase("yes")) isPublic = 1;

					//to make sure no same pair of item and eperson in the table
					String deleteSQL ="DELETE FROM EPERSON2ITEM where eperson_id=? and item_id=?";
					parameters = new Object[2];
					parameters[0] = Integer.valueOf(epersonId);
					parameters[1] = Integer.valueOf(itemId);
					overwrittenRows += DatabaseManager.updateQuery(context, deleteSQL, parameters);

					//Updates the EPERSON2ITEM table: the third param is date, the last param (before ))is firstAuthor(always false)
					String strSQL = "INSERT INTO EPERSON2ITEM (eperson_id, item_id, mark_date, public, first_author) VALUES(?,?, ";
					if("mysql".equals(ConfigurationManager.getProperty("db.name"))) strSQL += "now(), ?, 0)";
					else strSQL += "getDate(), ?, 0)";

					Item _tmpItem = Item.find(context, itemId);
					if(_tmpItem != null) {
						claimBeanArray.add(new ClaimBean(itemId, _tmpItem.getDC("title", null, "*")[0].value, _tmpItem.getHandle(), isPublic == 1, false));
						affected += DatabaseManager.updateQuery(context, strSQL, epersonId, itemId, isPublic);
					}
				}
			}

			// mark the email as confirmed
			parameters = new Object[2];
			parameters[0] = new Integer(epersonId);
			parameters[1] = new String(emailConfirm);
			String updateSql = "update email_certify set eperson_id=?,confirmed=true where email=?";
			affected = DatabaseManager.updateQuery(context, updateSql, parameters);

			request.setAttribute("author_name", authorName);
			request.setAttribute("email_confirm", emailConfirm);
			request.setAttribute("claim_bean_array", claimBeanArray);

			request.getRequestDispatcher("/ir-admin/batchemail-welcome.jsp").forward(request, response);
			return;
		}

		else {
			// With neither parameter, the page is shown without any lookup.
			request.getRequestDispatcher("/ir-admin/batchemail-welcome.jsp").forward(request, response);
		}
	}

	/**
	 * Holds one claimed item for the JSP's claim_bean_array. It is an inner class, so each
	 * instance is tied to the servlet instance that created it; the no-argument constructor uses
	 * itemId -1 to mean no item.
	 */
	public class ClaimBean {
		int itemId;
		String itemTitle;
		String itemHandle;
		boolean isPublic;
		boolean isFirstAuthor;

		public ClaimBean() {
			itemId = -1;
			isPublic = false;
			isFirstAuthor = false;
		}

		public ClaimBean(int itemId, String title, String handle, boolean isPublic, boolean isFirstAuthor) {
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
