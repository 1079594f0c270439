/*
 * Serves an admin page for editing name authority rows, where each row holds a name, a language,
 * an eperson id, a top flag and a name_id that groups variant spellings. GET and POST both start
 * with setParams, which checks rights on the target eperson, loads the input definitions for the
 * locale and stores the query. POST then dispatches on "act" to one static mutator, which returns
 * "", "ok" or a message key. Most mutators also call Browse.indexNameAuthorityUpdate to keep the
 * browse index in step and store its count as the "affected" attribute. The result is grouped by
 * getNameAuthorityList and forwarded to the edit JSP.
 */
package org.quamevex.app.webui.servlet.admin;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quamevex.app.webui.servlet.DSpaceServlet;
import org.quamevex.app.webui.util.DCInputsReader;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.authorize.AuthorizeManager;
import org.quamevex.browse.Browse;
import org.quamevex.content.DSpaceObject;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.core.LogManager;
import org.quamevex.eperson.EPerson;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.quamevex.storage.rdbms.TableRowIterator;

/**
 * <P>
 * nameAuthority Admin
 * </p>
 * <p>
 * As an Admin, it management the name authority,
 * and generate browse index ,and display the name authority
 * </p>
 */
public class NameAuthorityAdminServlet extends DSpaceServlet
{
	/** Logger */
	private static Logger log = Logger.getLogger(NameAuthorityAdminServlet.class);

	private static String strSQL = "";

	/**
	 * GET only lists rows; name_id -1 means no single group is chosen, so the list is narrowed by
	 * the query text or by the eperson.
	 */
	protected void doDSGet(Context context, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException,
			SQLException, AuthorizeException
	{
		int name_id = -1;
		EPerson eperson = setParams(context,request, response);
		String query = (String) request.getAttribute("query_name");
		// When setParams has already shown the authorize or internal error page, the response is
		// committed and no second page may be written.
		if (response.isCommitted())
		{
			return;
		}

		log.info(LogManager.getHeader(context, "view_nameAuthority", ""));

		ArrayList list = getNameAuthorityList(context, query, eperson, name_id);
		request.setAttribute("nameAuthority_list", list);
		JSPManager.showJSP(request, response,
				"/ir-admin/nameAuthority-edit.jsp");
	}


	protected void doDSPost(Context context, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException,
			SQLException, AuthorizeException
	{
		int name_id = -1;
		EPerson eperson = setParams(context,request, response);
		String query = (String) request.getAttribute("query_name");
		if (response.isCommitted())
		{
			return;
		}

		String ok = "";
		// A missing act parameter becomes "", which skips every mutator and just lists.
		String act = request.getParameter("act") != null ? request
				.getParameter("act") : "";
		if (act.length() > 0)
		{
			if ("add".equals(act))
			{
				ok = addNameAuthority(context, eperson, request);
			}
			else if ("remove".equals(act))
			{
				ok = delNameAuthority(context, request);
			}
			else if ("removeNameid".equals(act))
			{
				ok = removeNameid(context, request);
			}
			else if ("update".equals(act))
			{
				ok = updateNameAuthority(context, eperson, request);
			}
			else if ("updateEperson".equals(act))
			{
				ok = updateEperson(context, request);
			}
			else if ("top".equals(act))
			{
				ok = updateTopItem(context, request);
			}
			// setParams runs again and its return value is discarded, so the eperson from the
			// first call still scopes the list.
			setParams(context,request, response);
			// addNameAuthority and updateEperson leave a name_id attribute; a value of 0 or more
			// narrows the list to that one group, and -1 falls back to the query.
			if (request.getAttribute("name_id") != null)
			{
				name_id = ((Integer) request.getAttribute("name_id")).intValue();
			}
		}

		ArrayList list = getNameAuthorityList(context, query, eperson, name_id);
		request.setAttribute("nameAuthority_list", list);
		// An empty result means either that no act was given or that the mutator found nothing to
		// do, so the page is shown without a message.
		if (ok.length() == 0)
		{
			JSPManager.showJSP(request, response,
					"/ir-admin/nameAuthority-edit.jsp");
		}
		else if ("ok".equals(ok))
		{
			request.setAttribute("nameAuthority_msg",
					"jsp.mydspace.nameAuthority.result.success");
			JSPManager.showJSP(request, response,
					"/ir-admin/nameAuthority-edit.jsp");
		}
		else
		{
			// Any result other than "" or "ok" is a message key set by a mutator, for example the
			// redundancy or error key.
			request.setAttribute("nameAuthority_msg", ok);
			log.info(LogManager.getHeader(context, "process_nameAuthority",
					"problem=true"));
			JSPManager.showJSP(request, response,
					"/ir-admin/nameAuthority-edit.jsp");
		}
	}

	public static String updateNameAuthority(Context context, EPerson eperson,
			HttpServletRequest request)
	{
		// Form fields are keyed by row id and top choices by language; with id=12 and lang_12=en
		// the method reads name_12, lang_12 and top_en.
		String rtn = "";
		String id = request.getParameter("id") != null ? request
				.getParameter("id") : "";
		String name = request.getParameter("name_" + id) != null ? request
				.getParameter("name_" + id) : "";
		String lang = request.getParameter("lang_" + id) != null ? request
				.getParameter("lang_" + id) : "";
		String topid = request.getParameter("top_" + lang) != null ? request
				.getParameter("top_" + lang) : "";
		String strSQL = "";
		if (id.length() > 0)
		{
			String params[] =
			{ name, lang, id + "" };
			String strSQL2 = "select * from name_authority where id=?";
			strSQL = " update name_authority set name=?,lang=? where id=?";
			try
			{
				String old_name = "";
			  int name_id = 0;
				// The row is read before the update so its old name and name_id can be handed to
				// the browse index; a missing row leaves "" and 0.
				TableRow row = DatabaseManager.querySingle(context, strSQL2, id);
				if (row != null)
				{
					old_name = row.getStringColumn("name");
					name_id = row.getIntColumn("name_id");
				}
				DatabaseManager.updateQuery(context, strSQL, params);
				// "ok" is set before the index call, so an exception there still replaces it with
				// the error key even though the row update has already run.
				rtn = "ok";

				// The last argument is true only when this row is the one chosen as top for its
				// language; a non-numeric id throws here and ends in the error key.
				int affected = Browse.indexNameAuthorityUpdate(context,
						"update", old_name, Integer.parseInt(id), name, lang,name_id,id.equals(topid));
				request.setAttribute("affected", affected + "");

			}
			catch (Exception e)
			{
				log.error(LogManager.getHeader(context,
						"process_nameAuthority_update", "problem=true "
								+ e.toString()));
				rtn = "jsp.mydspace.nameAuthority.result.error";
			}
		}
		return rtn;
	}

	public static String updateTopItem(Context context,
			HttpServletRequest request)
	{
		// Makes row top_<lang> the only top row of its group for that language, then renames
		// itemsbyauthor entries from the old top name to the new one.
		String rtn = "";
		String id = request.getParameter("id") != null ? request
				.getParameter("id") : "";
		String nameid = request.getParameter("name_id") != null ? request
				.getParameter("name_id") : "";
		String lang = request.getParameter("lang_" + id) != null ? request
				.getParameter("lang_" + id) : "";
		String name = request.getParameter("name_" + id) != null ? request
				.getParameter("name_" + id) : "";
		String topid = request.getParameter("top_" + lang) != null ? request
				.getParameter("top_" + lang) : "";
		String old_name = "";
		String strSQL = "";
		// Nothing is done unless a top row id was sent for the language.
		if (topid.length() > 0)
		{
			try
			{
				if (nameid.length() > 0)
				{
					// The parameter array has one slot per placeholder: the language clause and
					// its value are added only together, and the same array is used for both the
					// select and the clearing update.
					Object[] topParams = lang.length() > 0
							? new Object[] { nameid, lang.trim().toLowerCase() }
							: new Object[] { nameid };
					strSQL = "select name from name_authority where name_id=? and top='1' ";
					if (lang.length()>0)
					{
					strSQL += " and trim(lower(lang))=?";
					}
					// The old top name must be read before top is cleared below, otherwise it
					// could not be found.
					TableRow row = DatabaseManager.querySingle(context, strSQL,topParams);
		      if (row != null)
		      {
		      	old_name = row.getStringColumn("name");
		      }
		      strSQL = " update name_authority set top='' where name_id=? ";
		
					if (lang.length()>0)
					{
					strSQL += " and trim(lower(lang))=?";
					}
					
	        DatabaseManager.updateQuery(context, strSQL,topParams);
	        rtn = "ok";
				}
        // This runs even without a name_id; then nothing is cleared, old_name stays "" and the
        // result stays "".
        strSQL = " update name_authority set top='1' where id=?";
        DatabaseManager.updateQuery(context, strSQL,topid);

        String field_name = "authority_author";
        // The column depends on the language, for example "EN_us" lowers to "en_us" and uses
        // authority_author_en, while any other language uses authority_author.
        if (lang.toLowerCase().startsWith("en"))
        {
        	field_name = "authority_author_en";
        }
        
        // The column name is one of two literals, and the values go through placeholders; with
        // old_name "" the conditions =? and <>'' exclude each other and no row changes.
        strSQL = " update itemsbyauthor set "+field_name+"=?  where "+field_name+"=? and "+field_name+"<>'' ";
        String[] param = new String[2];
        // The new name is the name_<id> form field, not the value stored in the database.
        param[0]=name;
        param[1]=old_name;
        int affected = DatabaseManager.updateQuery(context, strSQL,param);
        request.setAttribute("affected", affected + "");

       }
			catch (Exception e)
			{
				rtn = "jsp.mydspace.nameAuthority.result.error";
				log.error(LogManager.getHeader(context,
						"process_nameAuthority_updateTopItem", "problem=true "
								+ e.toString()));
			}
		}
		return rtn;
	}

	/**
	 * Deletes every row of one name_id group and removes each deleted name from the browse index.
	 */
	public static String removeNameid(Context context,
			HttpServletRequest request)
	{
		String rtn = "";
		String nameid = request.getParameter("name_id") != null ? request
				.getParameter("name_id") : "";
		String strSQL = "";
		try
		{
			if (nameid.length() > 0)
			{
				ArrayList authors = new ArrayList();

				// The rows are collected before the delete because their names, languages and top
				// flags are needed for the index calls afterwards.
				String strSQL2 = "select * from name_authority where name_id=?";
				TableRowIterator rows = DatabaseManager.query(context, strSQL2,
						nameid);
				while (rows.hasNext())
				{
					TableRow row = rows.next();
					authors.add(row);
				}

				strSQL = " delete from  name_authority where name_id=?";
				DatabaseManager.updateQuery(context, strSQL, nameid);
				rtn = "ok";

				for (int i = 0; i < authors.size(); i++)
				{
					TableRow row = authors.get(i) != null ? (TableRow) authors
							.get(i) : null;
					if (row != null)
					{
						int affected = Browse.indexNameAuthorityUpdate(context,
								"delete", row.getStringColumn("name"), row
										.getIntColumn("id"), "", row
										.getStringColumn("lang"), row
										.getIntColumn("name_id"), "1"
										.equals(row.getStringColumn("top")));

						// Each row overwrites this attribute, so after the loop it holds only the
						// count for the last row.
						request.setAttribute("affected", affected + "");
					}
				}

			}
		}
		catch (Exception e)
		{
			rtn = "jsp.mydspace.nameAuthority.result.error";
			log.error(LogManager.getHeader(context,
					"process_nameAuthority_removeNameid", "problem=true "
							+ e.toString()));
		}
		return rtn;
	}
	
	
	
	public static String updateEperson(Context context,
					HttpServletRequest request)
	{
		String rtn = "";
		// Both ids start at -1; if name_id is missing or not a number, parseInt throws before
		// eperson_id is read, so both stay -1.
		int nameid=-1;
		int eid=-1;
		try{
			nameid = Integer.parseInt(request.getParameter("name_id") != null ? request
					.getParameter("name_id") : "");
			eid = Integer.parseInt(request.getParameter("eperson_id") != null ? request
							.getParameter("eperson_id") : "");
		}catch(Exception e)
		{
		}
		String strSQL = "";
		// The update runs only when both ids are 0 or greater, so eperson id 0 is accepted.
		if (eid>=0)
		{
		try
		{
			if (nameid >= 0)
			{
				strSQL = " update name_authority set eperson_id=? where name_id=?";
				DatabaseManager.updateQuery(context, strSQL, eid, nameid);
				rtn = "ok";
			}
		}
		catch (Exception e)
		{
			rtn = "jsp.mydspace.nameAuthority.result.error";
			log.error(LogManager.getHeader(context,
					"process_nameAuthority_updateEperson", "problem=true "
							+ e.toString()));
		}
		}
		// name_id is always stored, even as -1, which makes doDSPost list by query instead of by
		// group.
		request.setAttribute("name_id", new Integer(nameid));
		return rtn;
	}
	
	

	/**
	 * Deletes one row by id and removes its name from the browse index with the row's language,
	 * group and top flag.
	 */
	public static String delNameAuthority(Context context,
			HttpServletRequest request)
	{
		String rtn = "";
		String id = request.getParameter("id") != null ? request
				.getParameter("id") : "";
		if (id.length() > 0)
		{
			String strSQL = "delete from name_authority where id=?";
			String strSQL2 = "select * from name_authority where id=?";
			try
			{
				String name = "";
				String lang = "";
				String top = "";
			  int name_id = 0;
				// The row is read first because its values are gone after the delete; a missing
				// row leaves "" and 0 for the index call.
				TableRow row = DatabaseManager.querySingle(context, strSQL2, id);
				if (row != null)
				{
					name = row.getStringColumn("name");
					lang = row.getStringColumn("lang");
					top = row.getStringColumn("top");
					name_id = row.getIntColumn("name_id");
				}

				DatabaseManager.updateQuery(context, strSQL, id);
				rtn = "ok";

				int affected = Browse.indexNameAuthorityUpdate(context,
						"delete", name, Integer.parseInt(id), "", lang,name_id,"1".equals(top));

				request.setAttribute("affected", affected + "");
			}
			catch (Exception e)
			{
				rtn = "jsp.mydspace.nameAuthority.result.error";
			}
		}
		return rtn;
	}

	/**
	 * 把name_authority加入資料庫的單位作者資料，可列在browse中。
	 */
	public static String addNameAuthority(Context context, EPerson eperson,
			HttpServletRequest request)
	{
		String rtn = "";
		String strAuthor = request.getParameter("name1") != null ? request
				.getParameter("name1") : "";
		String strNameId = request.getParameter("name_id") != null ? request
				.getParameter("name_id") : "";
		String language = request.getParameter("lang") != null ? request
				.getParameter("lang") : "";
		// The database normalises stored names just as strAuthor_query is normalised in Java, so
		// "Smith, J. A." becomes "smith,j.a." on both sides; only the SQL side also trims.
		String sqlNameProcess = "trim(lower(replace(replace(NAME,', ',','),'. ','.')))";
		String strAuthor_query = strAuthor.toLowerCase().replaceAll(", ", ",")
				.replace(". ", ".");
		String strSQL = "select id from NAME_AUTHORITY WHERE " + sqlNameProcess
				+ "=? ";
		// A missing or non-numeric name_id becomes 0, which means a new group will be created.
		int nameid = 0;
		try
		{
			nameid = Integer.parseInt(strNameId);
		}
		catch (Exception e)
		{
			nameid = 0;
		}
		try
		{
			TableRowIterator row4 = null;
			// The duplicate check is scoped to the given group, to the eperson's rows, or else to
			// the whole table.
			if (nameid > 0)
			{
				strSQL = strSQL + "  AND name_id=?";
				row4 = DatabaseManager.query(context, strSQL, strAuthor_query, nameid);
			}
			else if (eperson != null)
			{
				String strSQL1 = "select name_id, id from NAME_AUTHORITY WHERE EPERSON_ID=? ";
				TableRowIterator row1 = DatabaseManager.query(context, strSQL1,
						eperson.getID());
				// Only the first of the eperson's rows is used; its name_id, or its id when that
				// is 0 or less, becomes the group the new name joins.
				if (row1.hasNext())
				{
					TableRow row = row1.next();
					if (row != null)
					{
						nameid = row.getIntColumn("name_id");
					}
					if (nameid <= 0)
					{
						nameid = row.getIntColumn("id");
					}
				}

				strSQL = strSQL + "  AND EPERSON_ID=?";
				row4 = DatabaseManager.query(context, strSQL, strAuthor_query,
						eperson.getID());
			}
			else
			{
				row4 = DatabaseManager.query(context, strSQL, strAuthor_query);
			}

			if (!row4.hasNext())
			{
				// A new group is created by inserting the row, reading back its id and setting
				// name_id to that id, so the row heads its own group; without an eperson the
				// eperson id is stored as "-1".
				if (nameid == 0)
				{
					String insertQuery = "insert into NAME_AUTHORITY(name, lang, eperson_id) values(?,?,?)";
					String[] params =
					{ strAuthor, language,
							(eperson != null ? eperson.getID() : "-1") + "" };
					DatabaseManager.updateQuery(context, insertQuery, params);
					context.commit();
					strSQL = "select id from NAME_AUTHORITY WHERE NAME=? AND LANG=? AND EPERSON_ID=? ";
					TableRowIterator row2 = DatabaseManager
							.query(context, strSQL, params);
					// If several rows share the name, language and eperson, the first one returned
					// gives the id.
					if (row2.hasNext())
					{
						nameid = row2.next().getIntColumn("id");
						request.setAttribute("name_id", new Integer(nameid));
						String updateQuery1 = "update NAME_AUTHORITY SET name_id=? WHERE id=?";
						DatabaseManager.updateQuery(context, updateQuery1,
								nameid, nameid);
					}
				}
				else
				{
					// Joining an existing group stores that group's name_id directly on the new
					// row.
					request.setAttribute("name_id", new Integer(nameid));
					String insertQuery = "insert into NAME_AUTHORITY(name, lang, eperson_id, name_id) values(?,?,?,?)";
					String[] params =
					{ strAuthor, language,
							(eperson != null ? eperson.getID() : "-1") + "",
							nameid + "" };
					DatabaseManager.updateQuery(context, insertQuery, params);
				}

				rtn = "ok";
				// The index is called with row id -1 and top false because the new row's id is not
				// carried here.
				int affected = Browse.indexNameAuthorityUpdate(context, "add",
						strAuthor, -1, strAuthor, language,nameid,false);

				request.setAttribute("affected", affected + "");
				context.commit();
			}
			else
			{
				// A normalised name that already exists in the chosen scope inserts nothing and
				// returns the redundancy key.
				rtn = "jsp.mydspace.nameAuthority.result.redundancy";
			}

		}
		catch (Exception e)
		{
			rtn = "jsp.mydspace.nameAuthority.result.error";
			log.warn("nameAuthority:" + e.toString() + "strSQL:" + strSQL);
		}
		return rtn;
	}

	/**
	 * 依據查詢條件，取得nameAuthority清單
	 */
	private ArrayList getNameAuthorityList(Context context, String name,
			EPerson eperson, int name_id)
	{
		// Each list entry is a Hashtable holding name_id as a string, "list" with every row of
		// that group, and eperson_id when one of 0 or more was found.
		ArrayList list = new ArrayList();
		String strSQL = "";
		// name must not be null because it is trimmed here outside the try; the dot pattern is
		// escaped since replaceAll takes a regex.
		name = name.trim().toLowerCase().replaceAll(", ", ",").replaceAll(
				"\\. ", ".");
		try
		{
			TableRowIterator tri = null;

			// A group id wins over the text search, and the text search wins over listing every
			// group of an eperson.
			if (name_id>=0)
			{
				strSQL = "SELECT distinct(name_id)  as name_id FROM NAME_AUTHORITY WHERE NAME_ID=? and NAME_ID>0 and NAME_ID IS NOT NULL AND NAME_ID<>''";
				tri = DatabaseManager.query(context, strSQL,name_id);
			}
			else if (name.length() > 0)
			{
				strSQL = "SELECT distinct(name_id) as name_id FROM NAME_AUTHORITY WHERE trim(lower(replace(replace(NAME,', ',','),'. ','.'))) like ? and NAME_ID>0 and NAME_ID IS NOT NULL AND NAME_ID<>''";
				if (eperson != null)
				{
					strSQL = strSQL + " AND eperson_id=?";
					tri = DatabaseManager.query(context, strSQL,
							"%" + name + "%", eperson.getID());
				}
				else
				{
					// The text matches anywhere in the normalised name, so "smith" also finds
					// "goldsmith,a.".
					tri = DatabaseManager.query(context, strSQL, "%" + name
							+ "%");
				}
			}
			else
			{
				if (eperson == null)
				{
					// With no group, text or eperson the method returns null, not an empty list,
					// and the JSP receives a null attribute.
					return null;
				}
				strSQL = "SELECT distinct(name_id)  as name_id FROM NAME_AUTHORITY WHERE EPERSON_ID=? and NAME_ID>0 and NAME_ID IS NOT NULL AND NAME_ID<>''";
				tri = DatabaseManager.query(context, strSQL, eperson.getID());
			}
			if (tri != null)
			{
				while (tri.hasNext())
				{
					TableRow row = tri.next();
					if (row != null)
					{
						int nameid = row.getIntColumn("name_id");
						int eperson_id = -1;

						if (nameid > 0)
						{
							ArrayList list_row = new ArrayList();
							String strSQL2 = "SELECT * FROM NAME_AUTHORITY WHERE NAME_ID =?";
							TableRowIterator tri1 = DatabaseManager.query(
									context, strSQL2, nameid);
							if (tri1 != null)
							{
								while (tri1.hasNext())
								{
									TableRow row1 = tri1.next();
									if (row1 != null)
									{
										// Every row in the group overwrites this, so the entry
										// shows the eperson id of the last row returned.
										eperson_id = row1.getIntColumn("eperson_id");
										list_row.add(row1);
									}
								}
								tri1.close();
							}
							Hashtable data= new Hashtable();
							if (eperson_id>=0)
							{
							data.put("eperson_id",eperson_id+"");
							}
							data.put("name_id",nameid+"");
							data.put("list",list_row);
							list.add(data);
						}
					}
				}
				tri.close();
			}
		}
		catch (Exception e)
		{
			log.warn("getNameAuthorityList error:" + e.toString() + "strSQL:"
					+ strSQL);
		}
		return list;
	}

	/**
	 * Resolves the eperson being managed, stores query_name, the locale's input definitions and
	 * the admin flags as request attributes, and returns null when access is refused or the
	 * eperson id is absent.
	 */
	private EPerson setParams(Context context, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{

		// 取得使用者
		String eperson_id = request.getParameter("eperson_id");
		int eid = 0;
		if (eperson_id != null)
		{
			try
			{
				eid = Integer.parseInt(eperson_id);
			}
			catch (Exception e)
			{
				eid = 0;
			}
		}
		String strLocale = ConfigurationManager.getProperty("locale.default") != null ? ConfigurationManager
				.getProperty("locale.default")
				: "";
		// Locale order is a non-empty locale parameter, else the session locale, else the
		// configured default; an empty locale parameter goes straight to the default and skips the
		// session value.
		strLocale = request.getParameter("locale") != null ? (request
				.getParameter("locale").length() > 0 ? request
				.getParameter("locale")
				: strLocale) : (request.getSession().getAttribute("locale") != null ? request
				.getSession().getAttribute("locale").toString()
				: strLocale);

		String query = request.getParameter("query_name") != null ? request.getParameter("query_name") : "";

		EPerson eperson = null;
		try
		{
			EPerson eperson1 = null;

			boolean isAdmin = AuthorizeManager.isAdmin(context);

			// Only a positive eperson_id triggers a rights check; 0 or a bad number leaves eperson
			// null without a check.
			if (eid > 0)
			{
				boolean canManage = isAdmin;

				// 取得使用者是否為Community管理者
				eperson1 = EPerson.find(context, eid);
				// A site admin passes at once; otherwise the target eperson must belong to a
				// community that the current user administers, and an eperson that is not found
				// throws and ends in the internal error page.
				if (!canManage && eperson1.getCommunityID() > 0)
				{
		        ArrayList rlist =  AuthorizeManager.getManageObject(context, context.getCurrentUser(),Constants.ADMIN,Constants.COMMUNITY);
		        for (int i=0;i<rlist.size();i++)
		        {
		        	DSpaceObject obj = (DSpaceObject)rlist.get(i);
		        	
		        	if (eperson1.getCommunityID() == obj.getID())
		        	{
		        		canManage = true;
		        		break;
		        	}
		        }
				}

				if (canManage)
				{
					eperson = eperson1;
				}
				else
				{
					// 非管理者，無權使用此功能
					eperson = null;
					JSPManager.showJSP(request, response, "/error/authorize.jsp");
					// After the error page has been shown, callers see a committed response and
					// stop.
					return null;
				}
			}
			else
			{
				eperson = null;
			}

			request.setAttribute("query_name", query);
			
			
		  String fileInputForm = new DCInputsReader().getDefsFile();
		  // A locale-suffixed definitions file is used when it exists, for example the base path
		  // plus ".en" for locale en, otherwise the base file.
		  File f = new File(fileInputForm+(strLocale.length()>0?"."+strLocale:""));
		  DCInputsReader inputsReader = new DCInputsReader(f.exists() ? f.getPath() : fileInputForm);
		  request.setAttribute("submission.inputs",inputsReader.getInputs( "default" ));
			
			request.setAttribute("isAdmin", new Boolean(isAdmin));
			boolean isCollAdmin = AuthorizeManager.isCollectionAdmin(context);
			request.setAttribute("collection_admin", new Boolean(isCollAdmin));
			
		}
		catch (Exception e)
		{
			System.out.println("EditNameAuthority.setParams.error:" + e.toString());
			// The eperson found so far is still returned, but the committed response makes the
			// callers stop.
			JSPManager.showInternalError(request, response);
		}
		return eperson;
	}
}
