package org.quamevex.content;

import java.sql.SQLException;

import org.quamevex.core.Context;
import org.quamevex.storage.rdbms.TableRow;
import org.quamevex.storage.rdbms.TableRowIterator;

/**
 * Walks over the items of a query on the table item, reading each item as it
 * is reached.
 */
public class ItemIterator
{
    /** The context the items are read in */
    private Context ourContext;

    /** The item rows */
    private TableRowIterator itemRows;

    /**
     * @param context
     *            the context to read the items in
     * @param rows
     *            rows of the table item
     */
    public ItemIterator(Context context, TableRowIterator rows)
    {
        // Items are not read here; each one is built from its row only when next() reaches it.
        ourContext = context;
        itemRows = rows;
    }

    /**
     * @return true if there is another item
     */
    public boolean hasNext() throws SQLException
    {
        return itemRows.hasNext();
    }

    /**
     * @return the next item, or null when there is none
     */
    public Item next() throws SQLException
    {
        TableRow row = itemRows.next();
        // A null row is handed back as a null item, so callers should test hasNext() or check the
        // result.
        return (row == null) ? null : Item.fromRow(ourContext, row);
    }
}
