/*
 * Checks Item and its metadata against the database and a temporary asset store. An installed item
 * with a file is read back after leaving the cache. Metadata lookups use wildcard and null
 * qualifiers and languages. findDuplicate is checked, and so are withdraw and reinstate against
 * the community counts. dspace.dir is pointed at a temporary folder for each test and set back in
 * tearDown.
 */
package org.quamevex.content;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;
import org.quamevex.storage.rdbms.DatabaseManager;

public class ItemTest
{
    @Rule
    public TemporaryFolder dspaceDir = new TemporaryFolder();

    private String oldDir;

    private Context context;

    private ContentFixture f;

    @Before
    public void setUp() throws Exception
    {
        // The old dspace.dir is saved so tearDown can restore it. Pointing it at the temporary
        // folder makes the stored bitstream land in an assetstore that the test can list.
        oldDir = ConfigurationManager.getProperty("dspace.dir");
        ConfigurationManager.setProperty("dspace.dir", dspaceDir.getRoot().getPath());
        context = new Context();
        context.setIgnoreAuthorization(true);
        f = new ContentFixture(context);
    }

    @After
    public void tearDown()
    {
        context.abort();
        ConfigurationManager.setProperty("dspace.dir", oldDir);
    }

    @Test
    public void installedItemWithFileIsReadBackFromTheDatabase() throws Exception
    {
        context.setCurrentUser(EPerson.create(context));
        Item item = f.install(context, "A study", true);
        int id = item.getID();
        // Right after install, find is expected to return the cached instance itself.
        assertSame(item, Item.find(context, id));
        assertNull(DatabaseManager.querySingle(context, "SELECT * FROM workspaceitem WHERE item_id=?", id));

        // Removing the item from the cache makes the next find build a new object from the
        // database.
        context.removeCached(item, id);
        Item again = Item.find(context, id);
        assertNotSame(item, again);
        assertEquals("A study", again.getDC("title", null, Item.ANY)[0].value);
        // The identifier uri is expected to be dspace.url, then /handle/, then the handle.
        assertEquals(ConfigurationManager.getProperty("dspace.url") + "/handle/" + again.getHandle(),
                again.getDC("identifier", "uri", Item.ANY)[0].value);
        // The accessioned date is expected in a form like 2020-03-01T12:00:00Z.
        assertTrue(again.getDC("date", "accessioned", Item.ANY)[0].value
                .matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        assertEquals(1, again.getDC("date", "available", Item.ANY).length);
        assertSame(f.coll, again.getOwningCollection());
        assertArrayEquals(new Collection[] { f.coll }, again.getCollections());
        assertSame(context.getCurrentUser(), again.getSubmitter());
        assertEquals("Top / Sub / Coll", f.coll.getNameFullPath());

        Bitstream b = again.getBundles("ORIGINAL")[0].getBitstreams()[0];
        assertEquals("paper.pdf", b.getName());
        assertEquals(1, b.getSequenceID());
        // 9 is the byte length of the UTF-8 text %PDF-test.
        assertEquals(9, b.getSize());
        assertFalse(b.getFormat().isInternal());
        assertEquals("/image/mimetype/pdf.gif", b.getIcon());
        assertSame(b, Bitstream.find(context, b.getID()));
        // The only file in the temporary assetstore is expected to hold those same 9 bytes.
        File[] stored = new File(dspaceDir.getRoot(), "assetstore").listFiles();
        assertEquals(1, stored.length);
        assertEquals(9, stored[0].length());
    }

    @Test
    public void metadataReadsWithWildcardsAndNullQualifier() throws Exception
    {
        Item item = WorkspaceItem.create(context, f.coll, false).getItem();
        // The first title has a null qualifier and the date an empty one. The lookups below expect
        // both to count as no qualifier.
        item.addMetadata("dc", "title", null, "en_US", "Main");
        item.addMetadata("dc", "title", "alternative", "zh_TW", "Alt");
        item.addMetadata("dc", "date", "", null, "2020");
        item.addMetadata("dc", "rights", "holder", "en_US", "Me");
        // findByElement is called with schema id 1.
        assertNotNull(MetadataField.findByElement(context, 1, "rights", "holder"));

        context.removeCached(item, item.getID());
        item = Item.find(context, item.getID());
        // A qualifier of * matches both titles. Language ANY accepts any language.
        assertEquals(2, item.getMetadata("dc", "title", "*", Item.ANY).length);
        assertEquals("Main", item.getDC("title", null, "*")[0].value);
        // getDC with a null qualifier matches only the unqualified title, even when the language
        // is *.
        assertEquals(1, item.getDC("title", null, "*").length);
        assertEquals("Alt", item.getMetadata("dc", "title", "*", "zh_TW")[0].value);
        // Language en does not match en_US, so no title is found.
        assertEquals(0, item.getMetadata("dc", "title", "*", "en").length);
        assertEquals(1, item.getMetadata("dc", "date", null, null).length);
        // A null language matches only values with no language. Both titles have one, so none are
        // found.
        assertEquals(0, item.getMetadata("dc", "title", null, null).length);
        assertEquals(0, item.getMetadata("dc", "", "*", "*").length);
    }

    @Test
    public void findDuplicateFindsArchivedItemsWithSameTitleAuthorAndDate() throws Exception
    {
        Item archived = f.install(context, "Same title", false);
        Item fresh = f.submit(context, "Same title", "Chen, Wei", "2020").getItem();

        // The title has a leading space and a different case from the stored one, and is still
        // expected to match the archived item.
        ArrayList found = Item.findDuplicate(context, fresh, " same TITLE", "Chen, Wei", "2020");
        assertEquals(1, found.size());
        assertSame(archived, found.get(0));
        assertTrue(Item.findDuplicate(context, fresh, "Same title", "Chen, Wei", "2021").isEmpty());
        assertTrue(Item.findDuplicate(context, fresh, "Same title", "Lin, Mei", "2020").isEmpty());
        // The item is passed as a string id. That item itself is not reported as its own
        // duplicate.
        assertTrue(Item.findDuplicate(context, "" + archived.getID(), "Same title", "Chen, Wei", "2020").isEmpty());
        // A null Context with a title nothing has gives an empty list instead of failing.
        assertTrue(Item.findDuplicate(null, "", "No such title 4f1c", "", "").isEmpty());
    }

    @Test
    public void withdrawKeepsTheItemInTheArchiveButOutOfTheCounts() throws Exception
    {
        Item withFile = f.install(context, "With file", true);
        f.install(context, "Without file", false);
        f.submit(context, "Not installed", "Chen, Wei", "2020");
        // The uninstalled submission is not counted, so each count is 2. Only the item with a file
        // counts for getItemCntBundle.
        assertEquals(2, f.top.getItemCnt());
        assertEquals(2, f.sub.getItemCnt());
        assertEquals(1, f.top.getItemCntBundle());

        withFile.withdraw();
        assertTrue(withFile.isWithdrawn());
        assertEquals(1, f.top.getItemCnt());
        assertEquals(0, f.top.getItemCntBundle());
        // The withdrawn item is still returned first by the collection's getItems.
        assertEquals(withFile.getID(), f.coll.getItems().next().getID());

        // Reinstating is expected to restore both counts to their values from before the withdraw.
        withFile.reinstate();
        assertFalse(withFile.isWithdrawn());
        assertEquals(2, f.top.getItemCnt());
        assertEquals(1, f.top.getItemCntBundle());
    }
}
