/*
 * Drives AuthorizeServlet and FileAuthorizeCertifyServlet as POSTs against the file of a
 * SearchFixture item. The TestContext is passed in the dspace.context attribute and rolled back in
 * tearDown, so the servlets' changes are discarded. Each test picks the action with the act
 * parameter, reads the forwarded page and request attributes, then checks the stored
 * ResourcePolicy rows. Setup makes a new person current before the fixture is built, and the tests
 * treat that person as the submitter.
 */
package org.quamevex.app.webui.servlet;

import static org.junit.Assert.*;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quamevex.authorize.AuthorizeManager;
import org.quamevex.authorize.ResourcePolicy;
import org.quamevex.content.Bitstream;
import org.quamevex.core.Context;
import org.quamevex.core.TestContext;
import org.quamevex.eperson.EPerson;
import org.quamevex.eperson.Group;
import org.quamevex.search.SearchFixture;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The submitter's file policies (AuthorizeServlet) and the policies ending
 * tomorrow (FileAuthorizeCertifyServlet), on SearchFixture's item with a
 * file, submitted by "owner".
 */
public class FilePolicyServletsTest
{

    /**
     * Gives SearchFixture a scratch directory for its files, and JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder dspaceDir = new TemporaryFolder();

    private TestContext context;

    private SearchFixture s;

    private EPerson owner;

    private Bitstream file;

    private MockHttpServletRequest request;

    /**
     * Formats dates as yyyy-MM-dd, so policy dates are compared by day and the time of day is
     * ignored.
     */
    private SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

    @Before
    public void setUp() throws Exception
    {
        context = new TestContext();
        owner = EPerson.create(context);
        context.setCurrentUser(owner);
        s = new SearchFixture(context, dspaceDir.getRoot().getPath());
        // Authorization is switched on only after the fixture is built, so the servlets' own
        // checks apply in every test.
        context.setIgnoreAuthorization(false);
        // The first bitstream of the item's first ORIGINAL bundle is the file whose policies every
        // test inspects.
        file = s.rivers.getBundles("ORIGINAL")[0].getBitstreams()[0];
    }

    @After
    public void tearDown()
    {
        // Discards every change made through the shared context, then lets the fixture restore its
        // own state.
        context.rollback();
        s.restore();
    }

    /** Run the servlet with the parameters (name, value, ...) on the item; return the page shown */
    private String run(HttpServlet servlet, Object... params) throws Exception
    {
        // A new request is made on each call and kept in the field, so tests can read the
        // attributes the servlet set. The item id is always added. The other params are read as
        // name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        request = new MockHttpServletRequest("POST", "/myir/user-authorize");
        request.setAttribute("dspace.context", context);
        request.addParameter("item_id", "" + s.rivers.getID());
        for (int i = 0; i < params.length; i += 2)
        {
            request.addParameter((String) params[i], String.valueOf(params[i + 1]));
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response.getForwardedUrl();
    }

    /** The submitter's policies of the file */
    private List own() throws Exception
    {
        return AuthorizeManager.getPolicies(context, file, false);
    }

    @Test
    public void submitterListsSavesEditsAndDeletesTheFilePolicies() throws Exception
    {
        AuthorizeServlet servlet = new AuthorizeServlet();
        // Act 0 with no other parameter is expected to show the list and to set isAdminEdit for
        // the submitter.
        assertEquals("/mydspace/fileAuthorize-policy-list.jsp", run(servlet, "act", 0));
        assertEquals(Boolean.TRUE, request.getAttribute("isAdminEdit"));

        // Act 6 without a policy_id should add a policy. The affected attribute reports "1", and
        // bitstream_policies maps the file's id to its policies, the first being the new one with
        // the end date given.
        run(servlet, "act", 6, "action_id", 0, "start_date", "2030-01-01", "end_date", "2030-12-31", "method1", 0);
        assertEquals("1", request.getAttribute("affected"));
        List listed = (List) ((Map) request.getAttribute("bitstream_policies")).get(file.getID());
        ResourcePolicy policy = (ResourcePolicy) listed.get(0);
        assertEquals("2030-12-31", day.format(policy.getEndDate()));

        assertEquals("/mydspace/fileAuthorize-policy-edit.jsp", run(servlet, "act", 5, "bitstream_id", file.getID(),
                "policy_id", policy.getID()));
        assertEquals(policy.getID(), ((ResourcePolicy) request.getAttribute("policy")).getID());
        // The same act 6 with a policy_id and method1 3 should change that policy instead. The
        // start date moves, and the count of own policies stays at one.
        run(servlet, "act", 6, "policy_id", policy.getID(), "action_id", 0, "start_date", "2031-02-03",
                "method1", 3);
        assertEquals("2031-02-03", day.format(ResourcePolicy.find(context, policy.getID()).getStartDate()));
        assertEquals(1, own().size());

        // Act 8 deletes the policy and returns to the list page.
        assertEquals("/mydspace/fileAuthorize-policy-list.jsp", run(servlet, "act", 8, "policy_id", policy.getID()));
        assertTrue(own().isEmpty());
    }

    @Test
    public void onlyTheSubmitterOrAnAdministratorMayChangeThePolicies() throws Exception
    {
        AuthorizeServlet servlet = new AuthorizeServlet();
        run(servlet, "act", 6, "action_id", 0, "start_date", "2030-01-01", "method1", 0);
        ResourcePolicy policy = (ResourcePolicy) own().get(0);

        // A new person who is neither submitter nor administrator becomes current. None of the
        // add, update or delete calls below may change the stored policy.
        context.setCurrentUser(EPerson.create(context));
        run(servlet, "act", 0);
        assertNull(request.getAttribute("isAdminEdit"));
        run(servlet, "act", 6, "action_id", 0, "end_date", "2030-06-30", "method1", 0);
        run(servlet, "act", 6, "policy_id", policy.getID(), "action_id", 0, "end_date", "2030-06-30", "method1", 3);
        assertEquals("/error/authorize.jsp", run(servlet, "act", 8, "policy_id", policy.getID()));
        assertEquals(1, own().size());
        assertNull(ResourcePolicy.find(context, policy.getID()).getEndDate());

        // Membership of group 1 is what this test relies on to make a person an administrator. The
        // administrator then adds a second policy and deletes the submitter's first one.
        EPerson admin = EPerson.create(context);
        Group.find(context, 1).addMember(admin);
        context.setCurrentUser(admin);
        run(servlet, "act", 6, "action_id", 0, "end_date", "2030-06-30", "method1", 1);
        assertEquals(2, own().size());
        run(servlet, "act", 8, "policy_id", policy.getID());
        assertEquals(1, own().size());
    }

    @Test
    public void theSubmitterChangesOnlyThePoliciesOfTheItemsFilesAndStaysOnTheSite() throws Exception
    {
        // a policy on a file of no item of the submitter
        int bitstream = DatabaseManager.create(context, "bitstream").getIntColumn("bitstream_id");
        // A bare bitstream row created straight in the table belongs to no bundle of the item, so
        // both the update and the delete below must leave its policy as it was.
        ResourcePolicy other = ResourcePolicy.create(context);
        other.setResource(Bitstream.find(context, bitstream));
        other.update();
        AuthorizeServlet servlet = new AuthorizeServlet();
        run(servlet, "act", 6, "policy_id", other.getID(), "action_id", 0, "end_date", "2030-06-30", "method1", 3);
        assertNull(ResourcePolicy.find(context, other.getID()).getEndDate());
        assertEquals("/error/authorize.jsp", run(servlet, "act", 8, "policy_id", other.getID()));
        assertNotNull(ResourcePolicy.find(context, other.getID()));

        // A redirect to another host still forwards to the list page. A path on the same site
        // leaves no forwarded page, so the result is null. Each call adds a policy, giving two in
        // all.
        assertEquals("/mydspace/fileAuthorize-policy-list.jsp", run(servlet, "act", 6, "action_id", 0,
                "start_date", "2030-01-01", "method1", 1, "redirect", "http://elsewhere.example/"));
        assertNull(run(servlet, "act", 6, "action_id", 0, "start_date", "2030-01-01", "method1", 1,
                "redirect", "/myir/user-authorize"));
        assertEquals(2, own().size());
    }

    @Test
    public void certifiedAuthorGivesTheOriginalFilesAPolicyEndingTomorrow() throws Exception
    {
        // A person other than the submitter gets affected "0" and no policy on the file.
        context.setCurrentUser(EPerson.create(context));
        run(new FileAuthorizeCertifyServlet(), "itemlist", s.rivers.getID());
        assertEquals("0", request.getAttribute("affected"));
        assertTrue(AuthorizeManager.getPolicies(context, file).isEmpty());
        context.setCurrentUser(owner);
        // Two item ids are listed, yet affected is expected to be "1". The file's policy must end
        // on tomorrow's calendar day.
        assertEquals("/certified/result.jsp", run(new FileAuthorizeCertifyServlet(),
                "itemlist", s.rivers.getID() + "," + s.supply.getID()));
        assertEquals("1", request.getAttribute("affected"));
        assertEquals("jsp.certify.fileAuthorize.title", request.getAttribute("titlekey"));
        List policies = AuthorizeManager.getPolicies(context, file);
        // Tomorrow is taken as now plus 24 hours and compared by day only.
        Date tomorrow = new Date(System.currentTimeMillis() + 24L * 3600 * 1000);
        assertEquals(day.format(tomorrow), day.format(((ResourcePolicy) policies.get(0)).getEndDate()));
    }
}
