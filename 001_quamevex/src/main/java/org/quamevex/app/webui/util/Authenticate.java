package org.quamevex.app.webui.util;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;

/**
 * Logs users in and out of the web user interface, and brings them back to
 * the request that needed the login.
 */
public class Authenticate
{
    /**
     * Keep the request and send the user to the login.
     *
     * @return false: the login page is shown, nobody is logged in yet
     */
    public static boolean startAuthentication(Context context,
            HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, SQLException
    {
        // The empty type is passed on, so both forms store the interrupted address and redirect to
        // the login in the same way.
        return startAuthentication(context, request, response, "");
    }

    /**
     * Keep the request and send the user to the login.
     *
     * @param type
     *            the kind of login wanted ("admin" or empty)
     * @return false: the login page is shown, nobody is logged in yet
     */
    public static boolean startAuthentication(Context context,
            HttpServletRequest request, HttpServletResponse response,
            String type) throws ServletException, IOException, SQLException
    {
        // getRequestURL holds no query string, so the query is added here. Without it,
        // resumeInterruptedRequest would send the user back to the page without its parameters.
        String url = request.getRequestURL().toString();
        if (request.getQueryString() != null)
        {
            url += "?" + request.getQueryString();
        }
        // getSession() creates a session if there is none, so the address is kept until the login
        // finishes.
        request.getSession().setAttribute("interrupted.request.url", url);
        response.sendRedirect(request.getContextPath() + "/sso-login");
        return false;
    }

    /**
     * Log the user in to the session and the context.
     */
    public static void loggedIn(Context context, HttpServletRequest request,
            EPerson eperson)
    {
        request.getSession().setAttribute("dspace.current.user.id",
                Integer.valueOf(eperson.getID()));
        context.setCurrentUser(eperson);
    }

    /**
     * Log the user out of the session and the context.
     */
    public static void loggedOut(Context context, HttpServletRequest request)
    {
        context.setCurrentUser(null);
        // The context is cleared first. Invalidating the session also drops the user id that
        // UIUtil.obtainContext reads, so later requests are anonymous.
        request.getSession().invalidate();
    }

    /**
     * Send the user back to the request that needed the login, or to the
     * home page.
     */
    public static void resumeInterruptedRequest(HttpServletRequest request,
            HttpServletResponse response) throws IOException
    {
        HttpSession session = request.getSession();
        String url = (String) session.getAttribute("interrupted.request.url");
        // The address is removed before the redirect. A later login with no interrupted request
        // then goes to the home page, not back to an old page.
        session.removeAttribute("interrupted.request.url");
        response.sendRedirect((url != null) ? url : request.getContextPath() + "/");
    }
}
