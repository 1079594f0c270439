/*
 * Uses a ContentFixture tree to check three things about collections. The first is that submitter
 * groups on a collection and a community decide which collections findAuthorized returns. The
 * second is that removing an item from its last collection, or calling deleteAll on a workspace
 * item, deletes the item. The third is that updateCollection either adds an item to another
 * collection or moves it there.
 */
package org.quamevex.content;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.authorize.AuthorizeManager;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;
import org.quamevex.eperson.Group;
import org.quamevex.handle.HandleManager;
import org.quamevex.storage.rdbms.DatabaseManager;

public class CollectionTest
{
    private Context context;

    private ContentFixture f;

    @Before
    public void setUp() throws Exception
    {
        context = new Context();
        // Authorization is ignored while the fixture is built. The first test switches it back on
        // before it checks rights.
        context.setIgnoreAuthorization(true);
        f = new ContentFixture(context);
    }

    @After
    public void tearDown()
    {
        context.abort();
    }

    @Test
    public void submittersGroupMembersFindTheirCollections() throws Exception
    {
        f.sub.createCollection();
        Group g = f.coll.createSubmitters();
        // The group name is built from the collection id: for id 7 it would be
        // COLLECTION_7_SUBMIT.
        assertEquals("COLLECTION_" + f.coll.getID() + "_SUBMIT", g.getName());
        Group cg = f.top.createSubmitters();
        assertEquals(cg.getID(), Group.findByName(context, "COMMUNITY_" + f.top.getID() + "_SUBMIT").getID());
        EPerson user = EPerson.create(context);
        g.addMember(user);
        cg.addMember(user);
        assertEquals(Collection.findAll(context).length,
                Collection.findAuthorized(context, null, Constants.ADD, null).length);

        // With checks on, the user is expected to get ADD only on f.coll, through its submitter
        // group, and nothing for ADMIN.
        context.setIgnoreAuthorization(false);
        context.setCurrentUser(user);
        assertArrayEquals(new Collection[] { f.coll },
                Collection.findAuthorized(context, f.sub, Constants.ADD, null));
        assertEquals(0, Collection.findAuthorized(context, f.sub, Constants.ADMIN, null).length);
        // Membership in the community's submitter group is expected to give ADD on Top itself.
        assertTrue(AuthorizeManager.authorizeActionBoolean(context, f.top, Constants.ADD));
    }

    @Test
    public void removeItemAndDeleteAllDeleteItemsLeftInNoCollection() throws Exception
    {
        Item item = f.install(context, "Gone", false);
        String handle = item.getHandle();
        // f.coll is the item's only collection, so removing the item from it is expected to delete
        // the item and free its handle.
        f.coll.removeItem(item);
        assertNull(Item.find(context, item.getID()));
        assertNull(HandleManager.resolveToObject(context, handle));
        assertEquals(0, f.top.getItemCnt());

        WorkspaceItem wi = f.submit(context, "Dropped", "Chen, Wei", "2020");
        int id = wi.getItem().getID();
        // deleteAll is expected to remove the item together with its workspaceitem row.
        wi.deleteAll();
        assertNull(Item.find(context, id));
        assertNull(DatabaseManager.querySingle(context, "SELECT * FROM workspaceitem WHERE item_id=?", id));
    }

    @Test
    public void updateCollectionAddsOrMovesTheItem() throws Exception
    {
        Community other = Community.create(context, null);
        Collection target = other.createCollection();
        Item item = f.install(context, "Moving", false);

        // updateCollection takes the collection id as a string. With false, the item is added to
        // target while it stays in f.coll, and target becomes its owning collection.
        item.updateCollection("" + target.getID(), false);
        assertArrayEquals(new Collection[] { f.coll, target }, item.getCollections());
        assertSame(target, item.getOwningCollection());
        assertEquals(1, other.getItemCnt());
        // The item is still in target, so removing it from f.coll leaves it in place.
        f.coll.removeItem(item);
        assertSame(item, Item.find(context, item.getID()));

        // With true, the item is moved back: it ends up in f.coll only, and Other's count drops to
        // 0.
        item.updateCollection("" + f.coll.getID(), true);
        assertArrayEquals(new Collection[] { f.coll }, item.getCollections());
        assertEquals(0, other.getItemCnt());
        assertEquals(1, f.top.getItemCnt());
    }
}
