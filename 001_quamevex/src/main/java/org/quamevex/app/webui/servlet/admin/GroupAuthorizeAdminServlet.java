/*
 * Handles admin views of resource policies, choosing a branch from the case-insensitive "action"
 * parameter. collection_edit_policy opens the policy form for a collection, and save_policy stores
 * dates, group and action from that form and shows it again. community_policy and
 * collection_policy write a JSON array of a community's or a collection's policies straight to the
 * response. Any other action lists all communities and collections for selection.
 */
package org.quamevex.app.webui.servlet.admin;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;
import org.quamevex.app.webui.servlet.DSpaceServlet;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.app.webui.util.UIUtil;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.authorize.AuthorizeManager;
import org.quamevex.authorize.ResourcePolicy;
import org.quamevex.content.Collection;
import org.quamevex.content.Community;
import org.quamevex.core.Context;
import org.quamevex.core.Datetime;
import org.quamevex.eperson.EPerson;
import org.quamevex.eperson.Group;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class GroupAuthorizeAdminServlet extends DSpaceServlet
{
    /** log4j category */
    private static Logger log = Logger.getLogger(GroupAuthorizeAdminServlet.class);

    protected void doDSGet(Context c, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        // GET requests follow the same dispatch as POST.
        doDSPost(c, request, response);
    }

    protected void doDSPost(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        String action = request.getParameter("action");
        if (null != action && action.equalsIgnoreCase("collection_edit_policy")) {
            Collection collection = Collection.find(context,
                    UIUtil.getIntParameter(request, "collection_id"));
            int policy_id = UIUtil.getIntParameter(request, "policy_id");

            ResourcePolicy policy = null;
            // A policy_id of -1 creates a new policy, binds it to the collection and stores it at
            // once, so save_policy can later find it by its ID. A new policy gets no date
            // attributes.
            if (policy_id == -1) {
                policy = ResourcePolicy.create(context);

                policy.setResource(collection);

                policy.update();
            }
            else {
                policy = ResourcePolicy.find(context, policy_id);

                // For an existing policy, the dates are prefilled in the form; an unset date
                // becomes an empty string.
                request
                        .setAttribute(
                                "start_date",
                                policy.getStartDate() != null ? Datetime
                                        .getDateString(policy.getStartDate())
                                        : "");
                request
                        .setAttribute("end_date",
                                policy.getEndDate() != null ? Datetime
                                        .getDateString(policy.getEndDate()) : "");
            }

            // All groups, sorted by name, and all people, sorted by email, fill the form's choice
            // lists.
            Group[] groups = Group.findAll(context, Group.NAME);
            EPerson[] epeople = EPerson.findAll(context, EPerson.EMAIL);
            Community comm = collection.getCommunity();

            request.setAttribute("dspace.collection", collection);
            request.setAttribute("dspace.community", comm);
            request.setAttribute("dspace.communities",
                    comm.getReversedParents(true));

            request.setAttribute("edit_title", "Collection "
                    + collection.getID() + " "
                    + collection.getNameFullPath());
            request.setAttribute("policy", policy);
            request.setAttribute("groups", groups);
            request.setAttribute("epeople", epeople);
            // id_name and id tell the form which object the policy belongs to; save_policy passes
            // them back unchanged.
            request.setAttribute("id_name", "collection_id");
            request.setAttribute("id", "" + collection.getID());

            JSPManager.showJSP(request, response,
                    "/ir-admin/authorize-policy-edit.jsp");
        }
        else if (null != action && action.equalsIgnoreCase("save_policy")) {
            ResourcePolicy policy = ResourcePolicy.find(context,
                    UIUtil.getIntParameter(request, "policy_id"));
            String start_date = request.getParameter("start_date");
            String end_date = request.getParameter("end_date");
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // A missing or empty date clears the value to null. A date that does not match
                // yyyy-MM-dd logs the error and shows the integrity error page, so the group and
                // action are not changed and update() is not called.
                policy.setStartDate((start_date == null || start_date.length() == 0)
                        ? null : dateFormat.parse(start_date));
                policy.setEndDate((end_date == null || end_date.length() == 0)
                        ? null : dateFormat.parse(end_date));
            }
            catch (Exception e) {
                log.info("save_policy: " + e.toString());
                JSPManager.showIntegrityError(request, response);
                return;
            }
            policy.setGroup(Group.find(context,
                    UIUtil.getIntParameter(request, "group_id")));
            // action_id is stored as the policy's numeric action code.
            policy.setAction(UIUtil.getIntParameter(request, "action_id"));
            policy.update();

            request.setAttribute("policy", policy);
            request.setAttribute("groups", Group.findAll(context, Group.NAME));
            request.setAttribute("epeople", EPerson.findAll(context, EPerson.EMAIL));
            request.setAttribute("id_name", request.getParameter("id_name"));
            request.setAttribute("id", request.getParameter("id"));
            JSPManager.showJSP(request, response,
                    "/ir-admin/authorize-policy-edit.jsp");
        }
        else if (null != action && action.equalsIgnoreCase("community_policy")) {
            int communityId = UIUtil.getIntParameter(request, "communityId");
            Community target = Community.find(context, communityId);
            List policies = AuthorizeManager.getPolicies(context, target);

            Iterator i = policies.iterator();
            JSONArray array = new JSONArray();
            while (i.hasNext()) {
                // Each policy becomes an object with id, action text and desc. desc is the group's
                // description, produced through a PageContext made for this request, or is empty
                // when the policy has no group.
                ResourcePolicy rp = (ResourcePolicy) i.next();
                JSONObject obj = new JSONObject();
                obj.put("id", new Integer(rp.getID()));
                obj.put("action", rp.getActionText());
                response.setContentType("text/html; charset=UTF-8");
                if (rp.getGroup() != null) {
                    PageContext ctx = JspFactory.getDefaultFactory()
                            .getPageContext(this, request, response,
                                    null, true, 8192, true);
                    obj.put("desc", rp.getGroup().getNameDesc(ctx));
                }
                else {
                    obj.put("desc", "");
                }
                array.add(obj);
            }
            PrintWriter out = response.getWriter();
            // With no policies the loop does not run, and the response is just [].
            out.print(array.toString());
        }
        else if (null != action && action.equalsIgnoreCase("collection_policy")) {
            int collectionId = UIUtil.getIntParameter(request, "collectionId");
            Collection target = Collection.find(context, collectionId);
            List policies = AuthorizeManager.getPolicies(context, target);

            Iterator i = policies.iterator();
            JSONArray array = new JSONArray();
            while (i.hasNext()) {
                // Builds the same JSON shape as the community branch, for the collection given by
                // collectionId.
                ResourcePolicy rp = (ResourcePolicy) i.next();
                JSONObject obj = new JSONObject();
                obj.put("id", new Integer(rp.getID()));
                obj.put("action", rp.getActionText());
                response.setContentType("text/html; charset=UTF-8");
                if (rp.getGroup() != null) {
                    PageContext ctx = JspFactory.getDefaultFactory()
                            .getPageContext(this, request, response,
                                    null, true, 8192, true);
                    obj.put("desc", rp.getGroup().getNameDesc(ctx));
                }
                else {
                    obj.put("desc", "");
                }
                array.add(obj);
            }
            PrintWriter out = response.getWriter();
            out.print(array.toString());
        }
        else {

            // The default page offers every community and collection to choose from.
            Community[] communities = Community.findAll(context);
            Collection[] collections = Collection.findAll(context);

            request.setAttribute("collections", collections);
            request.setAttribute("communities", communities);

            JSPManager.showJSP(request, response,
                    "/ir-admin/group-authorize-admin.jsp");
        }
    }
}
