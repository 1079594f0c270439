/*
 * Unit checks for three statistics helpers: the date, level and action tests of LogLine, the
 * ordering of Stat values, and the number formatting of ReportTools.
 */
package org.quamevex.app.statistics;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

public class StatisticsTest
{
    @Test
    public void logLinesMatchDatesLevelsAndActions()
    {
        Date at = new Date(1000000L);
        LogLine line = new LogLine(at, "INFO", "anonymous", "s1", "10.0.0.1", "view_item", "handle=1");
        // Both date tests include the line's own instant and reject a null date.
        assertTrue(line.beforeDate(at));
        assertTrue(line.beforeDate(new Date(2000000L)));
        assertFalse(line.beforeDate(new Date(0L)));
        assertFalse(line.beforeDate(null));
        assertTrue(line.afterDate(at));
        assertTrue(line.afterDate(new Date(0L)));
        assertFalse(line.afterDate(new Date(2000000L)));
        assertFalse(line.afterDate(null));
        assertTrue(line.isLevel("INFO"));
        assertFalse(line.isLevel("WARN"));
        assertTrue(line.isAction("view_item"));
        assertFalse(line.isAction("search"));
    }

    @Test
    public void statsSortByValueDescending()
    {
        Statistics statistics = new Statistics("Item", "Views");
        statistics.add(new Stat("b", 5));
        statistics.add(new Stat[] { new Stat("c", 12, "/handle/1"), new Stat("a", 5) });
        Stat[] stats = statistics.getStats();
        // getStats keeps the order in which stats were added; Arrays.sort then orders them by
        // value, highest first.
        assertEquals("a", stats[2].getKey());
        Arrays.sort(stats);
        assertEquals("c", stats[0].getKey());
        // Two stats share the value 5, so the check looks at the value, not at which key comes
        // last.
        assertEquals(5, stats[2].getValue());
    }

    @Test
    public void numbersAreGrouped()
    {
        Locale before = Locale.getDefault();
        try
        {
            // The grouping separator depends on the default locale, which is restored in finally
            // so that later tests see the original.
            Locale.setDefault(Locale.US);
            assertEquals("1,234,567", ReportTools.numberFormat(1234567));
        }
        finally
        {
            Locale.setDefault(before);
        }
    }
}
