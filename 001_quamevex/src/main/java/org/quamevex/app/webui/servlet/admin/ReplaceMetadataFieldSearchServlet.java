/*
 * Searches and bulk-edits rows of the metadatavalue table on GET, filtering by an optional
 * substring keyword (txtFind) and an optional field id (selField). The total match count comes
 * from a scrollable result, and the form and paging values are copied into request attributes.
 * With intReplace 0, the query runs again for one page and the open ResultSet goes to the
 * search-result JSP. With intReplace 1, an UPDATE using the same conditions rewrites the matching
 * values and the replace-result JSP is shown.
 */
package org.quamevex.app.webui.servlet.admin;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;
import org.quamevex.app.webui.servlet.DSpaceServlet;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.core.Context;

public class ReplaceMetadataFieldSearchServlet extends DSpaceServlet {
    /** Logger */
    private static Logger log = Logger.getLogger(ReplaceMetadataFieldSearchServlet.class);
    private String clazz = "org.quamevex.app.webui.servlet.admin.ReplaceMetadataFieldSearchServlet";
    JspWriter out = null;
    
    @Override
    protected void doDSGet(Context context, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, SQLException, AuthorizeException {
        log.info("Get_URL:" + request.getServletPath() + "?" + request.getQueryString());
        String strKeyWord = "";
        int intKeyField = 0;
        String strKeyReplace = "";
        int intRsSize = 0;
        int intPageStart = 0;
        // Absent parameters keep these defaults, and a non-numeric value makes Integer.parseInt
        // throw NumberFormatException.
        int intPageSize = 50;
        int intReplace = 0;
        int intMatchOneWord = 0;
        int intChangSapn = 0;
        String strAllShow = "none";
        String sql = "";
        if (request.getParameter("txtFind")!=null) {
            strKeyWord = request.getParameter("txtFind");
        }
        
        if (request.getParameter("selField")!=null) {
            intKeyField  = Integer.parseInt(request.getParameter("selField"));
        }
        
        if (request.getParameter("PageStart")!=null) {
            intPageStart = Integer.parseInt(request.getParameter("PageStart"));
        }
        
        if (request.getParameter("PageSize")!=null) {
            intPageSize  = Integer.parseInt(request.getParameter("PageSize"));
        }
        
        if (request.getParameter("intReplace")!=null) {
            intReplace = Integer.parseInt(request.getParameter("intReplace"));
        }
        
        if (request.getParameter("intMatchOneWord")!=null) {
            intMatchOneWord  = Integer.parseInt(request.getParameter("intMatchOneWord"));
        }
        
        if (request.getParameter("intChangSapn")!=null) {
            intChangSapn  = Integer.parseInt(request.getParameter("intChangSapn"));
        }
        
        if (request.getParameter("strAllShow")!=null) {
            strAllShow = request.getParameter("strAllShow");
        }
        
        strKeyReplace = request.getParameter("txtReplace");
        PreparedStatement statement = null;
        Connection conn = context.getDBConnection();
        // The conditions are joined with "and": txtFind "abc" with selField 5 gives "... where
        // text_value LIKE ? and metadata_field_id=5", with "%abc%" bound.
        sql = "select * from metadatavalue where";
        if (strKeyWord.length() > 0){
            sql += " text_value LIKE ?";
        }
        
        if (intKeyField != 0) {
            if(strKeyWord.length() > 0){
                sql += " and";
            }
            sql += " metadata_field_id=" + intKeyField;
        }
                
        statement = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
        if (strKeyWord.length() > 0){
            statement.setString(1, "%" + strKeyWord + "%");
        }
        ResultSet rs = statement.executeQuery();	
        // Scrolling to the last row makes getRow the total match count, which is why a scrollable
        // statement is requested.
        if (rs != null) { 
            rs.beforeFirst();  
            rs.last();			
            intRsSize = rs.getRow(); 
        } 
        rs.beforeFirst();
        log.info("Final_sql_1:" + sql);
        request.setAttribute("txtFind", strKeyWord);
        request.setAttribute("selField", request.getParameter("selField"));
        request.setAttribute("txtReplace", strKeyReplace);
        request.setAttribute("intRsSize", new Integer(intRsSize));
        request.setAttribute("intPageStart", new Integer(intPageStart)); 
        request.setAttribute("intPageSize", new Integer(intPageSize)); 
        request.setAttribute("intChangSapn", new Integer(intChangSapn));
        // Each alternative's ".*" removes that parameter and everything after it, so
        // "txtFind=a&selField=5&PageStart=50&PageSize=50" becomes "txtFind=a&selField=5", ready
        // for new paging values.
        request.setAttribute("strUrl", ".." + request.getServletPath() + "?" + request.getQueryString().replaceAll("(&strAllShow=.*)|(&PageStart=.*)|(&PageSize=.*)", ""));
        request.setAttribute( "strAllShow",strAllShow);
        // An intReplace other than 0 or 1 matches neither branch, so no page is shown.
        if (intReplace == 0) { //搜尋
            // LIMIT takes the offset and then the count, so PageStart 100 with PageSize 50 selects
            // matches 101 to 150.
            sql += " LIMIT " + intPageStart + "," + intPageSize;
            log.info("Final_sql_2:" + sql);
            statement = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            if (strKeyWord.length() > 0){
                statement.setString(1, "%" + strKeyWord + "%");
            }
            rs = statement.executeQuery();	
            request.setAttribute("rsResult", rs);
            JSPManager.showJSP(request, response, "/ir-admin/replace-metadata-searchresult.jsp");
        } else if(intReplace == 1) { //取代
            String strSqlHead = "UPDATE metadatavalue SET text_value = "; //更新值到metadatavalue
            String strSqlBody = "?"; //更新內容字串
            String strSqlTail = ""; //更新條件字串
            // bound values, in placeholder order
            List<String> params = new ArrayList<String>();
            params.add(String.valueOf(strKeyReplace));
            sql = "";
            if (strKeyWord.length() > 0){
                // In this mode only the keyword's occurrences inside each value are swapped;
                // otherwise the whole text_value becomes the replacement.
                if (intMatchOneWord == 1) { //勾選全文取代
                    strSqlBody = " REPLACE ( text_value,?,?)";
                    params.add(0, strKeyWord);
                }
                
                strSqlTail = "text_value LIKE ?";
                params.add("%" + strKeyWord + "%");
            }
            
            if (intKeyField != 0) {
                strSqlTail = (strSqlTail != ""?strSqlTail + " AND ":"") + "metadata_field_id=" + intKeyField;
            }
            sql = strSqlHead + strSqlBody + " WHERE " + strSqlTail;
            log.info("Final_sql_3:" + sql);
            statement = conn.prepareStatement(sql);
            for (int i = 0; i < params.size(); i++) {
                statement.setString(i + 1, params.get(i));
            }
            statement.executeUpdate();
            // The JSP receives the statement with its ? placeholders, not the bound values.
            request.setAttribute("txtSQL", sql);
            JSPManager.showJSP(request, response, "/ir-admin/replace-metadata-replaceresult.jsp");            
        }

    }
    /**
     * POST requests are ignored and get no page.
     */
    @Override
    protected void doDSPost(Context context, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, SQLException, AuthorizeException {
    }
}
