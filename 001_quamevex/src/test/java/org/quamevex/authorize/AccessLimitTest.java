/*
 * Saves an AccessLimit with a name and an IP range, then reads it back through find and findByAID
 * and checks that each field survived. setUp opens a fresh Context for each test and tearDown
 * aborts it.
 */
package org.quamevex.authorize;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.core.Context;

public class AccessLimitTest
{
    private Context context;

    @Before
    public void setUp() throws Exception
    {
        context = new Context();
    }

    @After
    public void tearDown()
    {
        context.abort();
    }

    @Test
    public void createUpdateAndFind() throws Exception
    {
        AccessLimit limit = AccessLimit.create(context);
        limit.setName("campus");
        limit.setIPStart("10.0.0.1");
        limit.setIPEnd("10.0.255.255");
        limit.update();

        AccessLimit found = AccessLimit.find(context, limit.getID());
        assertEquals("campus", found.getName());
        assertEquals("10.0.0.1", found.getIPStart());
        assertEquals("10.0.255.255", found.getIPEnd());
        // findByAID, given the limit's own id, is expected to return exactly one limit, the one
        // just saved.
        AccessLimit[] byId = AccessLimit.findByAID(context, limit.getID());
        assertEquals(1, byId.length);
        assertEquals("campus", byId[0].getName());
    }
}
