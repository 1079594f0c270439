/*
 * Checks group membership, lookup by name, and filtered search on Group, with every change made in
 * a context that is aborted afterwards. Groups and members are saved with update() before the
 * lookups that read them.
 */
package org.quamevex.eperson;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.core.Context;

public class GroupTest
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
    public void addedMemberIsInTheGroupAndEveryoneInAnonymous() throws Exception
    {
        EPerson member = EPerson.create(context);
        EPerson other = EPerson.create(context);
        Group group = Group.create(context);
        group.setName("COLLECTION_77_SUBMIT");
        group.addMember(member);
        // The membership is saved with the group, so findByName and epersonInGroup below see it.
        group.update();

        Group found = Group.findByName(context, "COLLECTION_77_SUBMIT");
        assertEquals(group.getID(), found.getID());
        assertTrue(Group.epersonInGroup(context, found.getID(), member));
        assertFalse(Group.epersonInGroup(context, found.getID(), other));
        // Group 0 is expected to contain anyone, even a null EPerson.
        assertTrue(Group.epersonInGroup(context, 0, null));
    }

    @Test
    public void findByQueryMatchesPrefixSuffixAndText() throws Exception
    {
        for (String name : new String[] { "COLLECTION_77_SUBMIT", "COLLECTION_78_SUBMIT",
                "COMMUNITY_77_SUBMIT", "COLLECTION_77_ADMIN" })
        {
            Group g = Group.create(context);
            g.setName(name);
            g.update();
        }
        // Of the four names, the COMMUNITY one fails the "COLLECTION_" prefix and the ADMIN one
        // fails the "_SUBMIT" suffix. The two left both contain "7" and come back sorted by name.
        Group[] groups = Group.findByQuery(context, "7", "COLLECTION_", "_SUBMIT", Group.NAME);
        assertEquals(2, groups.length);
        assertEquals("COLLECTION_77_SUBMIT", groups[0].getName());
        assertEquals("COLLECTION_78_SUBMIT", groups[1].getName());
    }
}
