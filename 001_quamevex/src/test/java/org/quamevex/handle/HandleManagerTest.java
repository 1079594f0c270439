/*
 * Installs an item in a content fixture and checks that handles resolve to the same objects. Each
 * handle's numeric part is the key of a handle table row that points at the item. A handle of the
 * wrong type, or one not in use, gives null.
 */
package org.quamevex.handle;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.content.ContentFixture;
import org.quamevex.content.Item;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.storage.rdbms.DatabaseManager;

public class HandleManagerTest
{
    private Context context;

    @Before
    public void setUp() throws Exception
    {
        context = new Context();
        // Authorization is ignored, so the fixture can create and install content without a
        // logged-in user.
        context.setIgnoreAuthorization(true);
    }

    @After
    public void tearDown()
    {
        context.abort();
    }

    @Test
    public void handlesResolveToTheirItemsCollectionsAndCommunities() throws Exception
    {
        ContentFixture f = new ContentFixture(context);
        Item item = f.install(context, "Handled", false);
        String prefix = ConfigurationManager.getProperty("handle.prefix") + "/";
        // A handle is the configured prefix, a "/", then a number. That number is the handle row's
        // key, and the row's resource_id must be the item's ID.
        int n = Integer.parseInt(item.getHandle().substring(prefix.length()));
        assertEquals(item.getID(), DatabaseManager.find(context, "handle", n).getIntColumn("resource_id"));

        // assertSame expects resolving to return the cached instance for items, collections and
        // communities.
        assertSame(item, HandleManager.resolveToObject(context, item.getHandle()));
        assertSame(f.coll, HandleManager.resolveToObject(context, f.coll.getHandle()));
        assertSame(f.sub, HandleManager.resolveToObject(context, f.sub.getHandle()));
        assertSame(item, Item.findByHandle(context, item.getHandle()));
        // findByHandle gives null for a handle that belongs to a collection rather than an item.
        assertNull(Item.findByHandle(context, f.coll.getHandle()));
        // Number 0 after the prefix names no object, so nothing resolves.
        assertNull(HandleManager.resolveToObject(context, prefix + "0"));
    }
}
