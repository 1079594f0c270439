package org.quamevex.eperson;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.jsp.PageContext;

import org.quamevex.core.Context;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;

/**
 * A group of e-people, kept in the table epersongroup; its members are in
 * epersongroup2eperson. Group 0 (Anonymous) holds everyone, group 1 is the
 * administrators.
 */
public class Group
{
    /** Sort by id */
    public static final int ID = 0;

    /** Sort by name */
    public static final int NAME = 1;

    /** The context the group was read in */
    private Context myContext;

    /** The row of the group */
    private TableRow myRow;

    /**
     * The group caches itself under its id, so find, findByName and the other lookups give back
     * this object within the context.
     */
    Group(Context context, TableRow row)
    {
        myContext = context;
        myRow = row;
        context.cache(this, row.getIntColumn("eperson_group_id"));
    }

    /**
     * @return the group with the id, or null
     */
    public static Group find(Context context, int id) throws SQLException
    {
        Group cached = (Group) context.fromCache(Group.class, id);
        if (cached != null)
        {
            return cached;
        }
        return fromRow(context, DatabaseManager.find(context, "epersongroup", id));
    }

    /**
     * @return the group with the name, or null
     */
    public static Group findByName(Context context, String name)
            throws SQLException
    {
        // Only an exact name matches; whether case matters is up to the database.
        return fromRow(context, DatabaseManager.querySingle(context,
                "SELECT * FROM epersongroup WHERE name=?", name));
    }

    /**
     * @param sortField
     *            NAME or ID
     * @return all groups
     */
    public static Group[] findAll(Context context, int sortField)
            throws SQLException
    {
        return toArray(context, DatabaseManager.queryTable(context, "epersongroup",
                "SELECT * FROM epersongroup ORDER BY " + order(sortField)).toList());
    }

    /**
     * Find the groups whose name starts with the prefix and ends with the
     * suffix, and whose name or description holds the match text.
     *
     * @param sortField
     *            NAME or ID
     */
    public static Group[] findByQuery(Context context, String match,
            String prefix, String suffix, int sortField) throws SQLException
    {
        // The values are bound as parameters, but any % or _ inside match, prefix or suffix still
        // acts as a LIKE wildcard. The prefix pattern anchors the start of the name and the suffix
        // pattern anchors its end.
        String like = "%" + match + "%";
        return toArray(context, DatabaseManager.queryTable(context, "epersongroup",
                "SELECT * FROM epersongroup WHERE name LIKE ? AND name LIKE ?"
                        + " AND (name LIKE ? OR description LIKE ?) ORDER BY "
                        + order(sortField), prefix + "%", "%" + suffix, like, like)
                .toList());
    }

    /**
     * @return true if the e-person is a member of the group; everyone is a
     *         member of group 0
     */
    public static boolean epersonInGroup(Context context, int groupId,
            EPerson eperson) throws SQLException
    {
        // Group 0 returns true before any query is made, even for a null e-person.
        if (groupId == 0)
        {
            return true;
        }
        // Only a direct row in epersongroup2eperson counts. A null e-person is never a member of
        // any other group.
        return eperson != null && DatabaseManager.querySingle(context,
                "SELECT id FROM epersongroup2eperson WHERE eperson_group_id=? AND eperson_id=?",
                groupId, eperson.getID()) != null;
    }

    /**
     * Create a new group.
     */
    public static Group create(Context context) throws SQLException
    {
        return new Group(context, DatabaseManager.create(context, "epersongroup"));
    }

    private static String order(int sortField)
    {
        // Any sortField other than NAME sorts by id.
        return (sortField == NAME) ? "name" : "eperson_group_id";
    }

    private static Group fromRow(Context context, TableRow row)
    {
        if (row == null)
        {
            return null;
        }
        Group cached = (Group) context.fromCache(Group.class,
                row.getIntColumn("eperson_group_id"));
        return (cached != null) ? cached : new Group(context, row);
    }

    private static Group[] toArray(Context context, List rows)
    {
        Group[] groups = new Group[rows.size()];
        for (int i = 0; i < groups.length; i++)
        {
            groups[i] = fromRow(context, (TableRow) rows.get(i));
        }
        return groups;
    }

    /**
     * @return true if the e-person is a member of this group
     */
    public boolean isMember(EPerson eperson) throws SQLException
    {
        return epersonInGroup(myContext, getID(), eperson);
    }

    /**
     * Add an e-person to the group.
     */
    public void addMember(EPerson eperson) throws SQLException
    {
        // Nothing checks for an existing membership, so adding the same e-person twice inserts a
        // second row.
        DatabaseManager.updateQuery(myContext,
                "INSERT INTO epersongroup2eperson (eperson_group_id, eperson_id) VALUES (?, ?)",
                getID(), eperson.getID());
    }

    public int getID()
    {
        return myRow.getIntColumn("eperson_group_id");
    }

    public String getName()
    {
        return myRow.getStringColumn("name");
    }

    public void setName(String name)
    {
        myRow.setColumn("name", name);
    }

    /**
     * @return the name to show for the group: its description, or its name
     *         when it has none
     */
    public String getNameDesc(PageContext pageContext)
    {
        String desc = myRow.getStringColumn("description");
        // An empty description counts as none.
        return (desc == null || desc.length() == 0) ? getName() : desc;
    }

    /**
     * Write the changes to the database.
     */
    public void update() throws SQLException
    {
        DatabaseManager.update(myContext, myRow);
    }
}
