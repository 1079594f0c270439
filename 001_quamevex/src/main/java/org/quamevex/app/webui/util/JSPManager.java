package org.quamevex.app.webui.util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quamevex.authorize.AuthorizeException;

/**
 * Shows the JSP pages.
 */
public class JSPManager
{
    /** log4j category */
    private static Logger log = Logger.getLogger(JSPManager.class);

    /**
     * Forward the request to a page or servlet path.
     *
     * @param jsp
     *            the path, relative to the web application
     */
    public static void showJSP(HttpServletRequest request,
            HttpServletResponse response, String jsp) throws ServletException,
            IOException
    {
        // The check avoids building the message string when debug logging is off.
        if (log.isDebugEnabled())
        {
            log.debug("jsp=" + jsp);
        }
        // forward keeps this request and its attributes, such as "message", and the address shown
        // in the browser does not change. The response must not be committed yet.
        request.getRequestDispatcher(jsp).forward(request, response);
    }

    /**
     * Show the internal error page.
     */
    public static void showInternalError(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException
    {
        // The status is set before forwarding, so the error page is sent with 500 and not 200.
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        showJSP(request, response, "/error/internal.jsp");
    }

    /**
     * Show the page that says a request broke the integrity of the data.
     */
    public static void showIntegrityError(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException
    {
        // A broken integrity check is reported as a bad request, 400.
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        showJSP(request, response, "/error/integrity.jsp");
    }

    /**
     * Show the page that says the user may not do what was asked.
     *
     * @param exception
     *            the refusal, or null
     */
    public static void showAuthorizeError(HttpServletRequest request,
            HttpServletResponse response, AuthorizeException exception)
            throws ServletException, IOException
    {
        // The refusal is reported as 403. Only the status and the page are sent.
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        showJSP(request, response, "/error/authorize.jsp");
    }

    /**
     * Show the page that says the visitor's address is blocked.
     *
     * @param message
     *            the reason of the block
     */
    public static void showBlockError(HttpServletRequest request,
            HttpServletResponse response, String message)
            throws ServletException, IOException
    {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        // The block page reads the reason from the request attribute "message".
        request.setAttribute("message", message);
        showJSP(request, response, "/error/block.jsp");
    }
}
