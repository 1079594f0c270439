package org.quamevex.storage.rdbms;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Walks over the rows of a query, reading them one by one as TableRows.
 */
public class TableRowIterator
{
    /** The results of the query */
    private ResultSet results;

    /** The statement the results come from */
    private Statement statement;

    /** The table of the rows, or null */
    private String table;

    /** Whether the next row is read and not yet handed out */
    private boolean hasAdvanced = false;

    /** Whether there is a next row */
    private boolean hasNext = false;

    TableRowIterator(ResultSet results, Statement statement, String table)
    {
        this.results = results;
        this.statement = statement;
        this.table = table;
    }

    /**
     * @return true if there is another row
     */
    public boolean hasNext() throws SQLException
    {
        if (results == null)
        {
            return false;
        }
        // Reads ahead only once per row, so calling hasNext repeatedly never skips a row.
        if (!hasAdvanced)
        {
            hasNext = results.next();
            hasAdvanced = true;
            if (!hasNext)
            {
                // The statement is released as soon as the rows run out, so a caller that reads
                // until hasNext is false does not need to call close.
                close();
            }
        }
        return hasNext;
    }

    /**
     * @return the next row, or null when there is none
     */
    public TableRow next() throws SQLException
    {
        if (!hasNext())
        {
            return null;
        }
        // Clearing the flag makes the next hasNext call move the result set forward.
        hasAdvanced = false;
        return DatabaseManager.process(results, table);
    }

    /**
     * @return all remaining rows as a list of TableRow
     */
    public List toList() throws SQLException
    {
        List<TableRow> rows = new ArrayList<TableRow>();
        while (hasNext())
        {
            rows.add(next());
        }
        // By now hasNext has usually closed the iterator already. The second close only matters
        // when there were no results.
        close();
        return rows;
    }

    /**
     * Release the statement and its results.
     */
    public void close()
    {
        try
        {
            if (statement != null)
            {
                statement.close();
            }
        }
        catch (SQLException e)
        {
            // nothing more to release
        }
        // With results null, hasNext returns false and next returns null from here on. Calling
        // close again does no harm.
        results = null;
        statement = null;
    }
}
