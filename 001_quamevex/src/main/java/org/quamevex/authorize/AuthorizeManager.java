package org.quamevex.authorize;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.quamevex.content.Collection;
import org.quamevex.content.Community;
import org.quamevex.content.DSpaceObject;
import org.quamevex.content.Item;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;
import org.quamevex.eperson.Group;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.quamevex.storage.rdbms.TableRowIterator;

/**
 * Decides whether the current user may perform an action on an object, from
 * the resource policies. An action is allowed when authorization is off, when
 * the user is an administrator, or when a policy in force today grants it to
 * the user or to a group the user belongs to (group 0 holds everyone).
 */
public class AuthorizeManager
{
    /**
     * Condition on resourcepolicy: in force today and held by the e-person
     * bound twice after it
     */
    private static final String HELD_TODAY = " AND (start_date IS NULL OR start_date<=CURDATE())"
            + " AND (end_date IS NULL OR end_date>=CURDATE())"
            + " AND (epersongroup_id=0 OR eperson_id=? OR epersongroup_id IN"
            + " (SELECT eperson_group_id FROM epersongroup2eperson WHERE eperson_id=?))";

    /**
     * Check that the current user may perform the action on the object.
     *
     * @throws AuthorizeException
     *             when the action is refused
     */
    public static void authorizeAction(Context c, DSpaceObject o, int action)
            throws SQLException, AuthorizeException
    {
        // The message names the object as type:id, so type 2 and id 17 give "2:17". action must be
        // a valid index of Constants.actionText, or building the message fails.
        if (!authorizeActionBoolean(c, o, action))
        {
            EPerson e = c.getCurrentUser();
            throw new AuthorizeException("Authorization denied for action "
                    + Constants.actionText[action] + " on "
                    + ((o == null) ? "null" : o.getType() + ":" + o.getID())
                    + " by user " + ((e == null) ? "anonymous" : "" + e.getID()));
        }
    }

    /**
     * @return true if the current user may perform the action on the object
     */
    public static boolean authorizeActionBoolean(Context c, DSpaceObject o,
            int action) throws SQLException
    {
        // Administrators pass before the null check, so they are allowed even on a null object.
        if (isAdmin(c))
        {
            return true;
        }
        if (o == null)
        {
            return false;
        }
        // An anonymous user is bound as -1 to both e-person placeholders. For such a user, group 0
        // is the way a grant applies, unless some row carries -1.
        int userId = userId(c.getCurrentUser());
        // The parameters follow the placeholders: type, id, action, then the user id twice for
        // HELD_TODAY. Any one matching row is enough.
        return DatabaseManager.querySingle(c, "SELECT policy_id FROM resourcepolicy"
                + " WHERE resource_type_id=? AND resource_id=? AND action_id=?" + HELD_TODAY,
                o.getType(), o.getID(), action, userId, userId) != null;
    }

    /**
     * @return true if authorization is off or the current user is in the
     *         Administrator group (1)
     */
    public static boolean isAdmin(Context c) throws SQLException
    {
        // When authorization is off, the group lookup is skipped. The Administrator group is fixed
        // as id 1.
        return c.ignoreAuthorization()
                || Group.epersonInGroup(c, 1, c.getCurrentUser());
    }

    /**
     * @return true if the current user holds ADMIN on some collection
     */
    public static boolean isCollectionAdmin(Context c) throws SQLException
    {
        int userId = userId(c.getCurrentUser());
        // Any collection counts. isAdmin is not consulted here, so a system administrator without
        // such a policy gets false.
        return DatabaseManager.querySingle(c, "SELECT policy_id FROM resourcepolicy"
                + " WHERE resource_type_id=? AND action_id=?" + HELD_TODAY,
                Constants.COLLECTION, Constants.ADMIN, userId, userId) != null;
    }

    /**
     * @return true if the object is an item submitted by the current user, or
     *         a collection or community the current user administers
     */
    public static boolean isOwner(Context c, DSpaceObject o) throws SQLException
    {
        // For a non-item, ownership means ADMIN on the object, which administrators always pass.
        // The cast below is reached only for items. Anonymous users never own an item.
        if (o != null && o.getType() != Constants.ITEM)
        {
            return authorizeActionBoolean(c, o, Constants.ADMIN);
        }
        return o != null && c.getCurrentUser() != null
                && c.getCurrentUser().equals(((Item) o).getSubmitter());
    }

    /**
     * Grant an action on an object to an e-person.
     */
    public static void addPolicy(Context c, DSpaceObject o, int action,
            EPerson e) throws SQLException, AuthorizeException
    {
        // create adds the row at once. The setters change it only in memory until update. No start
        // or end date is set, so the policy has no date limits.
        ResourcePolicy rp = ResourcePolicy.create(c);
        rp.setResource(o);
        rp.setAction(action);
        rp.setEPerson(e);
        rp.update();
    }

    /**
     * Grant an action on an object to a group.
     */
    public static void addPolicy(Context c, DSpaceObject o, int action,
            Group g) throws SQLException, AuthorizeException
    {
        ResourcePolicy rp = ResourcePolicy.create(c);
        rp.setResource(o);
        rp.setAction(action);
        rp.setGroup(g);
        rp.update();
    }

    /**
     * @return all policies on the object, as ResourcePolicy
     */
    public static List getPolicies(Context c, DSpaceObject o)
            throws SQLException
    {
        return getPolicies(c, o, true);
    }

    /**
     * @param includeAdmin
     *            false for only the policies the submitter set (source '1'),
     *            true for all
     * @return the policies on the object, as ResourcePolicy
     */
    public static List getPolicies(Context c, DSpaceObject o,
            boolean includeAdmin) throws SQLException
    {
        // source is compared as the string '1'. Ordering by policy_id keeps the list in the same
        // order from call to call.
        TableRowIterator tri = DatabaseManager.queryTable(c, "resourcepolicy",
                "SELECT * FROM resourcepolicy WHERE resource_type_id=? AND resource_id=?"
                        + (includeAdmin ? "" : " AND source='1'") + " ORDER BY policy_id",
                o.getType(), o.getID());
        List policies = new ArrayList();
        while (tri.hasNext())
        {
            policies.add(new ResourcePolicy(c, tri.next()));
        }
        return policies;
    }

    /**
     * @param type
     *            Constants.COLLECTION or Constants.COMMUNITY
     * @return the collections or communities on which a policy in force
     *         today grants the action to the e-person or to a group of theirs
     */
    public static ArrayList getManageObject(Context c, EPerson e, int action,
            int type) throws SQLException
    {
        int userId = userId(e);
        // DISTINCT lists an object once, even when several policies grant it.
        List rows = DatabaseManager.query(c, "SELECT DISTINCT resource_id"
                + " FROM resourcepolicy WHERE resource_type_id=? AND action_id=?" + HELD_TODAY
                + " ORDER BY resource_id", type, action, userId, userId).toList();
        ArrayList objects = new ArrayList();
        for (int i = 0; i < rows.size(); i++)
        {
            int id = ((TableRow) rows.get(i)).getIntColumn("resource_id");
            // Any type other than COLLECTION is looked up as a community.
            DSpaceObject o = (type == Constants.COLLECTION) ? (DSpaceObject) Collection.find(c, id)
                    : (DSpaceObject) Community.find(c, id);
            // Ids that find no object are skipped, so the list can be shorter than the rows.
            if (o != null)
            {
                objects.add(o);
            }
        }
        return objects;
    }

    /** The id of an e-person, or -1 for anonymous */
    private static int userId(EPerson e)
    {
        return (e == null) ? -1 : e.getID();
    }
}
