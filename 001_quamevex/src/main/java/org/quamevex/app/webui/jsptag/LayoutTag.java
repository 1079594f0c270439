/*
 * Wraps a page's content in a common frame. The tag buffers its body, and doEndTag writes one HTML
 * document around it: an escaped title, a header bar, a login or logout link chosen from the
 * session, the body in a table cell, an optional sidebar cell and a footer.
 */
package org.quamevex.app.webui.jsptag;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Utils;

/**
 * The frame of a page: header, navigation, the page's body with the
 * sidebar a SidebarTag hands in, and footer.
 */
public class LayoutTag extends BodyTagSupport
{
    /** The title of the page */
    private String title = "";

    /** The sidebar, or null */
    private String sidebar;

    public void setTitle(String v)
    {
        title = v;
    }

    public void setSidebar(String v)
    {
        sidebar = v;
    }

    public int doStartTag() throws JspException
    {
        // Clears a sidebar left over from an earlier use of this tag instance, so a page that sets
        // no sidebar gets no sidebar cell.
        sidebar = null;
        // Buffers the body so it can be placed inside the layout table after the header has been
        // written.
        return EVAL_BODY_BUFFERED;
    }

    public int doEndTag() throws JspException
    {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        String ctx = request.getContextPath();
        String color = ConfigurationManager.getProperty("ui.style.object_header.color");
        // The session attribute that Authenticate.loggedIn sets decides whether the navigation
        // shows the log-out link or the log-in link.
        boolean loggedIn = request.getSession().getAttribute("dspace.current.user.id") != null;
        StringBuffer html = new StringBuffer();
        html.append("<!DOCTYPE html>\n<html><head><meta charset='UTF-8'><title>")
                .append(Utils.addEntities(ConfigurationManager.getProperty("dspace.name")))
                .append(": ").append(Utils.addEntities(title)).append("</title></head><body>\n");
        // A configured colour follows the image in the background shorthand: #336699 gives
        // background:url(.../logo_back.gif) #336699, and with no colour only the image is used.
        html.append("<div class='object_header' style='background:url(" + ctx + "/image/logo_back.gif)")
                .append(color != null ? " " + Utils.addEntities(color) : "").append("'><img src='" + ctx
                + "/image/logo.gif' alt=''><h1>")
                .append(Utils.addEntities(ConfigurationManager.getProperty("dspace.name")))
                .append("</h1></div>\n");
        html.append("<div class='navigation'><a href='").append(ctx).append("/'>Home</a> | ")
                .append(loggedIn ? "<a href='" + ctx + "/password-login'>Log out</a>"
                        : "<a href='" + ctx + "/sso-login'>Log in</a>")
                .append("</div>\n<img src='" + ctx + "/image/home_bar.jpg' alt=''>\n<h2>")
                .append(Utils.addEntities(title)).append("</h2>\n");
        // bodyContent is null when the tag had no body, which yields an empty cell.
        html.append("<table class='layout'><tr><td>")
                .append(bodyContent == null ? "" : bodyContent.getString()).append("</td>");
        if (sidebar != null)
        {
            html.append("<td class='sidebar'>").append(sidebar).append("</td>");
        }
        html.append("</tr></table>\n<div class='footer'>")
                .append(Utils.addEntities(ConfigurationManager.getProperty("dspace.name")))
                .append("</div></body></html>\n");
        try
        {
            pageContext.getOut().print(html.toString());
        }
        catch (IOException ie)
        {
            throw new JspException(ie);
        }
        return EVAL_PAGE;
    }
}
