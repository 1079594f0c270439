/*
 * Builds the group selection list page, and both GET and POST run the same getGroupList. The
 * query_match, query_prefix and query_suffix search fields are echoed back to the page. Groups are
 * fetched only for the query or show-all buttons. Any exception thrown while building the page is
 * caught, and nothing more is written to the response.
 */
package org.quamevex.app.webui.servlet.admin;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quamevex.app.webui.servlet.DSpaceServlet;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.app.webui.util.UIUtil;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.core.Context;
import org.quamevex.eperson.Group;

public class GroupListServlet extends DSpaceServlet {
    protected void doDSPost(Context context, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            // An exception here ends the request with no page or error written.
            getGroupList(context, request, response);
        } catch (Exception e) {
            
        }
    }


    protected void doDSGet(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        try {
            getGroupList(context, request, response);
        } catch (Exception e) {
            
        }
    }

    protected void getGroupList(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        String button = UIUtil.getSubmitButton(request, "submit");

        // When set, multiple is passed to the page as a Boolean attribute.
        boolean multiple = UIUtil.getBoolParameter(request, "multiple");

        // Use the search parameters by default.. only need to set them for the
        // various button options
        String query_match = (request.getParameter("query_match") != null ? request
                .getParameter("query_match") : "");
        String query_prefix = (request.getParameter("query_prefix") != null ? request
                .getParameter("query_prefix") : "");
        String query_suffix = (request.getParameter("query_suffix") != null ? request
                .getParameter("query_suffix") : "");

        // The list of group collections
        Group[] groups = null;

        // What to sort by... group names by default
        int sortBy = Group.NAME;
        String sbParam = request.getParameter("sortby");

        // Only the exact value "id" sorts by ID; any other value, or none, keeps name order.
        if (sbParam != null && sbParam.equals("id")) {
            sortBy = Group.ID;
        }

        int first = UIUtil.getIntParameter(request, "first");

        // A missing first parameter arrives as -1 and becomes 0, the start of the list.
        if (first == -1)
            first = 0;

        // submit_query searches with the three query parts and the chosen order; submit_showall
        // fetches every group. Any other button leaves groups null.
        if (button.equals("submit_query")) {
            // Find all groups matching the query
            groups = Group.findByQuery(context, query_match, query_prefix,
                    query_suffix, sortBy);
        }
        else if (button.equals("submit_showall")) {
            groups = Group.findAll(context, sortBy);
        }

        // else nothing - just paging through existing query

        request.setAttribute("sortby", new Integer(sortBy));
        request.setAttribute("first", new Integer(first));
        request.setAttribute("query_match", query_match);
        request.setAttribute("query_prefix", query_prefix);
        request.setAttribute("query_suffix", query_suffix);
        request.setAttribute("groups", groups);

        if (multiple)
        {
            request.setAttribute("multiple", new Boolean(true));
        }

        // The same page is shown whether or not groups was fetched.
        JSPManager.showJSP(request, response, "/tools/group-select-list.jsp");
    }
}
