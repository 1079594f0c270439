/*
 * Admin pages for managing which fields are attached to a community. The action comes from the
 * pressed submit button, or from the "act" parameter when no specific button was sent. Select and
 * cancel show the community's current fields. Add shows the fields it does not have yet. Save and
 * delete attach or detach one field_id and then show the edit page again. Any other action shows
 * the authorization main page, and the context is completed after the page is rendered.
 */
package org.quamevex.app.webui.servlet.admin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quamevex.app.webui.servlet.DSpaceServlet;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.app.webui.util.UIUtil;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.content.Community;
import org.quamevex.content.Field;
import org.quamevex.core.Context;

public class FieldAdminServlet extends DSpaceServlet
{
    /** log4j category */
    private static Logger log = Logger.getLogger(FieldAdminServlet.class);

    protected void doDSGet(Context c, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, SQLException, AuthorizeException
    {
        String act = request.getParameter("act") != null ? request
                .getParameter("act") : "";

        // GET requests are handled exactly as POST.
        doDSPost(c, request, response);
    }

    protected void doDSPost(Context c, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, SQLException, AuthorizeException
    {
        // Falls back to "submit" when no named submit button is present, which triggers the lookup
        // of "act".
        String button = UIUtil.getSubmitButton(request, "submit");
        if ("submit".equals(button) || "".equals(button)) {
            button = request.getParameter("act") != null ? request
                    .getParameter("act") : "";
        }
        if ("submit".equals(button) || "".equals(button)) {
            button = request.getParameter("act") != null ? request
                    .getParameter("act") : "";
        }

        // Every branch that renders the edit page sets the same four attributes from the community
        // given by community_id.
        if (button.equals("submit_community_select")) {
            Community target = Community.find(c, UIUtil.getIntParameter(
                    request, "community_id"));
            List fields = target.getFields();
            request.setAttribute("dspace.community", target);
            request.setAttribute("dspace.communities",
                    target.getReversedParents(true));
            request.setAttribute("community", target);
            request.setAttribute("fields", fields);
            JSPManager.showJSP(request, response,
                    "/ir-admin/field-community-edit.jsp");
        } else if (button.equals("submit_community_add_field")) {
            Community community = Community.find(c, UIUtil.getIntParameter(
                    request, "community_id"));
            // getNotFields gives the fields that the community does not yet have, which are the
            // candidates offered on the add page.
            List fieldList = community.getNotFields();
            Field[] fields = new Field[fieldList.size()];
            // An array of exactly the list's size is passed in, so toArray fills that array and
            // returns it typed as Field[].
            fields = (Field[])fieldList.toArray(fields);
            
            request.setAttribute("edit_title", "Community " + community.getID()
                    + "(" + community.getMetadata("name") + ")");
            request.setAttribute("fields", fields);
            request.setAttribute("dspace.community", community);
            request.setAttribute("dspace.communities",
                    community.getReversedParents(true));
            request.setAttribute("id", "" + community.getID());
            
            JSPManager.showJSP(request, response,
                    "/ir-admin/field-community-add.jsp");
            
        } else if (button.equals("submit_save_field")) {
            int field_id = UIUtil.getIntParameter(request, "field_id");
            
            Community target = Community.find(c, UIUtil.getIntParameter(
                    request, "community_id"));
            
            // The field list is read again after the change, so the page shows the field just
            // added.
            target.addField(field_id);
            
            List fields = target.getFields();
            request.setAttribute("dspace.community", target);
            request.setAttribute("dspace.communities",
                    target.getReversedParents(true));
            request.setAttribute("community", target);
            request.setAttribute("fields", fields);
           
            JSPManager.showJSP(request, response,
                    "/ir-admin/field-community-edit.jsp");
            
        }else if (button.equals("submit_delete_field")) {
            int field_id = UIUtil.getIntParameter(request, "field_id");
            Community target = Community.find(c, UIUtil.getIntParameter(
                    request, "community_id"));
            
            // The field list is read again after the delete, so the page no longer shows the
            // removed field.
            target.deleteField(field_id);
            
            List fields = target.getFields();
            request.setAttribute("dspace.community", target);
            request.setAttribute("dspace.communities",
                    target.getReversedParents(true));
            request.setAttribute("community", target);
            request.setAttribute("fields", fields);
            JSPManager.showJSP(request, response,
                    "/ir-admin/field-community-edit.jsp");
            
        }else if (button.equals("submit_cancel_field")) {
            Community target = Community.find(c, UIUtil.getIntParameter(
                    request, "community_id"));
            List fields = target.getFields();
            request.setAttribute("dspace.community", target);
            request.setAttribute("dspace.communities",
                    target.getReversedParents(true));
            request.setAttribute("community", target);
            request.setAttribute("fields", fields);
            JSPManager.showJSP(request, response,
                    "/ir-admin/field-community-edit.jsp");
            
        } else {
            showMainPage(c, request, response);
        }

        // Runs after the page is rendered and commits any addField or deleteField change made
        // above.
        c.complete();
    }

    void showMainPage(Context c, HttpServletRequest request,
            HttpServletResponse response) throws ServletException,
            IOException, SQLException, AuthorizeException
    {
        JSPManager.showJSP(request, response,
                "/ir-admin/authorize-main.jsp");

    }
}
