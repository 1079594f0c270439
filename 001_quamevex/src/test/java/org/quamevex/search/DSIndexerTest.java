/*
 * Checks that the search index follows the archive: installed items are searchable, a withdrawn
 * item drops out, and a reinstated item comes back. createIndex and main rebuild the index from
 * scratch under dspace.dir/search. SearchFixture builds the content and points dspace.dir at a
 * temporary folder. tearDown aborts the context and then restores the fixture's settings.
 */
package org.quamevex.search;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quamevex.core.Context;

public class DSIndexerTest
{
    @Rule
    public TemporaryFolder dspaceDir = new TemporaryFolder();

    private Context context;

    private SearchFixture s;

    @Before
    public void setUp() throws Exception
    {
        context = new Context();
        // The fixture's items are indexed under this temporary folder, and the rule deletes it
        // after each test.
        s = new SearchFixture(context, dspaceDir.getRoot().getPath());
    }

    @After
    public void tearDown()
    {
        context.abort();
        // Restores the settings SearchFixture changed, so later tests use the normal
        // configuration.
        s.restore();
    }

    private int hits(String query) throws Exception
    {
        QueryArgs args = new QueryArgs();
        args.setQuery(query);
        // Hits are counted in the fixture's top community, without the full-text-only restriction.
        return DSQuery.doQuery(context, args, s.f.top, false).getHitCount();
    }

    @Test
    public void itemsAreIndexedWhenInstalledAndLeaveWhenWithdrawn() throws Exception
    {
        assertEquals(1, hits("rivers"));
        // Withdrawing removes the item from the index at once, and reinstating adds it back.
        s.rivers.withdraw();
        assertEquals(0, hits("rivers"));
        s.rivers.reinstate();
        assertEquals(1, hits("rivers"));
    }

    @Test
    public void createIndexRebuildsFromTheArchiveLeavingWithdrawnItemsOut() throws Exception
    {
        s.supply.withdraw();
        // With the index folder deleted, no query can match until the index is rebuilt.
        FileUtils.deleteDirectory(new File(dspaceDir.getRoot(), "search"));
        assertEquals(0, hits("water"));
        DSIndexer.createIndex(context);
        // Three items match "water" (see DSQueryTest); with the supply item withdrawn before the
        // rebuild, two are left.
        assertEquals(2, hits("water"));
        assertEquals(0, hits("supply"));
    }

    @Test
    public void mainBuildsTheIndexUnderDspaceDir() throws Exception
    {
        FileUtils.deleteDirectory(new File(dspaceDir.getRoot(), "search"));
        // With no arguments, main rebuilds the index in the search folder under dspace.dir.
        DSIndexer.main(new String[0]);
        assertTrue(DirectoryReader.indexExists(FSDirectory.open(Paths.get(dspaceDir.getRoot().getPath(), "search"))));
    }
}
