package org.quamevex.app.webui.servlet;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;

/**
 * Servlet for displaying EPerson home pages
 * 
 */
public class EPersonServlet extends DSpaceServlet
{
    /** log4j category */
    private static Logger log = Logger.getLogger(EPersonServlet.class);

    protected void doDSGet(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        /*
         * Look up the eperson from the eperson_id parameter. A missing or
         * malformed id leaves the eperson unset and is shown as invalid.
         */
        String eid = request.getParameter("eperson_id");
        // Starts as null so a failed lookup, whether from a missing or malformed parameter or an
        // unknown id, falls through to the single invalid-id check below.
        EPerson eperson = null;

        try {
        	// Integer.parseInt throws NumberFormatException for a null or non-numeric eid, such as
        	// "abc", so the broad catch covers a missing parameter too.
        	eperson = EPerson.find(context, Integer.parseInt(eid));
        } catch (Exception e) {
            // missing or unparsable id, handled below as invalid
        }

        // Invalid ID?
        if (eperson == null)
        {
            JSPManager.showJSP(request, response,
                    "/error/invalid-id.jsp");

            // Returning here keeps the home page from rendering after the error page has been
            // shown.
            return;
        }

        // OK, show eperson
        request.setAttribute("eperson", eperson);

        // The JSP reads the person from the "eperson" request attribute set just above.
        JSPManager.showJSP(request, response,
                "/browse/eperson-home.jsp");
    }
}
