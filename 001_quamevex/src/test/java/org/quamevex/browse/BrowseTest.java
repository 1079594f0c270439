/*
 * Checks the browse indexes against content built by SearchFixture in a temporary dspace
 * directory. Items are browsed by author and by type within a community or collection scope. Index
 * rows are expected to follow withdraw, reinstate and itemRemoved. Name authority entries are
 * expected to fill the authority_author columns of itemsbyauthor. The Context is aborted and the
 * fixture restored after each test.
 */
package org.quamevex.browse;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quamevex.content.Item;
import org.quamevex.core.Context;
import org.quamevex.search.SearchFixture;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;

public class BrowseTest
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
    public void itemsByAuthorAndTypeWithinTheScopeSortedByTitleOrDate() throws Exception
    {
        s.rivers.addMetadata("dc", "creator", "", null, "Lin, Mei");
        s.rivers.update();
        BrowseScope scope = new BrowseScope(context);
        // The focus has extra spaces and different case from the stored author, so
        // getItemsByAuthor is expected to trim it and compare without case.
        scope.setFocus(" lin, MEI ");
        scope.setScope(s.f.top);
        // Both items match. The boolean argument flips the order in which the same two items come
        // back.
        assertEquals(Arrays.asList(s.rivers, s.supply), Arrays.asList(Browse.getItemsByAuthor(scope, true).getItemResults()));
        assertEquals(Arrays.asList(s.supply, s.rivers), Arrays.asList(Browse.getItemsByAuthor(scope, false).getItemResults()));
        // The same focus within another community is expected to match nothing.
        scope.setScope(s.other);
        assertEquals(0, Browse.getItemsByAuthor(scope, true).getResultCount());
        scope.setFocus("Thesis");
        scope.setScope(s.f.coll);
        assertEquals(Arrays.asList(s.supply), Arrays.asList(Browse.getItemsByType(scope, true).getItemResults()));
        // getMapResults returns one map per result, and the type's value is expected under the
        // dc-type-html key.
        assertEquals("Thesis", ((java.util.Map) Browse.getItemsByType(scope, true).getMapResults("").get(0)).get("dc-type-html"));
    }

    /**
     * Counts the itemsbyauthor rows for an item. The tests below use this count to tell whether
     * the item is in the browse index.
     */
    private int rows(Item item) throws Exception
    {
        return DatabaseManager.querySingle(context, "SELECT COUNT(*) AS n FROM itemsbyauthor WHERE item_id=?",
                item.getID()).getIntColumn("n");
    }

    @Test
    public void withdrawnItemsLeaveTheBrowseIndexes() throws Exception
    {
        assertEquals(1, rows(s.rivers));
        // Withdrawing removes the author rows, reinstating puts them back, and itemRemoved called
        // with the id alone removes them again.
        s.rivers.withdraw();
        assertEquals(0, rows(s.rivers));
        s.rivers.reinstate();
        assertEquals(1, rows(s.rivers));
        Browse.itemRemoved(context, s.rivers.getID());
        assertEquals(0, rows(s.rivers));
    }

    private String authority(String column) throws Exception
    {
        TableRow row = DatabaseManager.querySingle(context, "SELECT " + column + " AS a FROM itemsbyauthor WHERE item_id=?",
                s.rivers.getID());
        return row.getStringColumn("a");
    }

    @Test
    public void nameAuthorityGivesTheAuthorsTheirPreferredNames() throws Exception
    {
        ArrayList names = new ArrayList();
        // Each entry is a String[][] of name rows holding a name and a language code. The two
        // forms are expected to end up sharing one name_id.
        names.add(new String[][] { { "Chen, Wei", "en_US", null, null } });
        names.add(new String[][] { { "陳偉", "zh_TW", null, null } });
        assertEquals(1, Browse.insertNameAuthority(context, 1, names, ""));
        // A second insert of the same list is expected to add nothing and to return 0 instead of
        // 1.
        assertEquals(0, Browse.insertNameAuthority(context, 1, names, ""));
        TableRow zh = DatabaseManager.querySingle(context, "SELECT * FROM name_authority WHERE name='陳偉'");
        int nameId = zh.getIntColumn("name_id");
        assertEquals(nameId, DatabaseManager.querySingle(context, "SELECT * FROM name_authority WHERE name='Chen, Wei'")
                .getIntColumn("name_id"));

        // Marking the zh_TW form top='1' before the update is expected to make it the
        // authority_author value, while the en_US form goes to authority_author_en.
        DatabaseManager.updateQuery(context, "UPDATE name_authority SET top='1' WHERE name_id=?", nameId);
        assertTrue(Browse.indexNameAuthorityUpdate(context, "update", "陳偉", zh.getIntColumn("id"), "陳偉", "zh_TW", nameId, true) > 0);
        assertEquals("陳偉", authority("authority_author"));
        assertEquals("Chen, Wei", authority("authority_author_en"));

        // The name row is deleted before the delete update runs. Only authority_author is expected
        // to be cleared, and authority_author_en keeps its value.
        DatabaseManager.updateQuery(context, "DELETE FROM name_authority WHERE id=?", zh.getIntColumn("id"));
        Browse.indexNameAuthorityUpdate(context, "delete", "陳偉", zh.getIntColumn("id"), "", "zh_TW", nameId, true);
        assertNull(authority("authority_author"));
        assertEquals("Chen, Wei", authority("authority_author_en"));
    }
}
