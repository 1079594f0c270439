/*
 * Serves the email-certification page. It loads three data files into lookup tables: item id to
 * journal id, journal id to journal, and publisher id to publisher. It then finds the
 * email_certify row for the submitted email and password. For that row it builds display rows for
 * the author's main and other items and gathers the publishers of their journals into an HTML
 * table. It marks the row visited with the current user's id and forwards to a JSP, passing every
 * result as a request attribute. Reads use their own Context, which is aborted at the end, while
 * the update goes through the request's context.
 */
package org.quamevex.app.webui.servlet;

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
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.content.DCValue;
import org.quamevex.content.Item;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.storage.rdbms.DatabaseManager;

public class BatchEmailCertifyServlet extends DSpaceServlet{
	
	/** log4j category */
	private static Logger log = Logger.getLogger(MyItemServlet.class);
	
	/**
     * GET requests are handled the same way as POST requests.
     */
    @Override
	protected void doDSGet(Context context, HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
    	// GET is routed to the POST handler, so either method with email and password parameters
    	// runs the same lookup and update.
    	this.doDSPost(context, req, resp);
    }

    /**
     * Look up the certification record for the given email and password,
     * mark it as visited and forward to the certification page with the
     * author's items and the related publisher table.
     */
    @Override
	protected void doDSPost(Context context, HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
    	// All three data files sit under the dspace.dir configuration property and are parsed by
    	// BatchEmail into hashtables keyed by string ids.
    	String publisherListFileName = ConfigurationManager.getProperty("dspace.dir")+"/data/email_journal_desc.txt";
		String itemListFileName =  ConfigurationManager.getProperty("dspace.dir")+"/data/item2journal.txt";
		String journalListFileName = ConfigurationManager.getProperty("dspace.dir")+"/data/journals.txt";
		
		String email =req.getParameter("email");
		String password = req.getParameter("password");
		
		// These are set before the lookup, so the JSP receives email and password even when no
		// record matches.
		req.setAttribute("email", email);
		req.setAttribute("password", password);
		// Holds the distinct trimmed publisher ids from both item lists, so each publisher yields
		// one table block; HashSet iteration order is unspecified, so block order is too.
		Set<String> publisherSet = new HashSet<String>();
		
		 
		
		Connection con = null;
		PreparedStatement preStat = null;
		Context readContext = null;
		
		try {
			// A separate Context used only for reading; the finally block aborts it, which also
			// releases its connection.
			readContext = new Context();
			//取得論文ID->期刊ID
			Hashtable<String, String> item2JournalHashTable = BatchEmail.getItem2JournalHashMap(itemListFileName);
			//取得期刊ID->期刊資訊
			Hashtable<String, BatchEmail.Journal> journalHashTable = BatchEmail.getJournalId2JournalHashtable(journalListFileName);
			//取得出版社ID->出版社
			Hashtable<String, BatchEmail.Publisher> publisherHashTable = BatchEmail.getPublisherId2Publisher(publisherListFileName);					
			con = readContext.getDBConnection();
			
			String sql1 = "select * from email_certify where email=? and password=?";
			
			preStat = con.prepareStatement(sql1);
			preStat.setString(1, email);
			preStat.setString(2, password);
			ResultSet rs = preStat.executeQuery();
			// Only the first matching row is used; with no match, no lists, table or update are
			// produced.
			if(rs.next())
			{
				String mainAuthorItemsLine = rs.getString("main_author_items");
				String otherAuthorItemsLine = rs.getString("other_author_items");
				String authorName = rs.getString("author_name");
				String[] mainAuthorItems = null;
				String[] otherAuthorItems = null;
				ArrayList<String[]> mainAuthorItemsList = new ArrayList<String[]>();
				ArrayList<String[]> otherAuthorItemsList = new ArrayList<String[]>();
				
				// A blank column leaves the list empty; otherwise ids are comma-separated and
				// trimmed before use, e.g. "12, 35" gives "12" and "35".
				if(mainAuthorItemsLine.trim().length()>0)
				{
					mainAuthorItems = mainAuthorItemsLine.split(",");
					for(int i=0;i<mainAuthorItems.length;i++){
						Item item = Item.find(readContext, Integer.parseInt(mainAuthorItems[i].trim()));						
						// Ids that find no item are skipped without a row.
						if(item != null)
						{
							String pubName = "";
							String pubId = "";
							String journalId = item2JournalHashTable.get(mainAuthorItems[i].trim());
							// A publisher id is collected only when the item maps to a journal and
							// that journal exists in the journal table.
							if(journalId!=null&&journalHashTable.get(journalId)!=null)
							{
								pubName = journalHashTable.get(journalId).getJournalName();
								pubId = journalHashTable.get(journalId).getPublisherId();
								if(!publisherSet.contains(pubId.trim()))
									publisherSet.add(pubId.trim());
							}
							
							// Row layout: 0 item id, 1 first title, 2 first relation, 3 journal
							// name, 4 first date; missing values become empty strings.
							String[] row = new String[5];
							
							DCValue[] titles = item.getDC("title", null, Item.ANY);
							DCValue[] relations = item.getDC("relation", null, Item.ANY);
							DCValue[] dates = item.getDC("date", null, Item.ANY);
						
							row[0]=String.valueOf(item.getID());
							row[1]=(titles.length>0)?titles[0].value:"";
							row[2]=(relations.length>0)?relations[0].value:"";
							
							if(journalId!=null)
							{
								BatchEmail.Journal journal = journalHashTable.get(journalId);
								row[3]=(journal!=null)?journal.getJournalName():"";
							}
							else
								row[3]="";							
							row[4]=(dates.length>0)?dates[0].value:"";
							
							mainAuthorItemsList.add(row);
							
							
						}
					}
				}
				
				// Same steps as the main-author loop, filling otherAuthorItemsList instead.
				if(otherAuthorItemsLine.trim().length()>0)
				{
					otherAuthorItems = otherAuthorItemsLine.split(",");
					
					for(int i=0;i<otherAuthorItems.length;i++){
						Item item = Item.find(readContext, Integer.parseInt(otherAuthorItems[i].trim()));
						if(item != null)
						{
							String pubName = "";
							String pubId = "";
							String journalId = item2JournalHashTable.get(otherAuthorItems[i].trim());
							if(journalId!=null&&journalHashTable.get(journalId)!=null)
							{
								pubName = journalHashTable.get(journalId).getJournalName();
								pubId = journalHashTable.get(journalId).getPublisherId();
								if(!publisherSet.contains(pubId.trim()))
									publisherSet.add(pubId.trim());
							}
							
							String[] row = new String[5];
							
							DCValue[] titles = item.getDC("title", null, Item.ANY);
							DCValue[] relations = item.getDC("relation", null, Item.ANY);
							DCValue[] dates = item.getDC("date", null, Item.ANY);
						
							row[0]=String.valueOf(item.getID());
							row[1]=(titles.length>0)?titles[0].value:"";
							row[2]=(relations.length>0)?relations[0].value:"";
							if(journalId!=null)
							{
								BatchEmail.Journal journal = journalHashTable.get(journalId);
								row[3]=(journal!=null)?journal.getJournalName():"";
							}
							else
								row[3]="";	
							row[4]=(dates.length>0)?dates[0].value:"";
							
							otherAuthorItemsList.add(row);
							
						}
					}
				}
					
					// Each publisher gets one table row per description, and only its first row
					// carries the name cell with rowspan equal to the description count; e.g. two
					// descriptions give two rows, the first with rowspan="2".
					String  pubTableString = "";
			        boolean isEven = true;
			        Iterator<String> iter = publisherSet.iterator();
			        while(iter.hasNext())
			        {
			        	BatchEmail.Publisher publisher = publisherHashTable.get(iter.next().toString().trim());
			        	if(publisher!=null)
				        {
				        	String name = publisher.getPublisherName();
				        	int pubObjSize = publisher.getDescs().size();
				        	
				        	for(int i=0;i<publisher.getDescs().size();i++)
				            {
				                pubTableString += "<tr>";
				                if(i==0)
				                    pubTableString += "<td class=\""+ (isEven?"even" :"odd" )+"RowOddCol\"" + " rowspan=\""+publisher.getDescs().size()+"\">" + name+"</td>";

				                pubTableString += "<td class=\""+ (isEven?"even" :"odd" )+"RowEvenCol\"" + ">" + ((BatchEmail.PublisherDescription)publisher.getDescs().get(i)).getTypeName()+ "&nbsp;</td>"
				                                + "<td class=\"" + (isEven?"even" : "odd") + "RowOddCol\"" + ">" + ((BatchEmail.PublisherDescription)publisher.getDescs().get(i)).getDescription() + "&nbsp;</td>";
				                pubTableString += "</tr>";
				            }			        		
				            
				        	// The even/odd class prefix flips once per publisher, not per row, so
				        	// all rows of one publisher share a style; ids absent from
				        	// publisherHashTable are skipped and do not flip it.
				        	isEven = !isEven;
				        }
			        }						
					
					Object[] parameters = new Object[3];
					// The current user is dereferenced directly, so a logged-in user is required
					// here.
					int epersonId = context.getCurrentUser().getID();
					parameters[0] = new Integer(epersonId);
					parameters[1] = new String(email);
					parameters[2] = new String(password);
					String sql2 = "update email_certify set visited=true,eperson_id=? where email=? and password=?";
					// The update runs on the request's context rather than readContext, so
					// aborting readContext does not discard it; it sets every row with this email
					// and password.
					DatabaseManager.updateQuery(context,sql2,parameters);
					
					req.setAttribute("pubTableString", pubTableString);
					if(mainAuthorItemsList!=null)
						req.setAttribute("main_author_list", mainAuthorItemsList);
					if(otherAuthorItemsList!=null)
						req.setAttribute("other_author_list", otherAuthorItemsList);
					req.setAttribute("author_name", authorName);
				
			}
				

			
			if( preStat != null ) {
				preStat.close();
			}
		} catch (SQLException e) {
			// SQL errors are printed and swallowed, so the request still forwards with whatever
			// attributes were already set.
			e.printStackTrace();
		} finally {
			// only read: aborting releases the connection, its statement and result set
			if( readContext != null ) {
				readContext.abort();
			}
		}
    	
    	
    	// The JSP reads email, password, pubTableString, main_author_list, other_author_list and
    	// author_name from the request.
    	req.getRequestDispatcher("/certified/batchemail-main.jsp").forward(req, resp);
		
				
    }
}
