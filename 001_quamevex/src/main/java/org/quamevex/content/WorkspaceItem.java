package org.quamevex.content;

import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.authorize.AuthorizeManager;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.core.LogManager;
import org.quamevex.eperson.EPerson;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;

/**
 * An item being submitted to a collection, before the workflow installs it.
 * Kept in the table workspaceitem.
 */
public class WorkspaceItem implements InProgressSubmission
{
    /** log4j category */
    private static Logger log = Logger.getLogger(WorkspaceItem.class);

    /** The context the workspace item was read in */
    private Context ourContext;

    /** The row of the workspace item */
    private TableRow wiRow;

    /** The item being submitted */
    private Item item;

    /** The collection the item is submitted to */
    private Collection collection;

    /**
     * The item and collection are used as given. They are not checked against the row's item_id
     * and collection_id.
     */
    WorkspaceItem(Context context, TableRow row, Item item, Collection collection)
    {
        ourContext = context;
        wiRow = row;
        this.item = item;
        this.collection = collection;
    }

    /**
     * Start a submission to a collection: a new item, submitted by the
     * current user, not yet in the archive. Needs ADD on the collection.
     *
     * @param template
     *            whether to copy the collection's template item; collections
     *            keep no template item here, so it changes nothing
     * @return the new workspace item
     */
    public static WorkspaceItem create(Context context, Collection coll,
            boolean template) throws SQLException, AuthorizeException
    {
        // Checked before anything is created, so a refused user leaves no new item or workspace
        // row behind.
        AuthorizeManager.authorizeAction(context, coll, Constants.ADD);
        // The item must exist first because the workspace row stores its id.
        Item item = Item.create(context);
        TableRow row = DatabaseManager.create(context, "workspaceitem");
        row.setColumn("item_id", item.getID());
        row.setColumn("collection_id", coll.getID());
        DatabaseManager.update(context, row);
        log.info(LogManager.getHeader(context, "create_workspace_item", "workspace_item_id="
                + row.getIntColumn("workspace_item_id") + ",item_id=" + item.getID()
                + ",collection_id=" + coll.getID()));
        return new WorkspaceItem(context, row, item, coll);
    }

    /**
     * @return the workspace items whose items the e-person submitted, the
     *         oldest first
     */
    public static WorkspaceItem[] findByEPerson(Context context, EPerson ep)
            throws SQLException
    {
        // Joined to item because the submitter is kept on the item, not on the workspace row.
        // Ordered by workspace_item_id.
        List rows = DatabaseManager.queryTable(context, "workspaceitem",
                "SELECT workspaceitem.* FROM workspaceitem, item WHERE item.item_id=workspaceitem.item_id"
                + " AND item.submitter_id=? ORDER BY workspaceitem.workspace_item_id", ep.getID()).toList();
        WorkspaceItem[] wsis = new WorkspaceItem[rows.size()];
        for (int i = 0; i < wsis.length; i++)
        {
            TableRow row = (TableRow) rows.get(i);
            // Each row costs two more lookups, one for its item and one for its collection.
            wsis[i] = new WorkspaceItem(context, row, Item.find(context, row.getIntColumn("item_id")),
                    Collection.find(context, row.getIntColumn("collection_id")));
        }
        return wsis;
    }

    public Item getItem()
    {
        return item;
    }

    public Collection getCollection()
    {
        return collection;
    }

    /**
     * Delete the workspace item and its item.
     */
    public void deleteAll() throws SQLException
    {
        // The item goes first. If its delete throws, the workspace row stays and still names the
        // item.
        item.delete();
        deleteWrapper();
    }

    /**
     * Delete the workspace item only, leaving its item (as when the item is
     * installed).
     */
    public void deleteWrapper() throws SQLException
    {
        // The id is read before the delete so it can still be logged.
        int id = wiRow.getIntColumn("workspace_item_id");
        DatabaseManager.delete(ourContext, "workspaceitem", id);
        log.info(LogManager.getHeader(ourContext, "delete_workspace_item",
                "workspace_item_id=" + id + ",item_id=" + item.getID()));
    }
}
