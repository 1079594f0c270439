package org.quamevex.content;

import java.sql.SQLException;

import org.quamevex.core.Context;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;

/**
 * The format of a bitstream, from the table bitstreamformatregistry.
 */
public class BitstreamFormat
{
    /** The row of the format */
    private TableRow formatRow;

    BitstreamFormat(TableRow row)
    {
        // Formats are not cached, so every find builds a new object.
        formatRow = row;
    }

    /** The format with the id, or null */
    static BitstreamFormat find(Context context, int id) throws SQLException
    {
        TableRow row = DatabaseManager.find(context, "bitstreamformatregistry", id);
        // Null when no row has the id.
        return (row == null) ? null : new BitstreamFormat(row);
    }

    /**
     * @return true for a format the repository uses for itself (such as the
     *         licence), which is not shown to users
     */
    public boolean isInternal()
    {
        // Read from the row, so the value is the one read when the format was found.
        return formatRow.getBooleanColumn("internal");
    }
}
