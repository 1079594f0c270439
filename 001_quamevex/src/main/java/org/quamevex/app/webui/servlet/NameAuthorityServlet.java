/*
 * Lets a user, or an administrator acting for another user, view and edit that user's rows in the
 * NAME_AUTHORITY table. GET and POST both begin with setParams, which picks the target eperson,
 * loads the submission inputs for the locale and may already render an error page. POST then
 * dispatches on the act parameter to the add, remove, update or top handler. Each handler returns
 * an empty string on success or a message key on failure, and the refreshed list is then shown on
 * the same JSP. Each handler also stores a row count from indexing or from the itemsbyauthor
 * update as the "affected" request attribute.
 */
package org.quamevex.app.webui.servlet;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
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
import org.quamevex.core.Utils;
import org.quamevex.eperson.EPerson;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.quamevex.storage.rdbms.TableRowIterator;

/**
 * Servlet for editing, adding and removing Name Authority
 * 
 */
public class NameAuthorityServlet extends DSpaceServlet
{

    private static Logger log = Logger.getLogger(NameAuthorityServlet.class);

    /**
     * Only getNameAuthorityList assigns this class-wide field; every other method declares a local
     * strSQL that shadows it, so their queries never touch this one.
     */
    private static String strSQL = "";

    protected void doDSGet(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        // setParams may already have shown the authorize or internal-error page, and the
        // isCommitted check relies on that page having committed the response, so no second JSP is
        // rendered.
        EPerson eperson = setParams(context, request, response);
        if (response.isCommitted()) {
            return;
        }

        log.info(LogManager.getHeader(context, "view_nameAuthority", ""));
        
        // The list is read for the eperson chosen by setParams, which is another user's when an
        // administrator passed a valid eperson_id.
        ArrayList list = getNameAuthorityList(context, eperson);

        // put all data in request
        request.setAttribute("nameAuthority_list", list);
        request.setAttribute("eperson", eperson);
    
        JSPManager.showJSP(request, response, "/mydspace/edit-nameAuthority.jsp");
    }

    protected void doDSPost(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        
        EPerson eperson = setParams(context, request, response);
        if (response.isCommitted()) {
            return;
        }
        
        // An empty result means success, so an act value matching no branch, or no act at all,
        // still reports the success message.
        String ok = "";
        
        String act = request.getParameter("act") != null ? request
                .getParameter("act") : "";
        
        if ("add".equals(act))
        {
            ok = addNameAuthority(context, eperson, request) ;
        }
        else if ("remove".equals(act))
        {
            ok = delNameAuthority(context, eperson, request);
        }
        else if ("update".equals(act))
        {
            ok = updateNameAuthority(context, eperson, request);
        }
        else if ("top".equals(act))
        {
            ok = updateTopItem(context, eperson, request);
        }
        
        // The list is read after the handler runs, so the page shows the table as it stands after
        // the add, remove, update or top change.
        ArrayList list = getNameAuthorityList(context, eperson);

        // put all data in request
        request.setAttribute("nameAuthority_list", list);
        request.setAttribute("eperson", eperson);
        
        // Handlers return a message key rather than text, so
        // "jsp.mydspace.nameAuthority.result.error" or "...redundancy" is handed straight to the
        // JSP for lookup.
        if (ok.length() == 0) {
            request.setAttribute("nameAuthority_msg", "jsp.mydspace.nameAuthority.result.success");
            JSPManager.showJSP(request, response, "/mydspace/edit-nameAuthority.jsp");          
        }
        else {
            request.setAttribute("nameAuthority_msg", ok);
            log.info(LogManager.getHeader(context, "process_nameAuthority",
                           "problem=true"));

            JSPManager.showJSP(request, response, "/mydspace/edit-nameAuthority.jsp");
        }

    }
    
    public static String updateNameAuthority(Context context,
            EPerson eperson, HttpServletRequest request)
    {
        String rtn = "";
        
        // Field names are suffixed with the row id, so for id "12" the new name comes from
        // "name_12" and the language from "lang_12".
        String id = request.getParameter("id") != null ? request
                .getParameter("id") : "";
        String name = request.getParameter("name_" + id) != null ? request
                .getParameter("name_" + id)
                : "";
        
        // Utils.removeBOM is applied to the submitted name before it is stored or indexed.
        name = Utils.removeBOM(name) ;
        
        String lang = request.getParameter("lang_" + id) != null ? request
                .getParameter("lang_" + id)
                : "";        
       
        // The top marker is keyed by language, so with lang "en" the selected top row id is read
        // from "top_en" and this row counts as top only when that value equals its id.
        String topid = request.getParameter("top_" + lang) != null ? request
                .getParameter("top_" + lang)
                : "";
        
        String strSQL = "";

       // An empty id skips all work and the method returns "", which the caller reports as
       // success.
       if (id.length() > 0) {
           
            String[] params = new String[4];
            params[0] = name;
            params[1] = lang;
            params[2] = id + "";
            params[3] = eperson.getID() + "";

            String strSQL2 = "select * from name_authority where id=?" ;
           
            try {        
                String old_name = "" ;
                int name_id = 0 ;                
                // The old name and group id are read before the update, since the indexing call
                // needs the previous name to find what to replace; if no row matches, they stay ""
                // and 0.
                TableRow row = DatabaseManager.querySingle(context, strSQL2, id);
                if(row != null) {
                    old_name = row.getStringColumn("name");
                    name_id = row.getIntColumn("name_id");                
                }
                // The eperson_id condition limits the change to the target user's own rows, while
                // the earlier select by id alone does not.
                strSQL = " update name_authority set name=?,lang=? where id=? and eperson_id=?";
                DatabaseManager.updateQuery(context, strSQL, params);
                
                // A non-numeric id makes Integer.parseInt throw, which is caught below and turned
                // into the error key.
                int affected = Browse.indexNameAuthorityUpdate(context, "update", old_name, Integer.parseInt(id), name, lang, name_id, id.equals(topid));
                request.setAttribute("affected", affected+"");
            }
            catch (Exception e)
            {
                rtn = "jsp.mydspace.nameAuthority.result.error";
            }

        }

        return rtn;
    }
    
    public static String updateTopItem(Context context, EPerson eperson,
            HttpServletRequest request)
    {
        String rtn = "";
        
        String id = request.getParameter("id") != null ? request
                .getParameter("id") : "";
        // name_<id> is the name that will replace the previous top name in itemsbyauthor, and
        // name_id_<id> identifies the name group searched for that previous top name.
        String name = request.getParameter("name_" + id) != null ? request
                .getParameter("name_" + id)
                : "";
        
        String nameid = request.getParameter("name_id_" + id) != null ? request
                .getParameter("name_id_" + id)
                : "";
        
        String lang = request.getParameter("lang_" + id) != null ? request
                .getParameter("lang_" + id)
                : "";        
       
        String topid = request.getParameter("top_" + lang) != null ? request
                .getParameter("top_" + lang)
                : "";
        
        String strSQL = "";
        String strSQL2 = "select * from name_authority where id=?" ;
        String old_name = "" ;
        
        // Nothing changes unless a top row was chosen for this language; with no top_<lang> value
        // the method returns "" untouched.
        if (topid.length() > 0) {
            
            try {
                
                if (nameid.length() > 0) {
                    // The current top name within the same group and language is read first,
                    // because its text is what itemsbyauthor rows hold and must be rewritten.
                    strSQL = "select name from name_authority where name_id=? and top='1' and eperson_id=? " ;
                    Object[] nameParams = new Object[] { nameid, eperson.getID() };
                    if (lang.length() > 0) {
                        // Language is compared trimmed and lower-cased on both sides, so " EN " in
                        // the table matches "en" from the form.
                        strSQL += " and trim(lower(lang))=?";
                        nameParams = new Object[] { nameid, eperson.getID(), lang.trim().toLowerCase() };
                    }
                    TableRow row = DatabaseManager.querySingle(context, strSQL, nameParams); 
                    
                    if(row != null) {
                        old_name = row.getStringColumn("name");               
                    }
                    
                }
                
                // Every top flag for this user in the language is cleared before one is set, so at
                // most one row per user and language stays top; without a language, all of the
                // user's rows are cleared.
                strSQL = " update name_authority set top='' where eperson_id=?";
                Object[] resetParams = new Object[] { eperson.getID() };
                if (lang.length() > 0) {
                    strSQL += " and trim(lower(lang))=?";
                    resetParams = new Object[] { eperson.getID(), lang.trim().toLowerCase() };
                }
                DatabaseManager.updateQuery(context, strSQL, resetParams);  

                strSQL = " update name_authority set top='1' where id=? and eperson_id=?";
                DatabaseManager.updateQuery(context, strSQL, topid, eperson.getID());  
       
                String field_name = "authority_author" ;
                // The column is chosen by language prefix: "en" or "en_US" writes
                // authority_author_en, and any other value, including an empty one, writes
                // authority_author.
                if (lang.toLowerCase().startsWith("en")) {
                    field_name = "authority_author_en";
                }

                // The <>'' condition means that when no previous top name was found and old_name
                // is still "", no itemsbyauthor row is changed.
                strSQL = " update itemsbyauthor set " + field_name + "=?  where " +  field_name + "=? and " +  field_name + "<>'' ";     
                String[] param = new String[2];
                param[0] = name;
                param[1] = old_name;
                int affected = DatabaseManager.updateQuery(context, strSQL, param); 
                
                request.setAttribute("affected", affected+"");
            }
            catch (Exception e)
            {
                rtn = "jsp.mydspace.nameAuthority.result.error";
            }

        }

        return rtn;
    }

    public static String delNameAuthority(Context context,
            EPerson eperson, HttpServletRequest request)
    {
        String rtn = "";
        
        String id = request.getParameter("id") != null ? request
        .getParameter("id") : "";
        
        if (id.length() > 0) {
            
            // The delete is limited to the user's own rows, but the lookup below reads the row by
            // id alone so its values are known before it disappears.
            String strSQL = "delete from name_authority where id=? and eperson_id=?";
            String strSQL2 = "select * from name_authority where id=?" ;
            try {
                String name = "" ;
                String lang = "" ;
                String top = "" ;
                int name_id = 0 ;
                
                // Name, language, top flag and group id must be read before the delete, because
                // indexNameAuthorityUpdate needs them and they are gone afterwards.
                TableRow row = DatabaseManager.querySingle(context, strSQL2, id);
                if(row != null) {
                    name = row.getStringColumn("name");
                    lang = row.getStringColumn("lang");
                    top = row.getStringColumn("top");
                    name_id = row.getIntColumn("name_id");
                }
                DatabaseManager.updateQuery(context, strSQL, id, eperson.getID());
                
                // The new name is passed as "" for a delete, and the top flag is true only when
                // the stored top value is exactly "1".
                int affected = Browse.indexNameAuthorityUpdate(context, "delete", name, Integer.parseInt(id), "", lang, name_id, "1".equals(top));
                
                request.setAttribute("affected", affected+"");
            }
            catch (Exception e)
            {
                rtn = "jsp.mydspace.nameAuthority.result.error";
            }
              
        }
        
        return rtn ;
    }

    public static String addNameAuthority(Context context,
            EPerson eperson, HttpServletRequest request)
    {
        String rtn = "";
        
        String strAuthor = request.getParameter("name1") != null ? request
                .getParameter("name1")
                : "";

        String language = request.getParameter("lang") != null ? request
                .getParameter("lang")
                : "";

        // find the name group of this eperson
        String strSQL = "select name_id, id from NAME_AUTHORITY WHERE EPERSON_ID=? ";        
        int name_id = 0 ;
        
        try
        {
            TableRowIterator row1 = DatabaseManager.query(context, strSQL,
                        eperson.getID());
                        
            if (row1.hasNext()) {
                TableRow row = row1.next();
                
                if (row != null)
                    name_id = row.getIntColumn("name_id");
                
                if (name_id <= 0) { 
                    name_id = row.getIntColumn("id");
                }
            }
            
            
            // check redundancy        
            strSQL = "select * from NAME_AUTHORITY WHERE trim(lower(replace(replace(NAME,', ',','),'. ','.')))=? AND EPERSON_ID=?";
            // Java lower-cases before trimming while SQL trims the lower-cased value; both end
            // with the same trimmed, lower-case text.
            String normalizedAuthor = strAuthor.replace(", ", ",").replace(". ", ".").toLowerCase().trim();
            TableRowIterator row4 = DatabaseManager.query(context, strSQL,
                        normalizedAuthor, eperson.getID());
            
           
            if (!row4.hasNext()) 
            {
                // name_id is still 0 only when this user had no rows, so the new row becomes the
                // root of a new group whose name_id is its own id.
                if (name_id == 0) {
                    
                    String insertQuery = "insert into NAME_AUTHORITY(name, lang, eperson_id) values(?,?,?)";
                    String[] params = new String[3];
                    params[0] = strAuthor;
                    params[1] = language;
                    params[2] = eperson.getID() + "";
                    
                    DatabaseManager.updateQuery(context, insertQuery, params);
                    
                    // The commit comes before the new row's generated id is read back by name,
                    // language and eperson.
                    context.commit();
                    
                    strSQL = "select id from NAME_AUTHORITY WHERE NAME=? AND LANG=? AND EPERSON_ID=? ";                    
                    TableRowIterator row2 = DatabaseManager.query(context, strSQL,
                            params);
                    
                    // If the row is not found again, name_id stays 0 and no group id is written to
                    // the new row.
                    if (row2.hasNext()) {
                        name_id = row2.next().getIntColumn("id");
                        
                        String updateQuery1 = "update NAME_AUTHORITY SET name_id=? WHERE id=?";
                        DatabaseManager.updateQuery(context, updateQuery1, name_id, name_id);
                    }
                    
                }
                else {

                    // Later names join the existing group by carrying its name_id, linking every
                    // language variant of one person.
                    String insertQuery = "insert into NAME_AUTHORITY(name, lang, eperson_id, name_id) values(?,?,?,?)";
                    String[] params = new String[4];
                    params[0] = strAuthor;
                    params[1] = language;
                    params[2] = eperson.getID() + "";
                    params[3] = name_id + "";
                    
                    DatabaseManager.updateQuery(context, insertQuery, params);
                }
                
                
                // -1 is passed as the row id for an add, and the same text is given as both the
                // old and the new name.
                int affected = Browse.indexNameAuthorityUpdate(context, "add", strAuthor, -1, strAuthor, language, name_id, false);
                request.setAttribute("affected", affected+"");

                context.commit();
            }
            else {
                // A matching normalized name blocks the insert and indexing, and only the
                // redundancy key is returned.
                rtn = "jsp.mydspace.nameAuthority.result.redundancy";
            }
        }
        catch (Exception e)
        {
            rtn = "jsp.mydspace.nameAuthority.result.error";
            // strSQL holds whichever statement was assigned last, so the log shows the query
            // reached before the failure.
            log.warn("nameAuthority:" + e.toString() + "strSQL:" + strSQL);
        }
        return rtn;
    }
     
    private ArrayList getNameAuthorityList(Context context,
            EPerson eperson)
    {
        // A raw list of TableRow objects, one for each NAME_AUTHORITY row of the eperson, is what
        // the JSP reads.
        ArrayList list = new ArrayList();
       
        strSQL = "SELECT * FROM NAME_AUTHORITY WHERE EPERSON_ID=?";
       
        try
        {
            TableRowIterator tri = DatabaseManager.query(context, strSQL,
                    eperson.getID());
            
            while (tri.hasNext())
            {
                TableRow row = tri.next();
                list.add(row);
            }
    
            tri.close();
        }
        catch (Exception e)
        {
            
        }
        
        return list;
    }

    private EPerson setParams(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException
    {
        String eperson_id = request.getParameter("eperson_id");
        int eid = 0;
        
        if (eperson_id != null)
        {
            try
            {
                // A non-numeric eperson_id falls back to 0, which means the current user is
                // edited.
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
        // The locale comes from a non-empty request parameter, else the session attribute, else
        // the configured default; an empty request parameter goes straight to the default and
        // skips the session.
        strLocale = request.getParameter("locale") != null ? (request
                .getParameter("locale").length() > 0 ? request
                .getParameter("locale") : strLocale) : (request.getSession()
                .getAttribute("locale") != null ? request.getSession()
                .getAttribute("locale").toString() : strLocale);
        
        EPerson eperson = context.getCurrentUser();
                
        
        try
        {
            EPerson eperson1 = null;
            
            boolean isAdmin = AuthorizeManager.isAdmin(context);
            
            // Only a positive eperson_id asks to act for another user; otherwise the current user
            // is returned.
            if (eid > 0) {
                boolean canManage = isAdmin ? true : false;
                
                eperson1 = EPerson.find(context, eid);
                
                // A non-admin may manage the target user only when that user's community is among
                // the communities the current user administers with ADMIN rights; a community id
                // of 0 or less is never checked.
                if (!canManage && eperson1.getCommunityID() > 0) {
                    ArrayList rlist = AuthorizeManager.getManageObject(context, eperson,
                            Constants.ADMIN, Constants.COMMUNITY);
                    
                    for(int i = 0; i < rlist.size() ; i++) {
                        DSpaceObject obj = (DSpaceObject) rlist.get(i);
                        if (eperson1.getCommunityID() == obj.getID()) {
                            canManage = true;
                            break;
                        }
                    }     
                }
                
                if (canManage) {
                    eperson = eperson1;
                } else {
                    JSPManager.showJSP(request, response, "/error/authorize.jsp");
                    // Returning null after showing the authorize page makes the callers'
                    // isCommitted check stop processing.
                    return null;
                }
            }      
           
            
            /** use inputs-form.xml for metadata item **/
            String fileInputForm = (new DCInputsReader()).getDefsFile();
            
            // A locale-specific input form is preferred when it exists: with locale "zh_TW" the
            // file "<defs file>.zh_TW" is used, and otherwise the default definitions file is
            // used.
            File f = new File(fileInputForm
                    + (strLocale.length() > 0 ? "." + strLocale : ""));
            
            DCInputsReader inputsReader = new DCInputsReader(f.exists() ? f.getPath() : fileInputForm);
            
            /** add metadata items for metadata table **/
            request.setAttribute("submission.inputs", inputsReader.getInputs("default"));
            
        
            request.setAttribute("isAdmin", new Boolean(isAdmin));
            
            boolean isCollAdmin = AuthorizeManager.isCollectionAdmin(context);
            
            request.setAttribute("collection_admin", new Boolean(isCollAdmin));
        }
        catch (Exception e) {
            System.out.println("EditNameAuthority.setParams.error:" + e.toString());
            // After the internal-error page is shown, the eperson chosen so far is still returned,
            // and the callers rely on the committed response to stop.
            JSPManager.showInternalError(request, response);
        }

        return eperson;
    }

}
