/*
 * Checks how a Publisher's rule start and rule period turn an item's publish date into the start
 * and end dates of a bitstream's resource policy, and how the publisher's AccessLimit is copied
 * onto that policy. The helper builds and links the item, bundle, bitstream and policy rows
 * directly with DatabaseManager, so AuthorizeScan can walk from a policy to its item's date.
 * setPublisherLimit is driven by a publisher id, while setPublisherDateLimit takes a publisher
 * object and one policy id.
 */
package org.quamevex.authorize;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.core.Context;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;

public class AuthorizeScanTest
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

    /** An item published in the month given, with one bitstream; the id of its policy */
    private int bitstreamPolicy(String date, int publisherId) throws Exception
    {
        int item = DatabaseManager.create(context, "item").getIntColumn("item_id");
        int bundle = DatabaseManager.create(context, "bundle").getIntColumn("bundle_id");
        int bitstream = DatabaseManager.create(context, "bitstream").getIntColumn("bitstream_id");
        // The date is stored as a metadatavalue in field 15 of the item. The item2bundle and
        // bundle2bitstream rows chain that item to the bitstream the policy covers.
        DatabaseManager.updateQuery(context, "INSERT INTO metadatavalue (item_id,"
                + " metadata_field_id, text_value) VALUES (?, 15, ?)", item, date);
        DatabaseManager.updateQuery(context,
                "INSERT INTO item2bundle (item_id, bundle_id) VALUES (?, ?)", item, bundle);
        DatabaseManager.updateQuery(context,
                "INSERT INTO bundle2bitstream (bundle_id, bitstream_id) VALUES (?, ?)", bundle, bitstream);
        // The policy is on resource type 0 for the bitstream and carries publisher_id. That column
        // is how setPublisherLimit finds it.
        TableRow policy = DatabaseManager.create(context, "resourcepolicy");
        policy.setColumn("resource_type_id", 0);
        policy.setColumn("resource_id", bitstream);
        policy.setColumn("publisher_id", publisherId);
        DatabaseManager.update(context, policy);
        return policy.getIntColumn("policy_id");
    }

    @Test
    public void publisherRuleSetsThePolicyDatesAndAccessLimit() throws Exception
    {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        AccessLimit limit = AccessLimit.create(context);
        Publisher publisher = Publisher.create(context);
        publisher.setAccessLimitID(limit.getID());
        publisher.setRuleStart("1y");
        publisher.setRulePeriod("+2y");
        publisher.update();
        // The publisher is read back from the database, so its rule fields come from the stored
        // row and not from the setters.
        publisher = Publisher.find(context, publisher.getID());
        int policyId = bitstreamPolicy("2020-03", publisher.getID());

        // the publisher's rules reach every policy that names it
        assertEquals(1, AuthorizeScan.setPublisherLimit(context, publisher.getID()));

        ResourcePolicy policy = ResourcePolicy.find(context, policyId);
        // The month-only date 2020-03 is taken as 2020-03-01. Rule start 1y moves the start to
        // 2021-03-01, and the +2y period counted from that start ends on 2023-03-01.
        assertEquals("2021-03-01", day.format(policy.getStartDate()));
        assertEquals("2023-03-01", day.format(policy.getEndDate()));
        assertEquals(limit.getID(), DatabaseManager.find(context, "resourcepolicy", policyId)
                .getIntColumn("accesslimit_id"));

        // rule start "0": open from the publish date, for the period after it
        publisher.setRuleStart("0");
        publisher.setRulePeriod("+1y");
        publisher.update();
        // Unlike setPublisherLimit, this call uses the publisher object passed in after update.
        // Start 0 keeps 2020-03-01, and +1y ends the policy on 2021-03-01.
        assertEquals(1, AuthorizeScan.setPublisherDateLimit(context, publisher, policyId));
        policy = ResourcePolicy.find(context, policyId);
        assertEquals("2020-03-01", day.format(policy.getStartDate()));
        assertEquals("2021-03-01", day.format(policy.getEndDate()));

        // no rule start: no start date, and the period runs from the publish date
        publisher.setRuleStart("");
        publisher.setRulePeriod("+2y");
        publisher.update();
        // With an empty rule start, the +2y period is counted from 2020-03-01 and gives an end
        // date of 2022-03-01.
        assertEquals(1, AuthorizeScan.setPublisherDateLimit(context, publisher, policyId));
        policy = ResourcePolicy.find(context, policyId);
        assertNull(policy.getStartDate());
        assertEquals("2022-03-01", day.format(policy.getEndDate()));
    }
}
