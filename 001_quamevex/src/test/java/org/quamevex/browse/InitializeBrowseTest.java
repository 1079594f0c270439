/*
 * Checks that InitializeBrowse.rebuild refills the browse tables from archived items. One item's
 * index rows are deleted by hand and must come back in all four tables. A withdrawn item, given a
 * stale title row, must be left out of the rebuilt tables.
 */
package org.quamevex.browse;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quamevex.core.Context;
import org.quamevex.search.SearchFixture;
import org.quamevex.storage.rdbms.DatabaseManager;

public class InitializeBrowseTest
{
    @Rule
    public TemporaryFolder dspaceDir = new TemporaryFolder();

    private Context context;

    private SearchFixture s;

    @Before
    public void setUp() throws Exception
    {
        context = new Context();
        s = new SearchFixture(context, dspaceDir.getRoot().getPath());
    }

    @After
    public void tearDown()
    {
        context.abort();
        s.restore();
    }

    @Test
    public void rebuildFillsTheTablesFromTheArchiveLeavingWithdrawnItemsOut() throws Exception
    {
        s.rivers.withdraw();
        for (String table : Browse.TABLES)
        {
            // supply's rows are removed from every table in Browse.TABLES, so any rows it has
            // afterwards can only come from the rebuild.
            DatabaseManager.updateQuery(context, "DELETE FROM " + table + " WHERE item_id=?", s.supply.getID());
        }
        // This hand-made row for the withdrawn item is expected to be gone after the rebuild.
        DatabaseManager.updateQuery(context, "INSERT INTO itemsbytitle (item_id, title) VALUES (?, 'stale')", s.rivers.getID());
        // The return value is expected to be at least 2.
        assertTrue(InitializeBrowse.rebuild(context) >= 2);
        String count = "SELECT COUNT(*) AS n FROM itemsbyauthor a, itemsbydate d, itemsbytype t, itemsbytitle i"
                + " WHERE a.item_id=? AND d.item_id=a.item_id AND t.item_id=a.item_id AND i.item_id=a.item_id";
        // The four-way join on item_id gives 1 only when supply has exactly one row in each of the
        // four tables.
        assertEquals(1, DatabaseManager.querySingle(context, count, s.supply.getID()).getIntColumn("n"));
        assertNull(DatabaseManager.querySingle(context, "SELECT * FROM itemsbytitle WHERE item_id=?", s.rivers.getID()));
    }
}
