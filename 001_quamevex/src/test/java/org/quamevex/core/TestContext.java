package org.quamevex.core;

import java.sql.SQLException;

/**
 * A context the code under test cannot commit or end: the test rolls it
 * back with rollback().
 */
public class TestContext extends Context
{
    public TestContext() throws SQLException
    {
    }

    public void commit()
    {
    }

    public void complete()
    {
    }

    public void abort()
    {
    }

    /** Drop everything done in the context and close it */
    public void rollback()
    {
        // Only this reaches Context.abort; tests must call it to end the context.
        super.abort();
    }
}
