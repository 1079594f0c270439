package org.quamevex.content;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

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
 * A collection of items, in one or more communities. Kept in the table
 * collection; linked to its communities by community2collection and to its
 * items by collection2item.
 */
public class Collection extends DSpaceObject
{
    /** log4j category */
    private static Logger log = Logger.getLogger(Collection.class);

    /** The context the collection was read in */
    private Context ourContext;

    /** The row of the collection */
    private TableRow collectionRow;

    /** The handle, once known */
    private String handle;

    /**
     * Construct a collection from its row and keep it in the context.
     */
    public Collection(Context context, TableRow row) throws SQLException
    {
        ourContext = context;
        collectionRow = row;
        // Cached here so that find() and fromRows() give back this one object for the id within
        // the context.
        context.cache(this, row.getIntColumn("collection_id"));
    }

    /**
     * @return the collection with the id, or null
     */
    public static Collection find(Context context, int id) throws SQLException
    {
        Collection fromCache = (Collection) context.fromCache(Collection.class, id);
        if (fromCache != null)
        {
            return fromCache;
        }
        TableRow row = DatabaseManager.find(context, "collection", id);
        return (row == null) ? null : new Collection(context, row);
    }

    /** The collections of rows of the table collection, cached ones reused */
    static Collection[] fromRows(Context context, List rows) throws SQLException
    {
        Collection[] collections = new Collection[rows.size()];
        for (int i = 0; i < collections.length; i++)
        {
            TableRow row = (TableRow) rows.get(i);
            // Cached collections are reused, so changes not yet saved on them stay visible to the
            // caller.
            collections[i] = (Collection) context.fromCache(Collection.class, row.getIntColumn("collection_id"));
            if (collections[i] == null)
            {
                collections[i] = new Collection(context, row);
            }
        }
        return collections;
    }

    /**
     * @return all collections, by name
     */
    public static Collection[] findAll(Context context) throws SQLException
    {
        return fromRows(context, DatabaseManager.queryTable(context, "collection",
                "SELECT * FROM collection ORDER BY name").toList());
    }

    /**
     * Create a collection, with a handle, in no community yet. The caller
     * checks the right to add it where it goes.
     */
    public static Collection create(Context context) throws SQLException
    {
        Collection c = new Collection(context, DatabaseManager.create(context, "collection"));
        // The handle is made right after the row and kept, so getHandle() needs no query for a new
        // collection.
        c.handle = HandleManager.createHandle(context, c);
        log.info(LogManager.getHeader(context, "create_collection", "collection_id="
                + c.getID() + ",handle=" + c.handle));
        return c;
    }

    /**
     * Find the collections on which the current user may do an action; an
     * administrator may do it on all.
     *
     * @param parent
     *            the community whose collections are searched, or null for
     *            all collections
     * @param action
     *            the action, such as Constants.ADD
     * @param request
     *            the request of the user
     */
    public static Collection[] findAuthorized(Context context, Community parent,
            int action, HttpServletRequest request) throws SQLException
    {
        Collection[] candidates = (parent == null) ? findAll(context) : parent.getCollections();
        // Administrators get every candidate, with no check per collection.
        if (AuthorizeManager.isAdmin(context))
        {
            return candidates;
        }
        List<Collection> authorized = new ArrayList<Collection>();
        for (Collection c : candidates)
        {
            // The boolean check does not throw. Collections without the right are simply left out,
            // and the others keep their order in candidates.
            if (AuthorizeManager.authorizeActionBoolean(context, c, action))
            {
                authorized.add(c);
            }
        }
        return authorized.toArray(new Collection[authorized.size()]);
    }

    public int getType()
    {
        return Constants.COLLECTION;
    }

    public int getID()
    {
        return collectionRow.getIntColumn("collection_id");
    }

    /**
     * @return the handle of the collection, or null
     */
    public String getHandle()
    {
        // Looked up once. After an SQLException the handle stays null, the error is only logged,
        // and the next call tries again.
        if (handle == null)
        {
            try
            {
                handle = HandleManager.findHandle(ourContext, this);
            }
            catch (SQLException e)
            {
                log.error("Can't read the handle of collection " + getID(), e);
            }
        }
        return handle;
    }

    /**
     * @param field
     *            a column of the collection, such as "name"
     * @return its value, or null
     */
    public String getMetadata(String field)
    {
        return collectionRow.getStringColumn(field);
    }

    /**
     * Set a column of the collection, such as "name"; kept by update().
     */
    public void setMetadata(String field, String value)
    {
        collectionRow.setColumn(field, value);
    }

    /**
     * Write the changes to the database.
     */
    public void update() throws SQLException
    {
        DatabaseManager.update(ourContext, collectionRow);
    }

    /**
     * @return the communities the collection is in, the first mapped first
     */
    public Community[] getCommunities() throws SQLException
    {
        return Community.fromRows(ourContext, DatabaseManager.queryTable(ourContext, "community",
                "SELECT community.* FROM community, community2collection"
                + " WHERE community2collection.community_id=community.community_id"
                + " AND community2collection.collection_id=? ORDER BY community2collection.id",
                getID()).toList());
    }

    /**
     * @return the first community the collection is in, or null
     */
    public Community getCommunity() throws SQLException
    {
        Community[] communities = getCommunities();
        // The first community is the one mapped first, by community2collection.id.
        return (communities.length == 0) ? null : communities[0];
    }

    /**
     * @return the name of the collection after the names of its first
     *         community and that community's parents, as "Community /
     *         Sub-community / Collection"
     */
    public String getNameFullPath() throws SQLException
    {
        StringBuffer path = new StringBuffer();
        Community community = getCommunity();
        if (community != null)
        {
            // Each community from getReversedParents(true) adds its name and " / ", for example
            // "Science / Physics / " before "Theses".
            for (Community c : community.getReversedParents(true))
            {
                path.append(c.getMetadata("name")).append(" / ");
            }
        }
        // With no community the path is just the collection's name.
        return path.append(getMetadata("name")).toString();
    }

    /**
     * @return the items of the collection in the archive, withdrawn ones
     *         included
     */
    public ItemIterator getItems() throws SQLException
    {
        // Only items with in_archive=1 are returned; withdrawn items are not filtered out.
        return new ItemIterator(ourContext, DatabaseManager.queryTable(ourContext, "item",
                "SELECT item.* FROM item, collection2item WHERE collection2item.item_id=item.item_id"
                + " AND collection2item.collection_id=? AND item.in_archive=1 ORDER BY item.item_id",
                getID()));
    }

    /**
     * Put an item into the collection and into the collection's communities
     * and their parents. Needs ADD on the collection.
     */
    public void addItem(Item item) throws SQLException, AuthorizeException
    {
        // Checked before any insert, so a call without ADD changes nothing.
        AuthorizeManager.authorizeAction(ourContext, this, Constants.ADD);
        // NOT EXISTS makes the insert a no-op when the item is already in the collection, so
        // adding twice leaves one row.
        DatabaseManager.updateQuery(ourContext,
                "INSERT INTO collection2item (collection_id, item_id) SELECT ?, ? FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM collection2item WHERE collection_id=? AND item_id=?)",
                getID(), item.getID(), getID(), item.getID());
        // The item also goes into every community of the collection and all of each community's
        // parents, each at most once, thanks to NOT EXISTS.
        for (Community community : getCommunities())
        {
            for (Community c : community.getReversedParents(true))
            {
                DatabaseManager.updateQuery(ourContext,
                        "INSERT INTO community2item (community_id, item_id) SELECT ?, ? FROM DUAL"
                        + " WHERE NOT EXISTS (SELECT 1 FROM community2item WHERE community_id=? AND item_id=?)",
                        c.getID(), item.getID(), c.getID(), item.getID());
            }
        }
        log.info(LogManager.getHeader(ourContext, "add_item", "collection_id=" + getID()
                + ",item_id=" + item.getID()));
    }

    /**
     * Take an item out of the collection; an item left in no collection is
     * deleted. Needs REMOVE on the collection.
     */
    public void removeItem(Item item) throws SQLException, AuthorizeException
    {
        AuthorizeManager.authorizeAction(ourContext, this, Constants.REMOVE);
        // unmapItem itself checks nothing; delete() uses it after checking DELETE rather than
        // REMOVE.
        unmapItem(item);
    }

    private void unmapItem(Item item) throws SQLException
    {
        DatabaseManager.updateQuery(ourContext,
                "DELETE FROM collection2item WHERE collection_id=? AND item_id=?", getID(), item.getID());
        log.info(LogManager.getHeader(ourContext, "remove_item", "collection_id=" + getID()
                + ",item_id=" + item.getID()));
        // The item is deleted only when no collection2item row is left for it in any collection.
        if (DatabaseManager.querySingle(ourContext,
                "SELECT * FROM collection2item WHERE item_id=?", item.getID()) == null)
        {
            item.delete();
        }
    }

    /**
     * Make (or find) the group COLLECTION_&lt;id&gt;_SUBMIT and give it ADD
     * on the collection.
     *
     * @return the group
     */
    public Group createSubmitters() throws SQLException, AuthorizeException
    {
        Group g = submitters(ourContext, this, "COLLECTION_");
        // The group id is written to the submitter column and saved at once.
        collectionRow.setColumn("submitter", g.getID());
        update();
        return g;
    }

    /** Make (or find) the submitters group of an object and give it ADD on it */
    static Group submitters(Context context, DSpaceObject dso, String prefix)
            throws SQLException, AuthorizeException
    {
        // For example, collection 42 with prefix "COLLECTION_" gives "COLLECTION_42_SUBMIT". The
        // prefix lets other object types reuse this method.
        String name = prefix + dso.getID() + "_SUBMIT";
        Group g = Group.findByName(context, name);
        if (g == null)
        {
            g = Group.create(context);
            g.setName(name);
            g.update();
        }
        // Runs whether the group was found or just made.
        AuthorizeManager.addPolicy(context, dso, Constants.ADD, g);
        return g;
    }

    /**
     * Delete the collection: its items that are in no other collection, its
     * links to communities, its handle. Needs DELETE on the collection.
     */
    public void delete() throws SQLException, AuthorizeException
    {
        AuthorizeManager.authorizeAction(ourContext, this, Constants.DELETE);
        // The item ids are read into a list first, so the deletes in unmapItem do not run while
        // this query is being read.
        for (Object row : DatabaseManager.query(ourContext,
                "SELECT item_id FROM collection2item WHERE collection_id=?", getID()).toList())
        {
            // Each item leaves this collection and is deleted only if it is in no other.
            unmapItem(Item.find(ourContext, ((TableRow) row).getIntColumn("item_id")));
        }
        // Items are handled first, then the community links, the handle and, last, the row.
        DatabaseManager.updateQuery(ourContext, "DELETE FROM community2collection WHERE collection_id=?", getID());
        DatabaseManager.updateQuery(ourContext,
                "DELETE FROM handle WHERE resource_type_id=? AND resource_id=?", getType(), getID());
        DatabaseManager.delete(ourContext, collectionRow);
        // Taken out of the cache, so find() in this context no longer returns the deleted
        // collection.
        ourContext.removeCached(this, getID());
        log.info(LogManager.getHeader(ourContext, "delete_collection", "collection_id=" + getID()));
    }
}
