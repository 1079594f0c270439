package org.quamevex.authorize;

import java.sql.SQLException;
import java.util.Date;

import org.quamevex.content.DSpaceObject;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;
import org.quamevex.eperson.Group;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;

/**
 * A policy granting an action on an object to a group or an e-person,
 * between an optional start and end date. Kept in the table resourcepolicy.
 */
public class ResourcePolicy
{
    /** The context the policy was read in */
    private Context myContext;

    /** The row of the policy */
    private TableRow myRow;

    /**
     * This constructor is package-private. The objects are built from rows by find, create and
     * AuthorizeManager.getPolicies.
     */
    ResourcePolicy(Context context, TableRow row)
    {
        myContext = context;
        myRow = row;
    }

    /**
     * @return the policy with the id, or null
     */
    public static ResourcePolicy find(Context context, int id)
            throws SQLException
    {
        TableRow row = DatabaseManager.find(context, "resourcepolicy", id);
        return (row == null) ? null : new ResourcePolicy(context, row);
    }

    /**
     * Create a new, empty policy.
     */
    public static ResourcePolicy create(Context context) throws SQLException,
            AuthorizeException
    {
        // The row exists in the database from here on. The setters take effect only when update is
        // called.
        return new ResourcePolicy(context, DatabaseManager.create(context,
                "resourcepolicy"));
    }

    public int getID()
    {
        return myRow.getIntColumn("policy_id");
    }

    /**
     * Set the object the policy is on: its type and id.
     */
    public void setResource(DSpaceObject o)
    {
        // Type and id are written together, so the pair always names one object. o must not be
        // null.
        setResourceType(o.getType());
        myRow.setColumn("resource_id", o.getID());
    }

    public void setResourceType(int type)
    {
        myRow.setColumn("resource_type_id", type);
    }

    public void setAction(int action)
    {
        myRow.setColumn("action_id", action);
    }

    /**
     * @return the name of the action, or "" when none is set
     */
    public String getActionText()
    {
        int action = myRow.getIntColumn("action_id");
        // A negative action_id gives "". Any other value must be an index of Constants.actionText.
        return (action < 0) ? "" : Constants.actionText[action];
    }

    /**
     * @param g
     *            the group the policy grants to, or null for none
     */
    public void setGroup(Group g)
    {
        // A null group writes SQL NULL, which getGroup reads back as no group.
        if (g == null)
        {
            myRow.setColumnNull("epersongroup_id");
        }
        else
        {
            myRow.setColumn("epersongroup_id", g.getID());
        }
    }

    /**
     * @return the group the policy grants to, or null
     */
    public Group getGroup() throws SQLException
    {
        // The NULL check comes first, so an absent group is not read as a number.
        if (myRow.isColumnNull("epersongroup_id"))
        {
            return null;
        }
        return Group.find(myContext, myRow.getIntColumn("epersongroup_id"));
    }

    /**
     * @param e
     *            the e-person the policy grants to, or null for none
     */
    public void setEPerson(EPerson e)
    {
        if (e == null)
        {
            myRow.setColumnNull("eperson_id");
        }
        else
        {
            myRow.setColumn("eperson_id", e.getID());
        }
    }

    /**
     * @param d
     *            the first day of the policy, or null for no limit
     */
    public void setStartDate(Date d)
    {
        // AuthorizeManager compares start_date and end_date with CURDATE() using <= and >=. So
        // only the day counts, and a policy is in force on both its start and its end day.
        myRow.setColumn("start_date", d);
    }

    /**
     * @param d
     *            the last day of the policy, or null for no limit
     */
    public void setEndDate(Date d)
    {
        myRow.setColumn("end_date", d);
    }

    public Date getStartDate()
    {
        return myRow.getDateColumn("start_date");
    }

    public Date getEndDate()
    {
        return myRow.getDateColumn("end_date");
    }

    /**
     * Write the changes to the database.
     */
    public void update() throws SQLException, AuthorizeException
    {
        // Nothing from the setters reaches the database before this call. addPolicy calls it last,
        // after all the fields are set.
        DatabaseManager.update(myContext, myRow);
    }

    /**
     * Delete the policy from the database.
     */
    public void delete() throws SQLException
    {
        DatabaseManager.delete(myContext, myRow);
    }
}
