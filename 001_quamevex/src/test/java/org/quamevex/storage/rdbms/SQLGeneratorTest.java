/*
 * Checks the SQL text SQLGenerator builds from a table name and a Hashtable of column values, then
 * runs that text through DatabaseManager against the publisher table.
 */
package org.quamevex.storage.rdbms;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.core.Context;

public class SQLGeneratorTest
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
    public void valuesAreInlinedQuotedInColumnOrder()
    {
        Hashtable values = new Hashtable();
        values.put("rule", "O'Reilly");
        values.put("accesslimit_id", "3");
        values.put("name", "Elsevier");

        // A Hashtable keeps no order, yet the columns come out sorted by name (accesslimit_id,
        // name, rule). Every value is quoted, even "3", the quote in O'Reilly is doubled, and the
        // table name keeps its case.
        assertEquals("INSERT INTO PUBLISHER (accesslimit_id, name, rule)"
                + " VALUES ('3', 'Elsevier', 'O''Reilly')",
                SQLGenerator.toInsertSQL("PUBLISHER", values));
        // The clause is appended after WHERE exactly as given, so its own leading space separates
        // the two.
        assertEquals("UPDATE publisher SET accesslimit_id='3', name='Elsevier', rule='O''Reilly'"
                + " WHERE id=?", SQLGenerator.toUpdateSQL("publisher", values, " id=?"));
    }

    @Test
    public void generatedStatementsRunOnPublisher() throws Exception
    {
        Hashtable values = new Hashtable();
        // The value holds both a quote and a backslash and is inlined into the SQL. It is read
        // back through a bound parameter, so it must come through unchanged.
        values.put("name", "O'Reilly \\ Sons");
        values.put("start_date", "2020-01-31");
        values.put("accesslimit_id", "7");
        assertEquals(1, DatabaseManager.updateQuery(context,
                SQLGenerator.toInsertSQL("PUBLISHER", values)));

        TableRow row = DatabaseManager.querySingle(context,
                "select * from publisher where name=?", "O'Reilly \\ Sons");
        assertEquals(7, row.getIntColumn("accesslimit_id"));
        assertEquals("2020-01-31",
                new SimpleDateFormat("yyyy-MM-dd").format(row.getDateColumn("start_date")));

        values.put("name", "Wiley");
        // The text still sets start_date and accesslimit_id to their same values. Only id=? is
        // bound, from the extra argument.
        assertEquals(1, DatabaseManager.updateQuery(context,
                SQLGenerator.toUpdateSQL("publisher", values, " id=?"), row.getIntColumn("id")));
        assertEquals("Wiley", DatabaseManager.find(context, "publisher",
                row.getIntColumn("id")).getStringColumn("name"));
    }
}
