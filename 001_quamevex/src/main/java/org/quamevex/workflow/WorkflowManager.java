package org.quamevex.workflow;

import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.content.Collection;
import org.quamevex.content.DCDate;
import org.quamevex.content.Item;
import org.quamevex.content.WorkspaceItem;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.core.LogManager;
import org.quamevex.handle.HandleManager;

/**
 * Takes submitted items into the archive.
 */
public class WorkflowManager
{
    /** log4j category */
    private static Logger log = Logger.getLogger(WorkflowManager.class);

    /**
     * Install a submitted item into its collection at once, with no review
     * and no e-mail: it gets a handle (unless it has one), dc.date.accessioned and
     * dc.date.available (now), dc.identifier.uri (the handle URL), is put
     * into the collection and its communities and into the archive; the
     * workspace item is deleted.
     *
     * @return the installed item
     */
    public static Item startWithoutNotify(Context context, WorkspaceItem wsi)
            throws SQLException, AuthorizeException
    {
        Item item = wsi.getItem();
        Collection collection = wsi.getCollection();
        // An item that already has a handle keeps it. Only an item without one gets a new handle.
        String handle = (item.getHandle() != null) ? item.getHandle()
                : HandleManager.createHandle(context, item);
        // Both dates share one timestamp string.
        String now = new DCDate(new Date()).toString();
        item.addMetadata("dc", "date", "accessioned", null, now);
        item.addMetadata("dc", "date", "available", null, now);
        item.addMetadata("dc", "identifier", "uri", null,
                ConfigurationManager.getProperty("dspace.url") + "/handle/" + handle);
        // The item is placed in its collection and marked archived before being stored. The
        // workspace wrapper is deleted only after update.
        collection.addItem(item);
        item.setOwningCollection(collection);
        item.setArchived(true);
        item.update();
        wsi.deleteWrapper();
        log.info(LogManager.getHeader(context, "install_item", "item_id=" + item.getID()
                + ",collection_id=" + collection.getID() + ",handle=" + handle));
        return item;
    }
}
