package org.quamevex.browse;

import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.quamevex.content.Item;
import org.quamevex.content.ItemIterator;
import org.quamevex.core.Context;
import org.quamevex.storage.rdbms.DatabaseManager;

/**
 * Builds the browse indexes anew from the items in the archive that are
 * not withdrawn. Run as <code>dsrun org.quamevex.browse.InitializeBrowse
 * [-n]</code>; the job queue passes -n for a browse-only run, which builds
 * the same tables.
 */
public class InitializeBrowse
{
    /** log4j category */
    private static Logger log = Logger.getLogger(InitializeBrowse.class);

    /**
     * Empty the browse tables and fill them again.
     */
    public static void main(String[] args) throws Exception
    {
        Context context = new Context();
        try
        {
            // The count is of items put in the indexes, not of items read.
            int count = rebuild(context);
            context.complete();
            System.out.println("InitializeBrowse: " + count + " items in the browse indexes");
        }
        finally
        {
            // Reached on success too. When rebuild throws, complete() was never called, so the
            // deletions are not completed.
            context.abort();
        }
    }

    /**
     * Empty the browse tables and fill them again, in the given context.
     *
     * @return the number of items put in
     */
    static int rebuild(Context context) throws SQLException
    {
        for (String table : Browse.TABLES)
        {
            // Every table is emptied before any item is added, so one run never indexes an item
            // twice.
            DatabaseManager.updateQuery(context, "DELETE FROM " + table);
        }
        int count = 0;
        ItemIterator items = Item.findAll(context);
        while (items.hasNext())
        {
            Item item = items.next();
            // Withdrawn items stay out of both the indexes and the count.
            if (!item.isWithdrawn())
            {
                Browse.itemAdded(context, item);
                count++;
            }
        }
        log.info("browse indexes built: " + count + " items");
        return count;
    }
}
