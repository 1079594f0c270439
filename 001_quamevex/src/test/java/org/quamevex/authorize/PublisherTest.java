/*
 * Saves a Publisher that points at an AccessLimit with an IP range, then checks that find returns
 * its name, rule start, start date and that range. It also checks that a later update of the rule
 * period is stored, and that findByKeyword locates the publisher.
 */
package org.quamevex.authorize;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.core.Context;

public class PublisherTest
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
    public void createFindWithItsIPRangeAndUpdate() throws Exception
    {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        AccessLimit limit = AccessLimit.create(context);
        limit.setIPStart("10.0.0.1");
        limit.setIPEnd("10.0.0.9");
        limit.update();
        Publisher publisher = Publisher.create(context);
        publisher.setName("Elsevier");
        publisher.setAccessLimitID(limit.getID());
        publisher.setRuleStart("1y");
        publisher.setStartDate(day.parse("2024-01-31"));
        publisher.update();

        Publisher found = Publisher.find(context, publisher.getID());
        assertEquals("Elsevier", found.getName());
        assertEquals("1y", found.getRuleStart());
        assertEquals("2024-01-31", day.format(found.getStartDate()));
        // The IP range was set only on the AccessLimit. Publisher is expected to report it through
        // the limit id it stores.
        assertEquals("10.0.0.1", found.getIPRangeStart());
        assertEquals("10.0.0.9", found.getIPRangeEnd());

        found.setRulePeriod("+2y");
        found.update();
        assertEquals("+2y", Publisher.find(context, publisher.getID()).getRulePeriod());
        // The keyword is lower case while the stored name is capitalised, so findByKeyword is
        // expected to match regardless of case.
        assertEquals(publisher.getID(), Publisher.findByKeyword(context, "elsevier").getID());
    }
}
