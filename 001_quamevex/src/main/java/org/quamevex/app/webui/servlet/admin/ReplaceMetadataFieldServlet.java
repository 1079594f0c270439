/*
 * Shows the metadata replace form: GET loads every metadata field and stores the array as the
 * request attribute dc.types, which replace-metadata-data.jsp uses to build its page. POST is
 * accepted but does nothing.
 */
package org.quamevex.app.webui.servlet.admin;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quamevex.app.webui.servlet.DSpaceServlet;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.content.MetadataField;
import org.quamevex.core.Context;

public class ReplaceMetadataFieldServlet extends DSpaceServlet
{
    /** Logger */
    private static Logger log = Logger.getLogger(ReplaceMetadataFieldServlet.class);
    
    private String clazz = "org.quamevex.app.webui.servlet.admin.ReplaceMetadataFieldServlet";
    
    @Override
    protected void doDSGet(Context context, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, SQLException, AuthorizeException
    {
        MetadataField[] types = MetadataField.findAll(context);
        
        request.setAttribute("dc.types", types);
        
        // Display the JSP
        JSPManager.showJSP(request, response, "/ir-admin/replace-metadata-data.jsp");
    }
    /**
     * A POST here neither writes a response nor forwards to a page.
     */
    @Override
    protected void doDSPost(Context context, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, SQLException, AuthorizeException
    {
    }
}
