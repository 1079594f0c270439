package org.quamevex.app.webui.util;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.quamevex.content.Collection;
import org.quamevex.content.Community;
import org.quamevex.content.DCDate;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.core.I18N;
import org.quamevex.eperson.EPerson;

/**
 * Helpers for the web user interface: the context of a request, its
 * parameters, dates and locales.
 */
public class UIUtil
{
    /**
     * Get the context of a request: the one made for it already, or a new one
     * with the user logged in to the session.
     */
    public static Context obtainContext(HttpServletRequest request)
            throws SQLException
    {
        // There is one context per request. It is kept under "dspace.context", so later calls in
        // the same request share its user and its work.
        Context c = (Context) request.getAttribute("dspace.context");
        // A context that is no longer valid is replaced by a new one, and the new one is stored
        // for the rest of the request.
        if (c == null || !c.isValid())
        {
            c = new Context();
            // Authenticate.loggedIn puts this id in the session. If it is absent, the context
            // stays anonymous.
            Integer userID = (Integer) request.getSession().getAttribute(
                    "dspace.current.user.id");
            if (userID != null)
            {
                c.setCurrentUser(EPerson.find(c, userID.intValue()));
            }
            request.setAttribute("dspace.context", c);
        }
        return c;
    }

    /**
     * @return the community the request is scoped to, or null
     */
    public static Community getCommunityLocation(HttpServletRequest request)
    {
        return (Community) request.getAttribute("dspace.community");
    }

    /**
     * @return the collection the request is scoped to, or null
     */
    public static Collection getCollectionLocation(HttpServletRequest request)
    {
        return (Collection) request.getAttribute("dspace.collection");
    }

    /**
     * @return the int value of a parameter, or -1 when it is missing or not
     *         a number
     */
    public static int getIntParameter(HttpServletRequest request, String param)
    {
        try
        {
            // Surrounding spaces are allowed, so " 42 " gives 42. A missing parameter, "" or "4x"
            // all reach the catch and give -1. A real value of -1 looks the same as a failure.
            return Integer.parseInt(request.getParameter(param).trim());
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * @return true when the parameter is "true"
     */
    public static boolean getBoolParameter(HttpServletRequest request,
            String param)
    {
        // Case is ignored, so "TRUE" counts. A missing parameter gives false.
        return "true".equalsIgnoreCase(request.getParameter(param));
    }

    /**
     * @return the name of the pressed button (a parameter whose name starts
     *         with "submit"), or the default
     */
    public static String getSubmitButton(HttpServletRequest request,
            String def)
    {
        // Parameter names come in no fixed order. If several names start with "submit", whichever
        // comes first is returned.
        Enumeration e = request.getParameterNames();
        while (e.hasMoreElements())
        {
            String name = (String) e.nextElement();
            if (name.startsWith("submit"))
            {
                return name;
            }
        }
        return def;
    }

    /**
     * Write a date for a page.
     *
     * @param d
     *            the date
     * @param time
     *            whether to show the time
     * @param localTime
     *            the time in the server's zone (else UTC)
     */
    public static String displayDate(DCDate d, boolean time, boolean localTime)
    {
        if (d == null || d.toDate() == null)
        {
            return "";
        }
        // SimpleDateFormat is not thread-safe, so a new one is made for each call.
        SimpleDateFormat format = new SimpleDateFormat(time ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
        format.setTimeZone(localTime ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC"));
        return format.format(d.toDate());
    }

    /**
     * @return the visitor's address and session for the log
     */
    public static String getRequestLogInfo(HttpServletRequest request)
    {
        return "session_id=" + request.getSession().getId() + ":ip_addr="
                + request.getRemoteAddr() + ":";
    }

    /**
     * @return the locale chosen in the session, else the configured default
     */
    public static Locale getSessionLocale(HttpServletRequest request)
    {
        Object locale = request.getSession().getAttribute("locale");
        String s = (locale != null) ? locale.toString()
                : ConfigurationManager.getProperty("locale.default");
        // The session's choice wins over the configured default. The JVM default is used only when
        // neither is set.
        return (s == null) ? Locale.getDefault() : I18N.getLocale(s);
    }
}
