/*
 * Tests the administrators' file-policy servlets and the group-policy and group-list servlets over
 * SearchFixture's content. The run helper posts name/value pairs to a servlet and returns the
 * forwarded page. It keeps the request and response in fields so that attr() and response checks
 * read the latest call. The tests cover access limits, publishers whose date rules set policy
 * dates from the item's date, and batch saves that append or replace. They also cover the
 * collection-level servlet, error pages for bad dates, and JSON policy lists with saving. Each
 * test's writes are rolled back, and the fixture is restored afterwards.
 */
package org.quamevex.app.webui.servlet.admin;

import static org.junit.Assert.*;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quamevex.authorize.AccessLimit;
import org.quamevex.authorize.AuthorizeManager;
import org.quamevex.authorize.Publisher;
import org.quamevex.authorize.ResourcePolicy;
import org.quamevex.browse.BrowseInfo;
import org.quamevex.content.Bitstream;
import org.quamevex.content.Item;
import org.quamevex.core.Context;
import org.quamevex.core.TestContext;
import org.quamevex.eperson.Group;
import org.quamevex.search.SearchFixture;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The file and group policy servlets of the administrators, over
 * SearchFixture's content ("Water quality in rivers", dc.date 2019-05-01,
 * is the item with a file).
 */
public class FileAuthorizeServletsTest
{

    /**
     * The fixture keeps its files under this temporary folder.
     */
    @Rule
    public TemporaryFolder dspaceDir = new TemporaryFolder();

    private TestContext context;

    private SearchFixture s;

    private Bitstream file;

    private MockHttpServletRequest request;

    private MockHttpServletResponse response;

    /**
     * Dates are compared at day precision through this format. JUnit makes a new test object for
     * each test, so the format is not shared between tests.
     */
    private SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

    @Before
    public void setUp() throws Exception
    {
        context = new TestContext();
        s = new SearchFixture(context, dspaceDir.getRoot().getPath());
        // The file under test is the first bitstream of the first ORIGINAL bundle of the rivers
        // item.
        file = s.rivers.getBundles("ORIGINAL")[0].getBitstreams()[0];
    }

    @After
    public void tearDown()
    {
        context.rollback();
        s.restore();
    }

    /** Run the servlet with the parameters (name, value, ...); return the page shown */
    private String run(HttpServlet servlet, Object... params) throws Exception
    {
        request = new MockHttpServletRequest("POST", "/ir-admin/file-authorize");
        request.setAttribute("dspace.context", context);
        // Parameters come as name/value pairs. String.valueOf lets IDs and ints be passed
        // directly, and addParameter keeps repeated names.
        for (int i = 0; i < params.length; i += 2)
        {
            request.addParameter((String) params[i], String.valueOf(params[i + 1]));
        }
        response = new MockHttpServletResponse()
        {
            // the mock parses content types with spring-web, which the tests leave out
            public void setContentType(String type)
            {
            }
        };
        // The request and response stay in fields after the call, so attr() and
        // getContentAsString() read this run's results.
        servlet.service(request, response);
        return response.getForwardedUrl();
    }

    private Object attr(String name)
    {
        return request.getAttribute(name);
    }

    private List policies() throws Exception
    {
        return AuthorizeManager.getPolicies(context, file);
    }

    @Test
    public void adminMakesLimitsAndPublishersAndGivesTheirDatesToTheFilesOfItems() throws Exception
    {
        FileAuthorizeAdminServlet servlet = new FileAuthorizeAdminServlet();
        // With no submit parameter, the servlet shows its main page.
        assertEquals("/ir-admin/fileAuthorize-main.jsp", run(servlet));
        assertEquals("/ir-admin/fileAuthorize-accesslimit.jsp", run(servlet, "submit_accesslimit_add", "x",
                "name", "FA limit", "iprange_start", "10.0.0.0", "iprange_end", "10.0.0.255"));
        AccessLimit[] limits = (AccessLimit[]) attr("accesslimit_list");
        // The test takes the last element of the list as the limit it just added.
        AccessLimit limit = limits[limits.length - 1];
        assertEquals("10.0.0.255", limit.getIPEnd());
        // The dates asserted below show how the rule works. With the item dated 2019-05-01, start
        // "1y" gives 2020-05-01 and period "+2y" gives an end of 2022-05-01.
        run(servlet, "submit_publisher_add", "x", "name", "FA press", "accesslimit_id", limit.getID(),
                "rule_start", "1y", "rule_period", "+2y");
        Publisher[] publishers = (Publisher[]) attr("publisher_list");
        Publisher publisher = publishers[publishers.length - 1];
        assertEquals("FA press", publisher.getName());

        // the search lists the items with a file; "0," takes all its hits
        assertEquals("/ir-admin/fileAuthorize-item-list.jsp", run(servlet, "submit_search", "x", "query", "water"));
        assertEquals(1, attr("hitCount"));
        assertSame(s.rivers, ((Item[]) attr("items"))[0]);
        // This saves a READ policy for group 0 through the publisher, with method1 set to 0.
        run(servlet, "submit_save_policy_batch", "x", "itemlist", "0,", "query", "water", "hitCount", "1",
                "publisher_id", publisher.getID(), "group_id", 0, "action_id", 0, "method1", 0);
        // The count of affected items comes back as the string "1", not a number.
        assertEquals("1", attr("affected"));
        assertEquals("/ir-admin/fileAuthorize-file-edit.jsp", run(servlet, "submit_item_select", "x",
                "handle", s.rivers.getHandle()));
        // bitstream_policies maps each bitstream ID to its list of policies.
        ResourcePolicy policy = (ResourcePolicy) ((List) ((Map) attr("bitstream_policies"))
                .get(file.getID())).get(0);
        assertEquals("READ", policy.getActionText());
        assertEquals(0, policy.getGroup().getID());
        assertEquals("2020-05-01", day.format(policy.getStartDate()));
        assertEquals("2022-05-01", day.format(policy.getEndDate()));

        // a new rule moves the dates of the policies that name the publisher
        run(servlet, "submit_publisher_update", "x", "id", publisher.getID(), "name", "FA press",
                "rule_start", "0", "rule_period", "+1y");
        assertEquals("1", attr("batch_update_count"));
        // The policy is read again from the database so the moved dates are the stored ones.
        policy = ResourcePolicy.find(context, policy.getID());
        assertEquals("2019-05-01", day.format(policy.getStartDate()));
        assertEquals("2020-05-01", day.format(policy.getEndDate()));

        // a policy for one file, dated yyyy-mm-dd
        assertEquals("/ir-admin/authorize-policy-edit.jsp", run(servlet, "submit_bitstream_add_policy", "x",
                "item_id", s.rivers.getID(), "bitstream_id", file.getID(), "action_id", 1,
                "start_date", "2030-01-02", "end_date", ""));
        policy = (ResourcePolicy) attr("policy");
        assertEquals("2030-01-02", day.format(ResourcePolicy.find(context, policy.getID()).getStartDate()));
        // The file now has two policies: the one from the batch and this new one.
        assertEquals(2, policies().size());

        // browsing a collection keeps its list for the exports
        run(servlet, "submit_browse", "x", "collection_id", s.f.coll.getID());
        assertEquals(2, ((BrowseInfo) request.getSession().getAttribute("browseInfo")).getResultCount());
        // A second browse with no collection_id still forwards to the item-select page.
        assertEquals("/ir-admin/fileAuthorize-item-select.jsp", run(servlet, "submit_browse", "x"));

        // Publisher IDs are passed as a comma-terminated list, while the limit below is passed as
        // a bare ID.
        run(servlet, "submit_publisher_del", "x", "itemlist", publisher.getID() + ",");
        assertEquals("1", attr("affected"));
        run(servlet, "submit_accesslimit_del", "x", "itemlist", limit.getID());
        assertNull(AccessLimit.find(context, limit.getID()));
    }

    @Test
    public void aBatchAppendsToOrReplacesTheFilePoliciesButKeepsTheSubmittersOwn() throws Exception
    {
        // This inserts a READ policy on the file with source '1', the row the test name calls the
        // submitter's own.
        DatabaseManager.updateQuery(context, "INSERT INTO resourcepolicy (resource_type_id, resource_id,"
                + " action_id, epersongroup_id, source) VALUES (0, ?, 0, 0, '1')", file.getID());
        FileAuthorizeAdminServlet servlet = new FileAuthorizeAdminServlet();
        // Here itemlist holds item IDs, and method1 set to 1 appends.
        Object[] batch = { "submit_save_policy_batch", "x", "itemlist", s.rivers.getID() + "," + s.supply.getID(),
                "group_id", 1, "action_id", 0, "method1", 1 };
        run(servlet, batch);
        run(servlet, batch);
        // Two appending runs add one policy each, so 1 + 1 + 1 = 3.
        assertEquals(3, policies().size());
        // The last array element is method1's value, so 0 turns the next run into a replace.
        batch[batch.length - 1] = 0;
        run(servlet, batch);
        assertEquals("1", attr("affected"));
        // Replacing leaves the source '1' row plus one new policy.
        assertEquals(2, policies().size());
        assertEquals(1, AuthorizeManager.getPolicies(context, file, false).size());
    }

    @Test
    public void collectionAdminServletAddsPoliciesAndSavesBatches() throws Exception
    {
        FileAuthorizeCertifyServlet servlet = new FileAuthorizeCertifyServlet();
        assertEquals("/ir-admin/fileAuthorize-main.jsp", run(servlet));
        run(servlet, "submit_bitstream_add_policy", "x", "item_id", s.rivers.getID(), "bitstream_id", file.getID(),
                "action_id", 0, "start_date", "2030-01-02", "end_date", "2030-12-31");
        ResourcePolicy policy = ResourcePolicy.find(context, ((ResourcePolicy) attr("policy")).getID());
        assertEquals("2030-01-02", day.format(policy.getStartDate()));
        assertEquals("2030-12-31", day.format(policy.getEndDate()));

        assertEquals("/ir-admin/fileAuthorize-item-list.jsp", run(servlet, "submit_search", "x", "query", "water"));
        // The same query that gave one hit on the admin servlet gives three here.
        assertEquals(3, attr("hitCount"));
        // a hit whose handle is gone leaves no gap: the others move up
        Item[] found = (Item[]) attr("items");
        // The handle row of the first hit is removed, so that item can no longer be resolved by
        // its handle.
        DatabaseManager.updateQuery(context, "DELETE FROM handle WHERE handle=?", found[0].getHandle());
        run(servlet, "submit_search", "x", "query", "water");
        assertEquals(2, attr("hitCount"));
        // The array keeps its length of three, with the remaining hits moved up and a null at the
        // end.
        assertArrayEquals(new Item[] { found[1], found[2], null }, (Item[]) attr("items"));
        assertEquals("/ir-admin/fileAuthorize-item-select.jsp", run(servlet, "submit_save_policy_batch", "x",
                "itemlist", s.rivers.getID(), "group_id", 0, "action_id", 0, "method1", 0));
        assertEquals("1", attr("affected"));
        assertEquals(1, policies().size());
    }

    @Test
    public void aPolicyThatCannotBeSavedShowsTheErrorPage() throws Exception
    {
        for (HttpServlet servlet : new HttpServlet[] { new FileAuthorizeAdminServlet(), new FileAuthorizeCertifyServlet() })
        {
            // The end date is not in yyyy-MM-dd form, so each servlet forwards to the internal
            // error page.
            assertEquals("/error/internal.jsp", run(servlet, "submit_save_policy_batch", "x", "itemlist",
                    s.rivers.getID(), "group_id", 0, "action_id", 0, "method1", 1, "end_date", "31.12.2030"));
            assertEquals("/error/internal.jsp", run(servlet, "submit_bitstream_add_policy", "x", "item_id",
                    s.rivers.getID(), "bitstream_id", file.getID(), "action_id", 0, "start_date", "31.12.2030"));
        }
    }

    @Test
    public void groupServletsListThePoliciesAndTheGroups() throws Exception
    {
        GroupAuthorizeAdminServlet servlet = new GroupAuthorizeAdminServlet();
        assertEquals("/ir-admin/group-authorize-admin.jsp", run(servlet));
        assertTrue(((Object[]) attr("collections")).length > 0);

        // a new policy on a collection is shown on the policy page, with nothing written after it
        assertEquals("/ir-admin/authorize-policy-edit.jsp", run(servlet, "action", "collection_edit_policy",
                "collection_id", s.f.coll.getID(), "policy_id", -1));
        int id = ((ResourcePolicy) attr("policy")).getID();
        assertEquals("", response.getContentAsString());
        run(servlet, "action", "collection_policy", "collectionId", s.f.coll.getID());
        // The collection's policies come back as JSON that includes the new policy's id.
        assertTrue(response.getContentAsString().contains("\"id\":" + id));
        run(servlet, "action", "community_policy", "communityId", s.f.top.getID());
        // The community has no policies, so its list is an empty JSON array.
        assertEquals("[]", response.getContentAsString());
        // it is saved with a group, an action and dates; an empty end date is none
        assertEquals("/ir-admin/authorize-policy-edit.jsp", run(servlet, "action", "save_policy", "policy_id", id,
                "group_id", 1, "action_id", 0, "start_date", "2027-01-01", "end_date", ""));
        TableRow row = DatabaseManager.find(context, "resourcepolicy", id);
        assertEquals(1, row.getIntColumn("epersongroup_id"));
        assertEquals(0, row.getIntColumn("action_id"));
        assertEquals("2027-01-01", day.format(row.getDateColumn("start_date")));
        // The empty end date is stored as NULL.
        assertTrue(row.isColumnNull("end_date"));
        // A start date in another format forwards to the integrity error page.
        assertEquals("/error/integrity.jsp", run(servlet, "action", "save_policy", "policy_id", id,
                "group_id", 0, "action_id", 0, "start_date", "01/02/2027"));
        // The failed save leaves the earlier group of 1 in place.
        assertEquals(1, DatabaseManager.find(context, "resourcepolicy", id).getIntColumn("epersongroup_id"));

        GroupListServlet list = new GroupListServlet();
        assertEquals("/tools/group-select-list.jsp", run(list, "submit_showall", "x", "sortby", "id"));
        // When sorted by id, group 0 comes first.
        assertEquals(0, ((Group[]) attr("groups"))[0].getID());
        run(list, "submit_query", "x", "query_prefix", "Admin", "query_match", "", "multiple", "true");
        assertEquals(1, ((Group[]) attr("groups")).length);
        // The "multiple" parameter comes back as a Boolean attribute.
        assertEquals(Boolean.TRUE, attr("multiple"));
    }
}
