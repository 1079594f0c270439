package org.quamevex.core;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quamevex.eperson.EPerson;
import org.quamevex.storage.rdbms.DatabaseManager;

/**
 * The context of an action: the database connection, the current user, and
 * the objects read so far. Changes reach the database when the context is
 * committed or completed; abort() drops them.
 */
public class Context
{
    /** log4j category */
    private static Logger log = Logger.getLogger(Context.class);

    /** Database connection */
    private Connection connection;

    /** Current user, or null for an anonymous user */
    private EPerson currentUser;

    /** Whether authorization checks are skipped */
    private boolean ignoreAuth;

    /** Extra information for the log */
    private String extraLogInfo = "";

    /** Objects read in this context, keyed by class and id */
    private Map<String, Object> objectCache = new HashMap<String, Object>();

    /**
     * Construct a new context, with a new database connection.
     */
    public Context() throws SQLException
    {
        // Each context opens its own connection. Only complete() or abort() closes it.
        connection = DatabaseManager.getConnection();
    }

    /**
     * @return the database connection of the context
     */
    public Connection getDBConnection()
    {
        return connection;
    }

    /**
     * @param user
     *            the current user, or null for anonymous
     */
    public void setCurrentUser(EPerson user)
    {
        currentUser = user;
    }

    /**
     * @return the current user, or null for anonymous
     */
    public EPerson getCurrentUser()
    {
        return currentUser;
    }

    /**
     * @return true if authorization checks are skipped
     */
    public boolean ignoreAuthorization()
    {
        return ignoreAuth;
    }

    /**
     * @param b
     *            whether to skip authorization checks
     */
    public void setIgnoreAuthorization(boolean b)
    {
        ignoreAuth = b;
    }

    /**
     * @return extra information for the log
     */
    public String getExtraLogInfo()
    {
        return extraLogInfo;
    }

    /**
     * Commit the changes made so far; the context stays open.
     */
    public void commit() throws SQLException
    {
        // After complete() or abort() the connection is null, so commit does nothing rather than
        // failing.
        if (isValid())
        {
            connection.commit();
        }
    }

    /**
     * Commit the changes and close the context. Does nothing on a context
     * that is no longer valid.
     */
    public void complete() throws SQLException
    {
        if (!isValid())
        {
            return;
        }
        try
        {
            connection.commit();
        }
        finally
        {
            // Runs even when the commit throws, so a failed commit still closes the context and
            // cannot be retried on it.
            close();
        }
    }

    /**
     * Drop the changes and close the context.
     */
    public void abort()
    {
        if (!isValid())
        {
            return;
        }
        try
        {
            connection.rollback();
        }
        catch (SQLException e)
        {
            // A failed rollback is only logged. Abort never throws, and the connection is still
            // closed.
            log.error("Rollback failed", e);
        }
        finally
        {
            close();
        }
    }

    /**
     * @return true while the context is open
     */
    public boolean isValid()
    {
        return connection != null;
    }

    private void close()
    {
        try
        {
            connection.close();
        }
        catch (SQLException e)
        {
            log.error("Closing the connection failed", e);
        }
        // Set to null even if close failed, so isValid() turns false and later commit, complete
        // and abort calls do nothing.
        connection = null;
        // Cached objects belong to this context and are dropped with it.
        objectCache.clear();
    }

    /**
     * @return the object of the class with the id read in this context, or
     *         null
     */
    public Object fromCache(Class objectClass, int id)
    {
        // The key is class name, ":" and id, such as "org.quamevex.content.Item:42". The same id
        // under two classes never collides.
        return objectCache.get(objectClass.getName() + ":" + id);
    }

    /**
     * @return the object of the class stored under the key, or null
     */
    public Object fromCache(Class objectClass, String key)
    {
        // Same key form as the int lookup, so key "42" finds what cache(o, 42) stored.
        return objectCache.get(objectClass.getName() + ":" + key);
    }

    /**
     * Keep an object read in this context.
     */
    public void cache(Object o, int id)
    {
        // Keyed by the object's runtime class, so a subclass instance is found only under its own
        // class.
        objectCache.put(o.getClass().getName() + ":" + id, o);
    }

    /**
     * Forget an object kept in this context.
     */
    public void removeCached(Object o, int id)
    {
        objectCache.remove(o.getClass().getName() + ":" + id);
    }

    protected void finalize()
    {
        // A context dropped while still open rolls back its changes here rather than committing
        // them. When this runs is up to the JVM.
        abort();
    }
}
