/*
 * Runs DSQuery searches over the items that SearchFixture installs and indexes under a temporary
 * dspace.dir. It checks paging and the counts limited to a community, to another community or to
 * full text. It also checks what each hit carries and how field queries, empty queries and
 * unparseable queries behave. The args helper builds the query, the start offset and the page size
 * used by each search.
 */
package org.quamevex.search;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quamevex.core.Context;

public class DSQueryTest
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

    /**
     * start is the offset of the first hit and pageSize the most hits returned.
     */
    private QueryArgs args(String query, int start, int pageSize)
    {
        QueryArgs args = new QueryArgs();
        args.setQuery(query);
        args.setStart(start);
        args.setPageSize(pageSize);
        return args;
    }

    @Test
    public void searchIsScopedPagedAndLimitedToFullText() throws Exception
    {
        QueryResults r = DSQuery.doQuery(context, args("water", 0, 2), false);
        // The hit count is the total over all pages. Only the handles of the requested page are
        // returned: two, then the one left from offset 2.
        assertEquals(3, r.getHitCount());
        assertEquals(2, r.getHitHandles().size());
        r = DSQuery.doQuery(context, args("water", 2, 2), false);
        assertEquals(3, r.getHitCount());
        assertEquals(1, r.getHitHandles().size());
        // Scoped to the fixture's sub community, two of the three matching items remain.
        assertEquals(2, DSQuery.doQuery(context, args("water", 0, 10), s.f.sub, false).getHitCount());
        r = DSQuery.doQuery(context, args("water", 0, 10), s.other, false);
        assertEquals(Arrays.asList(s.mountain.getHandle()), r.getHitHandles());
        // The last argument true keeps only items with full text, and only rivers has any.
        r = DSQuery.doQuery(context, args("water", 0, 10), s.f.top, true);
        assertEquals(Arrays.asList(s.rivers.getHandle()), r.getHitHandles());
        // A page size of 0 still reports the full hit count.
        assertEquals(3, DSQuery.doQuery(context, args("water", 0, 0), false).getHitCount());
    }

    @Test
    public void hitsCarryTypeLocationsMetadataAndSummaries() throws Exception
    {
        QueryResults r = DSQuery.doQuery(context, args("rivers", 0, 10), false);
        // A single hit gives one type code and one summary, here an empty one.
        assertEquals(Arrays.asList(2), r.getHitTypes());
        assertEquals(Arrays.asList(""), r.getSummaryTexts());
        // The location string lists community ids with an "m" prefix and collection ids with an
        // "l" prefix. Padding it with spaces lets each token be matched whole.
        String location = " " + r.getLocations().get(0) + " ";
        assertTrue(location, location.contains(" m" + s.f.top.getID() + " ") && location.contains(" m" + s.f.sub.getID() + " ")
                && location.contains(" l" + s.f.coll.getID() + " "));
        // Each hit has a table of metadata. The year under date.year is taken from the date.
        Hashtable metadata = (Hashtable) r.getMetadata().get(0);
        assertEquals("Chen, Wei", metadata.get("author"));
        assertEquals("2019-05-01", metadata.get("date"));
        assertEquals("2019", metadata.get("date.year"));
        // With the extra false argument, no summaries are built, and getSummaryTexts gives null.
        assertNull(DSQuery.doQuery(context, args("rivers", 0, 10), false, false).getSummaryTexts());
    }

    @Test
    public void fieldsAndQueriesThatMatchNothingOrDoNotParse() throws Exception
    {
        assertEquals(1, DSQuery.doQuery(context, args("creator:lin", 0, 10), false).getHitCount());
        assertEquals(2, DSQuery.doQuery(context, args("date:2020", 0, 10), false).getHitCount());
        // containsbundle:"true" narrows the three "water" items to the one that has a content
        // bundle.
        assertEquals(1, DSQuery.doQuery(context, args("water AND containsbundle:\"true\"", 0, 10), false).getHitCount());
        assertEquals(0, DSQuery.doQuery(context, args("zzqqxx", 0, 10), false).getHitCount());
        // An empty query and one that does not parse both give zero hits rather than an exception.
        assertEquals(0, DSQuery.doQuery(context, args("", 0, 10), false).getHitCount());
        assertEquals(0, DSQuery.doQuery(context, args("water AND", 0, 10), false).getHitCount());
    }
}
