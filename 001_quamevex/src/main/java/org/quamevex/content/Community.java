package org.quamevex.content;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.authorize.AuthorizeManager;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.core.LogManager;
import org.quamevex.eperson.Group;
import org.quamevex.handle.HandleManager;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;

/**
 * A community: a unit holding sub-communities and collections. Kept in the
 * table community; linked to its sub-communities by community2community, to
 * its collections by community2collection, to its items by community2item
 * and to fields by community2field.
 */
public class Community extends DSpaceObject
{
    /** log4j category */
    private static Logger log = Logger.getLogger(Community.class);

    /** The context the community was read in */
    private Context ourContext;

    /** The row of the community */
    private TableRow communityRow;

    /** The handle, once known */
    private String handle;

    /**
     * Construct a community from its row and keep it in the context.
     */
    public Community(Context context, TableRow row) throws SQLException
    {
        ourContext = context;
        communityRow = row;
        // Registering in the context cache at construction lets find and fromRows return this same
        // object for the id. Changes made by setMetadata but not yet written by update() are then
        // seen by every reader in the context.
        context.cache(this, row.getIntColumn("community_id"));
    }

    /**
     * @return the community with the id, or null
     */
    public static Community find(Context context, int id) throws SQLException
    {
        // The cache is checked first so that a community already read in this context is never
        // read as a second object.
        Community fromCache = (Community) context.fromCache(Community.class, id);
        if (fromCache != null)
        {
            return fromCache;
        }
        TableRow row = DatabaseManager.find(context, "community", id);
        return (row == null) ? null : new Community(context, row);
    }

    /** The communities of rows of the table community, cached ones reused */
    static Community[] fromRows(Context context, List rows) throws SQLException
    {
        Community[] communities = new Community[rows.size()];
        for (int i = 0; i < communities.length; i++)
        {
            TableRow row = (TableRow) rows.get(i);
            // The cached object is reused instead of the fresh row, so unsaved changes to it are
            // not hidden behind another copy.
            communities[i] = (Community) context.fromCache(Community.class, row.getIntColumn("community_id"));
            if (communities[i] == null)
            {
                communities[i] = new Community(context, row);
            }
        }
        return communities;
    }

    /**
     * @return all communities, by name
     */
    public static Community[] findAll(Context context) throws SQLException
    {
        return fromRows(context, DatabaseManager.queryTable(context, "community",
                "SELECT * FROM community ORDER BY name").toList());
    }

    /**
     * @param code
     *            a unit code
     * @return the first community whose comma-separated code list holds the
     *         code (case ignored), or null
     */
    public static Community findByCode(Context context, String code)
            throws SQLException
    {
        // The stored list and the pattern are both wrapped in commas, so only whole codes match.
        // For example, "ab" matches the stored list "AB,cd" because ",ab,cd," contains ",ab,". It
        // does not match "abc". The code must not be null. When several communities match, the
        // lowest id wins.
        Community[] found = fromRows(context, DatabaseManager.queryTable(context, "community",
                "SELECT * FROM community WHERE concat(',',lower(code),',') LIKE ? ORDER BY community_id",
                "%," + code.toLowerCase() + ",%").toList());
        return (found.length == 0) ? null : found[0];
    }

    /**
     * Create a community, with a handle. A top community (no parent) may be
     * created by an administrator only; a sub-community needs ADD on its
     * parent.
     *
     * @param parent
     *            the parent community, or null for a top community
     */
    public static Community create(Context context, Community parent)
            throws SQLException, AuthorizeException
    {
        // Both permission checks run before any row is written, so a refused call leaves no
        // community or handle behind.
        if (parent == null && !AuthorizeManager.isAdmin(context))
        {
            throw new AuthorizeException("Only administrators can create communities");
        }
        if (parent != null)
        {
            AuthorizeManager.authorizeAction(context, parent, Constants.ADD);
        }
        Community c = new Community(context, DatabaseManager.create(context, "community"));
        // The handle is made before any parent link is written. It is kept on the object, so
        // getHandle needs no query for it.
        c.handle = HandleManager.createHandle(context, c);
        if (parent != null)
        {
            // This link row is the only thing that makes the new community a sub-community.
            // Without a parent it stays a top community.
            DatabaseManager.updateQuery(context,
                    "INSERT INTO community2community (parent_comm_id, child_comm_id) VALUES (?,?)",
                    parent.getID(), c.getID());
        }
        log.info(LogManager.getHeader(context, "create_community", "community_id="
                + c.getID() + ",handle=" + c.handle));
        return c;
    }

    public int getType()
    {
        return Constants.COMMUNITY;
    }

    public int getID()
    {
        return communityRow.getIntColumn("community_id");
    }

    /**
     * @return the handle of the community, or null
     */
    public String getHandle()
    {
        // The handle is read lazily and then kept. On an SQLException the error is logged and null
        // is returned. Because handle stays null, the next call tries the read again.
        if (handle == null)
        {
            try
            {
                handle = HandleManager.findHandle(ourContext, this);
            }
            catch (SQLException e)
            {
                log.error("Can't read the handle of community " + getID(), e);
            }
        }
        return handle;
    }

    /**
     * @param field
     *            a column of the community, such as "name"
     * @return its value, or null
     */
    public String getMetadata(String field)
    {
        return communityRow.getStringColumn(field);
    }

    /**
     * Set a column of the community, such as "name" or "code"; kept by
     * update().
     */
    public void setMetadata(String field, String value)
    {
        communityRow.setColumn(field, value);
    }

    /**
     * Write the changes to the database.
     */
    public void update() throws SQLException
    {
        DatabaseManager.update(ourContext, communityRow);
    }

    /**
     * @return the direct sub-communities, by name
     */
    public Community[] getSubcommunities() throws SQLException
    {
        return fromRows(ourContext, DatabaseManager.queryTable(ourContext, "community",
                "SELECT community.* FROM community, community2community"
                + " WHERE community2community.child_comm_id=community.community_id"
                + " AND community2community.parent_comm_id=? ORDER BY community.name", getID())
                .toList());
    }

    /**
     * @return the collections of the community, by name
     */
    public Collection[] getCollections() throws SQLException
    {
        return Collection.fromRows(ourContext, DatabaseManager.queryTable(ourContext, "collection",
                "SELECT collection.* FROM collection, community2collection"
                + " WHERE community2collection.collection_id=collection.collection_id"
                + " AND community2collection.community_id=? ORDER BY collection.name", getID())
                .toList());
    }

    /**
     * Create a collection in this community. Needs ADD on the community.
     *
     * @return the new collection
     */
    public Collection createCollection() throws SQLException, AuthorizeException
    {
        // The permission check comes before Collection.create, so a refused call leaves no
        // collection behind.
        AuthorizeManager.authorizeAction(ourContext, this, Constants.ADD);
        Collection c = Collection.create(ourContext);
        DatabaseManager.updateQuery(ourContext,
                "INSERT INTO community2collection (community_id, collection_id) VALUES (?,?)",
                getID(), c.getID());
        return c;
    }

    /**
     * @param includeSelf
     *            whether this community ends the list
     * @return the parent communities, the top one first
     */
    public Community[] getReversedParents(boolean includeSelf) throws SQLException
    {
        LinkedList<Community> chain = new LinkedList<Community>();
        if (includeSelf)
        {
            chain.add(this);
        }
        // The walk follows only the first parent at each level, the one with the lowest
        // community2community.id. The links must form no cycle, or this loop does not end. For
        // example, with A > B > C and includeSelf on C, the chain grows [C], then [B,C], then
        // [A,B,C].
        Community[] parents = getParents(this);
        while (parents.length > 0)
        {
            chain.addFirst(parents[0]);
            parents = getParents(parents[0]);
        }
        return chain.toArray(new Community[chain.size()]);
    }

    private Community[] getParents(Community child) throws SQLException
    {
        return fromRows(ourContext, DatabaseManager.queryTable(ourContext, "community",
                "SELECT community.* FROM community, community2community"
                + " WHERE community2community.parent_comm_id=community.community_id"
                + " AND community2community.child_comm_id=? ORDER BY community2community.id",
                child.getID()).toList());
    }

    /**
     * Make (or find) the group COMMUNITY_&lt;id&gt;_SUBMIT and give it ADD
     * on the community.
     *
     * @return the group
     */
    public Group createSubmitters() throws SQLException, AuthorizeException
    {
        // The group-making logic is shared with collections. The prefix "COMMUNITY_" gives the
        // group its name.
        return Collection.submitters(ourContext, this, "COMMUNITY_");
    }

    /**
     * @return the fields (Field) linked to the community
     */
    public List getFields() throws SQLException
    {
        return fields("SELECT field.* FROM field, community2field WHERE community2field.field_id=field.field_id"
                + " AND community2field.community_id=? ORDER BY field.field_id");
    }

    /**
     * @return the fields (Field) not linked to the community
     */
    public List getNotFields() throws SQLException
    {
        // The complement of getFields. Every field falls in exactly one of the two lists for this
        // community.
        return fields("SELECT * FROM field WHERE field_id NOT IN"
                + " (SELECT field_id FROM community2field WHERE community_id=?) ORDER BY field_id");
    }

    private List fields(String query) throws SQLException
    {
        List<Field> fields = new ArrayList<Field>();
        for (Object row : DatabaseManager.queryTable(ourContext, "field", query, getID()).toList())
        {
            fields.add(new Field((TableRow) row));
        }
        return fields;
    }

    /**
     * Link a field to the community, unless it is linked already.
     */
    public void addField(int fieldId) throws SQLException
    {
        // INSERT ... SELECT FROM DUAL WHERE NOT EXISTS turns a repeated call into a no-op. Through
        // this method, a field is linked at most once to each community.
        DatabaseManager.updateQuery(ourContext,
                "INSERT INTO community2field (community_id, field_id) SELECT ?, ? FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM community2field WHERE community_id=? AND field_id=?)",
                getID(), fieldId, getID(), fieldId);
    }

    /**
     * Unlink a field from the community.
     */
    public void deleteField(int fieldId) throws SQLException
    {
        // Deleting a field that is not linked changes no row and raises no error.
        DatabaseManager.updateQuery(ourContext,
                "DELETE FROM community2field WHERE community_id=? AND field_id=?", getID(), fieldId);
    }

    /**
     * @return the number of items of the community and its sub-communities
     *         that are in the archive and not withdrawn
     */
    public int getItemCnt() throws SQLException
    {
        return countItems("");
    }

    /**
     * @return the number of those items (see getItemCnt) that have an
     *         ORIGINAL bundle with at least one bitstream
     */
    public int getItemCntBundle() throws SQLException
    {
        // Only items with at least one bitstream in a bundle named exactly ORIGINAL pass this
        // condition.
        return countItems(" AND EXISTS (SELECT 1 FROM item2bundle ib, bundle b, bundle2bitstream bb"
                + " WHERE ib.item_id=i.item_id AND b.bundle_id=ib.bundle_id AND b.name='ORIGINAL'"
                + " AND bb.bundle_id=b.bundle_id)");
    }

    private int countItems(String condition) throws SQLException
    {
        // Breadth-first walk that gathers the ids of this community and all its descendants. Each
        // subcommunity level costs one query. A community reached through two parents is listed
        // twice, which the IN list tolerates. The links must form no cycle.
        List<Object> ids = new ArrayList<Object>();
        LinkedList<Community> todo = new LinkedList<Community>();
        todo.add(this);
        while (!todo.isEmpty())
        {
            Community c = todo.removeFirst();
            ids.add(c.getID());
            todo.addAll(Arrays.asList(c.getSubcommunities()));
        }
        // There is one placeholder per id, and the list always holds at least this community. For
        // example, 3 ids give "?,?,?".
        StringBuffer marks = new StringBuffer("?");
        for (int i = 1; i < ids.size(); i++)
        {
            marks.append(",?");
        }
        // COUNT(DISTINCT) counts an item mapped to several of these communities only once. The
        // appended condition may refer to the alias i.
        return DatabaseManager.querySingle(ourContext,
                "SELECT COUNT(DISTINCT i.item_id) AS cnt FROM item i, community2item c"
                + " WHERE c.item_id=i.item_id AND i.in_archive=1 AND i.withdrawn=0"
                + " AND c.community_id IN (" + marks + ")" + condition, ids.toArray())
                .getIntColumn("cnt");
    }
}
