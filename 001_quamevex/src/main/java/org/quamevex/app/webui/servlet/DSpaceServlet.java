package org.quamevex.app.webui.servlet;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quamevex.app.webui.util.Authenticate;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.app.webui.util.UIUtil;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.core.Context;
import org.quamevex.core.LogManager;

/**
 * Base of the servlets: each request gets a Context, which is completed
 * when the servlet is done. A database error shows the internal error page;
 * a refused action shows the authorization error page, or the login when
 * nobody is logged in.
 */
public class DSpaceServlet extends HttpServlet
{
    /** log4j category */
    private static Logger log = Logger.getLogger(DSpaceServlet.class);

    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException
    {
        processRequest(request, response, false);
    }

    protected void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException
    {
        processRequest(request, response, true);
    }

    private void processRequest(HttpServletRequest request,
            HttpServletResponse response, boolean post)
            throws ServletException, IOException
    {
        Context context = null;
        try
        {
            // If this throws, context stays null, and the handlers and finally block below must
            // allow for that.
            context = UIUtil.obtainContext(request);
            if (post)
            {
                doDSPost(context, request, response);
            }
            else
            {
                doDSGet(context, request, response);
            }
            // The context is completed only after the servlet returned normally. On any exception
            // it is still valid, and the finally block aborts it.
            context.complete();
        }
        catch (SQLException se)
        {
            log.warn(LogManager.getHeader(context, "database_error", se.toString()), se);
            JSPManager.showInternalError(request, response);
        }
        catch (AuthorizeException ae)
        {
            log.info(LogManager.getHeader(context, "authorize_error", ae.toString()));
            try
            {
                // When nobody is logged in, a refusal starts the login instead of showing an error
                // page.
                if (context != null && context.getCurrentUser() == null)
                {
                    Authenticate.startAuthentication(context, request, response);
                }
                else
                {
                    JSPManager.showAuthorizeError(request, response, ae);
                }
            }
            catch (SQLException se)
            {
                // A database error while starting the login still ends on the internal error page.
                JSPManager.showInternalError(request, response);
            }
        }
        finally
        {
            // This runs on every path. ServletException and IOException are not caught here and go
            // on to the container, but their context is still aborted first.
            if (context != null && context.isValid())
            {
                context.abort();
            }
        }
    }

    /**
     * Process a GET request; does nothing unless a servlet overrides it.
     */
    protected void doDSGet(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
    }

    /**
     * Process a POST request; the same as a GET unless a servlet overrides it.
     */
    protected void doDSPost(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        // A POST falls back to the GET handling, so a servlet that overrides only doDSGet handles
        // both.
        doDSGet(context, request, response);
    }
}
