/*
 * Checks CommunityClass. Creating a class is expected to write a history row. A class is listed by
 * findAll only once a community2class row links it to a community. Through that link the class
 * lists the community's collections and counts its items. A community row sharing the class's id
 * is expected to get neither the class's handle nor its policies.
 */
package org.quamevex.content;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.authorize.AuthorizeManager;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;
import org.quamevex.storage.rdbms.DatabaseManager;

public class CommunityClassTest
{
    private Context context;

    @Before
    public void setUp() throws Exception
    {
        context = new Context();
        context.setIgnoreAuthorization(true);
        context.setCurrentUser(EPerson.create(context));
    }

    @After
    public void tearDown()
    {
        context.abort();
    }

    @Test
    public void classListsItsCommunitiesCollectionsAndItemCounts() throws Exception
    {
        ContentFixture f = new ContentFixture(context);
        f.install(context, "Counted", false);
        CommunityClass cc = CommunityClass.create(null, context);
        // create is expected to log a history row with action 1 for the current user and the
        // class's type and id.
        assertNotNull(DatabaseManager.querySingle(context, "SELECT * FROM history WHERE resource_type_id=?"
                + " AND resource_id=? AND action=1 AND eperson_id=?",
                CommunityClass.TYPE, cc.getID(), context.getCurrentUser().getID()));
        // A class linked to no community is not listed by findAll.
        assertFalse(Arrays.asList(CommunityClass.findAll(context)).contains(cc));

        DatabaseManager.updateQuery(context, "INSERT INTO community2class (community_id, class_id) VALUES (?,?)",
                f.sub.getID(), cc.getID());
        assertTrue(Arrays.asList(CommunityClass.findAll(context)).contains(cc));
        assertArrayEquals(new Community[] { f.sub }, cc.getCommunities());
        assertArrayEquals(new Collection[] { f.coll }, cc.getCollections());
        // The one installed item has no file, so it counts for countItems but not for
        // countItemsWithBundle.
        assertEquals(1, cc.countItems());
        assertEquals(0, cc.countItemsWithBundle());

        // a community with the class's id gets neither its handle nor its READ policy
        DatabaseManager.updateQuery(context, "INSERT INTO community (community_id, name) VALUES (?, 'Twin')", cc.getID());
        Community twin = Community.find(context, cc.getID());
        assertNull(twin.getHandle());
        assertTrue(AuthorizeManager.getPolicies(context, twin).isEmpty());
        // a stored class is found with its handle
        context.removeCached(cc, cc.getID());
        assertEquals(cc.getHandle(), CommunityClass.find(context, cc.getID()).getHandle());

        Collection added = cc.createCollection();
        assertNotNull(added.getHandle());
        assertNotNull(DatabaseManager.querySingle(context, "SELECT * FROM community2collection"
                + " WHERE community_id=? AND collection_id=?", cc.getID(), added.getID()));
        // Removing the collection from the class is expected to delete it, since it belongs to
        // nothing else.
        cc.removeCollection(added);
        assertNull(Collection.find(context, added.getID()));
    }
}
