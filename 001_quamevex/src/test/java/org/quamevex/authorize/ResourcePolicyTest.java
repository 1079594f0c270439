/*
 * Round-trips a ResourcePolicy with an action, a group and dates through update and find, checks
 * how its action is reported as text, and checks that delete removes the row.
 */
package org.quamevex.authorize;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.content.DSpaceObject;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.eperson.Group;

public class ResourcePolicyTest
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
    public void policyWithDatesReadsBack() throws Exception
    {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        ResourcePolicy policy = ResourcePolicy.create(context);
        // The resource is an anonymous object reporting type COLLECTION and id 42. No collection
        // row is created, so only the type and id end up in the policy.
        policy.setResource(new DSpaceObject()
        {
            public int getType()
            {
                return Constants.COLLECTION;
            }

            public int getID()
            {
                return 42;
            }

            public String getHandle()
            {
                return null;
            }
        });
        policy.setAction(Constants.ADMIN);
        policy.setGroup(Group.find(context, 1));
        // 2024-02-29 is a leap day, so formatting the read-back date checks that it is stored and
        // loaded without shifting.
        policy.setStartDate(day.parse("2024-02-29"));
        // The end date is left empty, and find is expected to give null back for it.
        policy.setEndDate(null);
        policy.update();

        ResourcePolicy found = ResourcePolicy.find(context, policy.getID());
        assertEquals("2024-02-29", day.format(found.getStartDate()));
        assertNull(found.getEndDate());
        assertEquals("ADMIN", found.getActionText());
        assertEquals(1, found.getGroup().getID());

        found.delete();
        // Once deleted, the policy is expected to be missing: find returns null rather than
        // throwing.
        assertNull(ResourcePolicy.find(context, policy.getID()));
    }
}
