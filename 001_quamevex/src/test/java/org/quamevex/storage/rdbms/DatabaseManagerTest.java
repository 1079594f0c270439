/*
 * Exercises DatabaseManager on the database a new Context opens: creating, finding, updating and
 * deleting TableRows, writing back a row read through a join, and running queries with bound
 * parameters. Each test gets its own Context in setUp and ends it with abort in tearDown, and no
 * test commits.
 */
package org.quamevex.storage.rdbms;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.core.Context;

public class DatabaseManagerTest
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
    public void createFindUpdateDeleteWithMixedCaseTableNames() throws Exception
    {
        // The table is named in three casings across this test ("AccessLimit", "accessLimit",
        // "ACCESSLIMIT"), so it passes only if each call finds the same table whatever the case.
        TableRow row = DatabaseManager.create(context, "AccessLimit");
        int id = row.getIntColumn("id");
        assertTrue(id > 0);
        row.setColumn("name", "campus");
        row.setColumn("iprange_start", "10.0.0.1");
        DatabaseManager.update(context, row);

        TableRow found = DatabaseManager.find(context, "accessLimit", id);
        assertEquals("campus", found.getStringColumn("name"));
        // The column was set as "iprange_start" and is read back as "IPRANGE_START", so column
        // names must match whatever the case too.
        assertEquals("10.0.0.1", found.getStringColumn("IPRANGE_START"));

        DatabaseManager.delete(context, found);
        assertNull(DatabaseManager.find(context, "ACCESSLIMIT", id));
    }

    @Test
    public void rowsOfAJoinQueryUpdateTheirFirstTable() throws Exception
    {
        TableRow limit = DatabaseManager.create(context, "accesslimit");
        limit.setColumn("iprange_start", "10.0.0.1");
        DatabaseManager.update(context, limit);
        TableRow publisher = DatabaseManager.create(context, "publisher");
        publisher.setColumn("accesslimit_id", limit.getIntColumn("id"));
        DatabaseManager.update(context, publisher);

        // The row holds every PUBLISHER column plus iprange_start from ACCESSLIMIT. The update
        // below must write it back to PUBLISHER, the first table of the FROM, as the later find
        // checks.
        TableRow row = DatabaseManager.querySingle(context,
                "SELECT P.*, A.iprange_start FROM PUBLISHER P left JOIN ACCESSLIMIT A ON A.ID=P.ACCESSLIMIT_ID WHERE P.ID=?",
                publisher.getIntColumn("id"));
        assertEquals("10.0.0.1", row.getStringColumn("iprange_start"));
        row.setColumn("name", "Elsevier");
        row.setColumn("start_date", new java.util.Date(0));
        DatabaseManager.update(context, row);

        TableRow again = DatabaseManager.find(context, "publisher", publisher.getIntColumn("id"));
        assertEquals("Elsevier", again.getStringColumn("name"));
        assertNotNull(again.getDateColumn("start_date"));
    }

    @Test
    public void queryBindsParametersAndListsRows() throws Exception
    {
        // All three values go in as strings, "-1" among them, while the query below binds -1 as an
        // int to the same column.
        DatabaseManager.updateQuery(context,
                "insert into NAME_AUTHORITY(name, lang, eperson_id) values(?,?,?)",
                new String[] { "Chen, Wei", "en_US", "-1" });
        List rows = DatabaseManager.query(context,
                "select * from name_authority where name=? and eperson_id=?", "Chen, Wei", -1).toList();
        assertEquals(1, rows.size());
        assertEquals("en_US", ((TableRow) rows.get(0)).getStringColumn("lang"));
        // No row matches, so querySingle must return null rather than throw.
        assertNull(DatabaseManager.querySingle(context,
                "select * from name_authority where name=?", "nobody"));
    }
}
