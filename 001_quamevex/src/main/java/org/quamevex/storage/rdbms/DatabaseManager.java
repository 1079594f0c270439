package org.quamevex.storage.rdbms;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;

/**
 * Executes SQL queries against the database configured in dspace.cfg and
 * reads and writes TableRows.
 */
public class DatabaseManager
{
    /** log4j category */
    private static Logger log = Logger.getLogger(DatabaseManager.class);

    /** Primary key column of each table, by lower-case table name */
    private static Map<String, String> primaryKeys = new HashMap<String, String>();

    /** Column names of each table, by lower-case table name */
    private static Map<String, List<String>> tableColumns = new HashMap<String, List<String>>();

    /**
     * Open a new connection to the database, with auto-commit off.
     *
     * @return a new connection
     */
    public static Connection getConnection() throws SQLException
    {
        try
        {
            // Loading the driver class registers it with DriverManager before the connection is
            // requested.
            Class.forName(ConfigurationManager.getProperty("db.driver"));
        }
        catch (ClassNotFoundException e)
        {
            throw new SQLException("No JDBC driver: " + e.getMessage());
        }
        Connection connection = DriverManager.getConnection(
                ConfigurationManager.getProperty("db.url"),
                ConfigurationManager.getProperty("db.username"),
                ConfigurationManager.getProperty("db.password"));
        // Nothing written on this connection is visible to others until the caller commits.
        connection.setAutoCommit(false);
        return connection;
    }

    /**
     * Run a query with the given parameters.
     *
     * @return the rows of the query; each row has the table of the first
     *         column of the result
     */
    public static TableRowIterator query(Context context, String query,
            Object... parameters) throws SQLException
    {
        return queryTable(context, null, query, parameters);
    }

    /**
     * Run a query whose rows belong to the given table.
     */
    public static TableRowIterator queryTable(Context context, String table,
            String query, Object... parameters) throws SQLException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Running query \"" + query + "\"");
        }
        // The context's connection is used, so the query runs inside the context's transaction.
        PreparedStatement statement = context.getDBConnection().prepareStatement(query);
        try
        {
            bind(statement, parameters);
            // On success the statement stays open for the iterator, so the caller must close the
            // iterator. Only a failure closes the statement here.
            return new TableRowIterator(statement.executeQuery(), statement,
                    (table == null) ? null : table.toLowerCase());
        }
        catch (SQLException e)
        {
            statement.close();
            throw e;
        }
    }

    /**
     * Run a query and return its first row, or null when it has none.
     */
    public static TableRow querySingle(Context context, String query,
            Object... parameters) throws SQLException
    {
        TableRowIterator iterator = query(context, query, parameters);
        try
        {
            // Only the first row is read; closing the iterator discards the rest.
            return iterator.hasNext() ? iterator.next() : null;
        }
        finally
        {
            iterator.close();
        }
    }

    /**
     * Run an INSERT, UPDATE or DELETE with the given parameters.
     *
     * @return the number of rows changed
     */
    public static int updateQuery(Context context, String query,
            Object... parameters) throws SQLException
    {
        PreparedStatement statement = context.getDBConnection().prepareStatement(query);
        try
        {
            bind(statement, parameters);
            return statement.executeUpdate();
        }
        finally
        {
            statement.close();
        }
    }

    /**
     * Find a row of a table by its primary key.
     *
     * @return the row, or null when there is none
     */
    public static TableRow find(Context context, String table, int id)
            throws SQLException
    {
        // Table and column names cannot be bound as parameters, so they go into the SQL text; only
        // the id is bound.
        TableRowIterator iterator = queryTable(context, table, "SELECT * FROM "
                + table.toLowerCase() + " WHERE " + getPrimaryKeyColumn(context, table)
                + "=?", id);
        try
        {
            return iterator.hasNext() ? iterator.next() : null;
        }
        finally
        {
            iterator.close();
        }
    }

    /**
     * Insert a new row with its default values into a table.
     *
     * @return the new row, with its generated key
     */
    public static TableRow create(Context context, String table)
            throws SQLException
    {
        // Every column takes its default, so the table must have defaults or nullable columns and
        // generate its key.
        PreparedStatement statement = context.getDBConnection().prepareStatement(
                "INSERT INTO " + table.toLowerCase() + " () VALUES ()",
                Statement.RETURN_GENERATED_KEYS);
        int id;
        try
        {
            statement.executeUpdate();
            ResultSet keys = statement.getGeneratedKeys();
            // The first generated key is taken as the new id.
            keys.next();
            id = keys.getInt(1);
        }
        finally
        {
            statement.close();
        }
        // The row is read back so it holds every column, defaults included.
        return find(context, table, id);
    }

    /**
     * Write the row back to its table. Columns the table does not have are
     * left out.
     *
     * @return the number of rows changed
     */
    public static int update(Context context, TableRow row) throws SQLException
    {
        String table = row.getTable();
        String key = getPrimaryKeyColumn(context, table);
        List<String> columns = new ArrayList<String>();
        // The key is left out of SET because it is used in WHERE.
        for (String column : getColumns(context, table))
        {
            if (row.hasColumn(column) && !column.equals(key))
            {
                columns.add(column);
            }
        }
        // With nothing to set, no statement is run.
        if (columns.isEmpty())
        {
            return 0;
        }
        StringBuffer sql = new StringBuffer("UPDATE " + table + " SET ");
        // One extra slot holds the key. Example: columns name and email with key eperson_id give
        // "UPDATE eperson SET name=?, email=? WHERE eperson_id=?" and values [name, email, id].
        Object[] values = new Object[columns.size() + 1];
        for (int i = 0; i < columns.size(); i++)
        {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append("=?");
            values[i] = row.getColumn(columns.get(i));
        }
        sql.append(" WHERE ").append(key).append("=?");
        values[columns.size()] = row.getColumn(key);
        return updateQuery(context, sql.toString(), values);
    }

    /**
     * Delete the row from its table.
     *
     * @return the number of rows deleted
     */
    public static int delete(Context context, TableRow row) throws SQLException
    {
        String key = getPrimaryKeyColumn(context, row.getTable());
        // getIntColumn gives -1 for a NULL key, which deletes only a row whose key is -1.
        return delete(context, row.getTable(), row.getIntColumn(key));
    }

    /**
     * Delete the row of a table with the given primary key.
     */
    public static int delete(Context context, String table, int id)
            throws SQLException
    {
        return updateQuery(context, "DELETE FROM " + table.toLowerCase() + " WHERE "
                + getPrimaryKeyColumn(context, table) + "=?", id);
    }

    /** Read the current row of a result set */
    static TableRow process(ResultSet results, String table) throws SQLException
    {
        ResultSetMetaData meta = results.getMetaData();
        List<String> columns = new ArrayList<String>();
        for (int i = 1; i <= meta.getColumnCount(); i++)
        {
            // Labels are lower-cased so TableRow lookups work in any case, and labels are used so
            // column aliases apply.
            columns.add(meta.getColumnLabel(i).toLowerCase());
        }
        // With no table given, the first column's table is used. Drivers may report an empty name
        // for computed columns, and then the table stays null.
        if (table == null && meta.getColumnCount() > 0
                && meta.getTableName(1) != null && meta.getTableName(1).length() > 0)
        {
            table = meta.getTableName(1).toLowerCase();
        }
        TableRow row = new TableRow(table, columns);
        for (int i = 1; i <= meta.getColumnCount(); i++)
        {
            row.setRaw(columns.get(i - 1), results.getObject(i));
        }
        return row;
    }

    /** Bind the parameters of a statement */
    private static void bind(PreparedStatement statement, Object[] parameters)
            throws SQLException
    {
        for (int i = 0; parameters != null && i < parameters.length; i++)
        {
            Object value = parameters[i];
            // setObject has no standard mapping for java.util.Date, so it is sent as a Timestamp
            // to keep the time. Values already of a java.sql date type pass through unchanged.
            if (value instanceof java.util.Date && !(value instanceof java.sql.Date)
                    && !(value instanceof java.sql.Timestamp))
            {
                value = new java.sql.Timestamp(((java.util.Date) value).getTime());
            }
            // JDBC parameters count from 1.
            statement.setObject(i + 1, value);
        }
    }

    /** The primary key column of a table, read from the database */
    private static synchronized String getPrimaryKeyColumn(Context context,
            String table) throws SQLException
    {
        table = table.toLowerCase();
        if (!primaryKeys.containsKey(table))
        {
            DatabaseMetaData meta = context.getDBConnection().getMetaData();
            ResultSet keys = meta.getPrimaryKeys(context.getDBConnection().getCatalog(), null, table);
            // Only the first key column returned is used.
            String key = keys.next() ? keys.getString("COLUMN_NAME").toLowerCase() : null;
            keys.close();
            if (key == null)
            {
                throw new SQLException("No primary key for table " + table);
            }
            primaryKeys.put(table, key);
        }
        return primaryKeys.get(table);
    }

    /** The columns of a table, read from the database */
    private static synchronized List<String> getColumns(Context context,
            String table) throws SQLException
    {
        table = table.toLowerCase();
        if (!tableColumns.containsKey(table))
        {
            DatabaseMetaData meta = context.getDBConnection().getMetaData();
            ResultSet rs = meta.getColumns(context.getDBConnection().getCatalog(), null, table, null);
            List<String> columns = new ArrayList<String>();
            while (rs.next())
            {
                columns.add(rs.getString("COLUMN_NAME").toLowerCase());
            }
            rs.close();
            // A table with no columns found is cached as an empty list, so update returns 0 for
            // it.
            tableColumns.put(table, columns);
        }
        return tableColumns.get(table);
    }
}
