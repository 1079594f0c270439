package org.quamevex.handle;

import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.quamevex.content.Collection;
import org.quamevex.content.Community;
import org.quamevex.content.DSpaceObject;
import org.quamevex.content.Item;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.core.LogManager;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;

/**
 * Gives items, collections and communities their handles,
 * <code>&lt;handle.prefix&gt;/&lt;n&gt;</code> with n the id of the row in
 * the table handle, and finds the object of a handle.
 */
public class HandleManager
{
    /** log4j category */
    private static Logger log = Logger.getLogger(HandleManager.class);

    /**
     * Give an object a new handle.
     *
     * @return the handle
     */
    public static String createHandle(Context context, DSpaceObject dso)
            throws SQLException
    {
        // The row has to be made first because its generated handle_id is the number in the
        // handle. With prefix "p" and id 42 the handle is "p/42".
        TableRow row = DatabaseManager.create(context, "handle");
        String handle = ConfigurationManager.getProperty("handle.prefix") + "/"
                + row.getIntColumn("handle_id");
        row.setColumn("handle", handle);
        row.setColumn("resource_type_id", dso.getType());
        row.setColumn("resource_id", dso.getID());
        // Until this update the row holds no handle and no resource.
        DatabaseManager.update(context, row);
        log.info(LogManager.getHeader(context, "create_handle", "handle=" + handle
                + ",type=" + dso.getType() + ",id=" + dso.getID()));
        return handle;
    }

    /**
     * @return the item, collection or community with the handle, or null
     */
    public static DSpaceObject resolveToObject(Context context, String handle)
            throws SQLException
    {
        TableRow row = DatabaseManager.querySingle(context,
                "SELECT * FROM handle WHERE handle=?", handle);
        if (row == null)
        {
            return null;
        }
        int id = row.getIntColumn("resource_id");
        // Other types, such as bitstreams, resolve to null even though a row exists for them.
        switch (row.getIntColumn("resource_type_id"))
        {
        case Constants.ITEM:
            return Item.find(context, id);
        case Constants.COLLECTION:
            return Collection.find(context, id);
        case Constants.COMMUNITY:
            return Community.find(context, id);
        default:
            return null;
        }
    }

    /**
     * @return the handle of the object, or null when it has none
     */
    public static String findHandle(Context context, DSpaceObject dso)
            throws SQLException
    {
        // When an object has several handles, ORDER BY handle_id returns the oldest one.
        TableRow row = DatabaseManager.querySingle(context,
                "SELECT handle FROM handle WHERE resource_type_id=? AND resource_id=? ORDER BY handle_id",
                dso.getType(), dso.getID());
        return (row == null) ? null : row.getStringColumn("handle");
    }
}
