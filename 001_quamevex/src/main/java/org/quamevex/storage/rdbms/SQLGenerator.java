package org.quamevex.storage.rdbms;

import java.util.Hashtable;
import java.util.TreeSet;

/**
 * Builds INSERT and UPDATE statements from column/value tables. The values
 * are written into the SQL as quoted strings, columns in name order.
 */
public class SQLGenerator
{
    /**
     * Build an INSERT statement.
     *
     * @param table
     *            the table to insert into
     * @param values
     *            column name to value
     * @return the complete statement
     */
    public static String toInsertSQL(String table, Hashtable values)
    {
        StringBuffer columns = new StringBuffer();
        StringBuffer data = new StringBuffer();
        // Columns are sorted by name, so a given set of columns always gives the same statement.
        // Columns and values share one iteration and stay paired. Keys must be mutually
        // comparable, such as Strings.
        for (Object column : new TreeSet(values.keySet()))
        {
            columns.append(columns.length() == 0 ? "" : ", ").append(column);
            data.append(data.length() == 0 ? "" : ", ").append(quote(values.get(column)));
        }
        return "INSERT INTO " + table + " (" + columns + ") VALUES (" + data + ")";
    }

    /**
     * Build an UPDATE statement.
     *
     * @param table
     *            the table to update
     * @param values
     *            column name to new value
     * @param where
     *            the condition, without the WHERE keyword
     * @return the complete statement
     */
    public static String toUpdateSQL(String table, Hashtable values, String where)
    {
        StringBuffer set = new StringBuffer();
        for (Object column : new TreeSet(values.keySet()))
        {
            set.append(set.length() == 0 ? "" : ", ").append(column).append("=")
                    .append(quote(values.get(column)));
        }
        // The condition is written as given, only trimmed.
        return "UPDATE " + table + " SET " + set + " WHERE " + where.trim();
    }

    /** A value as an SQL string literal */
    private static String quote(Object value)
    {
        // Hashtable holds no null values, so value is never null here. Example: O'Brien becomes
        // 'O''Brien' and a\b becomes 'a\\b'.
        return "'" + value.toString().replace("\\", "\\\\").replace("'", "''") + "'";
    }
}
