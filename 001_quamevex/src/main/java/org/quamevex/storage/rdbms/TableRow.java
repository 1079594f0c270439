package org.quamevex.storage.rdbms;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A row of a database table: its column values, keyed by lower-case column
 * name.
 */
public class TableRow
{
    /** The table this row belongs to, or null for a row of a free query */
    private String table;

    /** Column values, in column order */
    private Map<String, Object> data = new LinkedHashMap<String, Object>();

    /**
     * Constructor
     *
     * @param table
     *            the table of the row
     * @param columns
     *            the names of the columns of the row
     */
    public TableRow(String table, List columns)
    {
        // The table and column names are lower-cased so every lookup ignores case.
        this.table = (table == null) ? null : table.toLowerCase();
        for (Object column : columns)
        {
            // Every column starts as null, so a new row reads as NULL until it is set.
            data.put(column.toString().toLowerCase(), null);
        }
    }

    /**
     * @return the table of this row, or null
     */
    public String getTable()
    {
        return table;
    }

    /**
     * @return true if the row has the column
     */
    public boolean hasColumn(String column)
    {
        return data.containsKey(column.toLowerCase());
    }

    /**
     * @return the raw value of the column
     */
    public Object getColumn(String column)
    {
        return data.get(column.toLowerCase());
    }

    /**
     * @return true if the column holds NULL
     */
    public boolean isColumnNull(String column)
    {
        return getColumn(column) == null;
    }

    /**
     * Get an int column; -1 when it is NULL.
     */
    public int getIntColumn(String column)
    {
        // check throws IllegalArgumentException for an unknown column, whereas getColumn returns
        // null.
        Object value = check(column);
        if (value == null)
        {
            // A stored -1 cannot be told from NULL here; use isColumnNull.
            return -1;
        }
        if (value instanceof Number)
        {
            // Wider values are truncated, e.g. 4294967297 gives 1.
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean)
        {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        }
        // Text that is not a number throws NumberFormatException.
        return Integer.parseInt(value.toString().trim());
    }

    /**
     * Get a long column; -1 when it is NULL.
     */
    public long getLongColumn(String column)
    {
        Object value = check(column);
        if (value == null)
        {
            return -1;
        }
        if (value instanceof Number)
        {
            return ((Number) value).longValue();
        }
        return Long.parseLong(value.toString().trim());
    }

    /**
     * Get a String column; null when it is NULL.
     */
    public String getStringColumn(String column)
    {
        Object value = check(column);
        return (value == null) ? null : value.toString();
    }

    /**
     * Get a boolean column; false when it is NULL.
     */
    public boolean getBooleanColumn(String column)
    {
        Object value = check(column);
        if (value instanceof Boolean)
        {
            return ((Boolean) value).booleanValue();
        }
        // NULL, "", "0" and "false" in any case give false; any other text, e.g. "1", "t" or
        // "yes", gives true.
        return value != null && !"0".equals(value.toString().trim())
                && !"false".equalsIgnoreCase(value.toString().trim())
                && value.toString().trim().length() > 0;
    }

    /**
     * Get a date column; null when it is NULL.
     */
    public Date getDateColumn(String column)
    {
        Object value = check(column);
        // java.time values are converted to java.sql types. Any other value that is not a Date
        // makes the cast throw ClassCastException.
        if (value instanceof java.time.LocalDateTime)
        {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) value);
        }
        if (value instanceof java.time.LocalDate)
        {
            return java.sql.Date.valueOf((java.time.LocalDate) value);
        }
        return (Date) value;
    }

    public void setColumn(String column, int value)
    {
        put(column, Integer.valueOf(value));
    }

    public void setColumn(String column, long value)
    {
        put(column, Long.valueOf(value));
    }

    public void setColumn(String column, String value)
    {
        put(column, value);
    }

    public void setColumn(String column, Date value)
    {
        // Stored as a Timestamp so the time of day is kept, as bind does for parameters.
        put(column, (value == null) ? null : new java.sql.Timestamp(value.getTime()));
    }

    /**
     * Set a column to NULL.
     */
    public void setColumnNull(String column)
    {
        put(column, null);
    }

    /** Store a value read from the database */
    void setRaw(String column, Object value)
    {
        // Unlike put this skips check, so it can add columns that the constructor did not list.
        data.put(column.toLowerCase(), value);
    }

    private void put(String column, Object value)
    {
        check(column);
        data.put(column.toLowerCase(), value);
    }

    private Object check(String column)
    {
        String key = column.toLowerCase();
        if (!data.containsKey(key))
        {
            throw new IllegalArgumentException("No such column " + column);
        }
        return data.get(key);
    }

    public String toString()
    {
        return table + " " + data;
    }
}
