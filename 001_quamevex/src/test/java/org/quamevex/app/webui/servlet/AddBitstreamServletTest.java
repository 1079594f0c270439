/*
 * Drives AddBitstreamServlet and UploadBitstreamServlet through a post from the achievement
 * system: an offer with metadata, the licence page, grant or reject, then file uploads to the
 * granted item. A local HttpServer answers the account check with a SOAP envelope carrying the
 * static answer, and the configured check URL is pointed at it for each test. The session carries
 * the offer and the grant from one post to the next, so an offer must precede its grant. All
 * requests share one context whose complete and commit do nothing and whose abort acts only in
 * tearDown, which rolls everything back.
 */
package org.quamevex.app.webui.servlet;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quamevex.content.Collection;
import org.quamevex.content.Community;
import org.quamevex.content.Item;
import org.quamevex.content.ItemIterator;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;
import org.quamevex.search.DSIndexer;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.sun.net.httpserver.HttpServer;

/** AddBitstreamServlet, from the achievement system's post to the item */
public class AddBitstreamServletTest
{
    /** The servlet completes the request's context; this one stays open until the end */
    private Context context;

    /**
     * Set only in tearDown; until then abort() on the shared context is ignored.
     */
    private boolean done;

    private Community unit;

    private Collection coll;

    private EPerson author;

    /**
     * Items created by grants, removed from the search index in tearDown before the context is
     * aborted.
     */
    private List<Item> made = new ArrayList<Item>();

    /** The achievement system's account check, as it answers checkAgnetAccount */
    private static HttpServer check;

    /**
     * Text placed in checkAgnetAccountResult; setUp resets it to "true", and a test sets "false"
     * to have the check refuse.
     */
    private static String answer;

    private String savedUrl;

    /** The referer of the posts */
    private String referer;

    @BeforeClass
    public static void startCheck() throws Exception
    {
        // Port 0 lets the system choose a free port; setUp reads it back with getAddress() to
        // build the check URL.
        check = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request to this path gets the same reply, whatever it sent; the byte length passed
        // to sendResponseHeaders fixes the body length.
        check.createContext("/achv/checkAccount.asmx", ex -> {
            byte[] reply = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + "<checkAgnetAccountResponse xmlns=\"http://tempuri.org/\"><checkAgnetAccountResult>" + answer
                    + "</checkAgnetAccountResult></checkAgnetAccountResponse></soap:Body></soap:Envelope>").getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        check.start();
    }

    @AfterClass
    public static void stopCheck()
    {
        check.stop(0);
    }

    @Before
    public void setUp() throws Exception
    {
        answer = "true";
        // Offers from this referer are accepted; another host or no referer at all is refused.
        referer = "https://achievement.university.example/achv/entry";
        // The configured check URL is saved here and restored in tearDown.
        savedUrl = ConfigurationManager.getProperty("achievement.checkaccount_url");
        ConfigurationManager.setProperty("achievement.checkaccount_url",
                "http://127.0.0.1:" + check.getAddress().getPort() + "/achv/checkAccount.asmx");
        context = new Context()
        {
            public void complete()
            {
            }

            public void commit()
            {
            }

            // Any abort before tearDown is ignored, so the context survives every request of a
            // test and is rolled back only once at the end.
            public void abort()
            {
                if (done)
                {
                    super.abort();
                }
            }
        };
        context.setIgnoreAuthorization(true);
        // a collection with the same code in a unit of another code comes first
        Community other = Community.create(context, null);
        other.setMetadata("code", "abso1");
        other.update();
        Collection decoy = other.createCollection();
        decoy.setMetadata("code", "ABSC9");
        decoy.update();
        unit = Community.create(context, null);
        unit.setMetadata("name", "ABS test unit");
        // The unit has two comma-separated codes; offers naming "abstest9" or "ABSTEST9" both
        // match, so case is ignored, while "abstest" does not.
        unit.setMetadata("code", "absx1,ABSTEST9");
        unit.update();
        coll = Community.create(context, unit).createCollection();
        // The trailing space is kept on purpose: an offer of "ABSC9" must still find this
        // collection.
        coll.setMetadata("code", "ABSC9 ");
        coll.update();
        // The grant tests expect this e-person, whose address starts with the posted Account
        // "abstest9", as submitter and as the session's current user.
        author = EPerson.create(context);
        author.setEmail("abstest9@university.example");
        author.update();
        // Authorization is switched back on so the servlets run with normal checks.
        context.setIgnoreAuthorization(false);
    }

    @After
    public void tearDown() throws Exception
    {
        ConfigurationManager.setProperty("achievement.checkaccount_url", savedUrl);
        for (Item item : made)
        {
            DSIndexer.unIndexContent(context, item);
        }
        done = true;
        context.abort();
    }

    /** The last request and its response */
    private MockHttpServletRequest request;

    private MockHttpServletResponse response;

    /** @return the page shown; a forward commits the response, as in a container */
    private String post(MockHttpSession session, String... params) throws Exception
    {
        request = new MockHttpServletRequest("POST", "/add-bitstream");
        request.setSession(session);
        request.setAttribute("dspace.context", context);
        if (referer != null)
        {
            request.addHeader("referer", referer);
        }
        request.setParameter("ForD", "F");
        request.setParameter("Account", "abstest9");
        request.setParameter("AgentAccount", "");
        for (int i = 0; i < params.length; i += 2)
        {
            request.setParameter(params[i], params[i + 1]);
        }
        response = new MockHttpServletResponse()
        {
            public void setForwardedUrl(String url)
            {
                super.setForwardedUrl(url);
                setCommitted(true);
            }
        };
        new AddBitstreamServlet().service(request, response);
        return response.getForwardedUrl();
    }

    /** The achievement system's post */
    private String offer(MockHttpSession session, String coll, String contributor) throws Exception
    {
        return post(session, "coll", coll, "contributor", contributor, "title", "ABS test title",
                "creator", "Wang, Xiaoming", "date", "2024", "date:issued", "2024-05-01");
    }

    /**
     * Counts the collection's items by walking its iterator; the tests use it to check that grants
     * did or did not add an item.
     */
    private int items() throws Exception
    {
        int n = 0;
        for (ItemIterator i = coll.getItems(); i.hasNext(); i.next())
        {
            n++;
        }
        return n;
    }

    @Test
    public void grantCreatesItemInUnitCollection() throws Exception
    {
        MockHttpSession session = new MockHttpSession();
        // The offer shows the licence and stores the metadata in the session under
        // add-bitstream-metadata, where the grant then reads it.
        assertEquals("/submit/show-license-addbitstream.jsp", offer(session, "ABSC9", "abstest9"));
        assertTrue(((String) request.getAttribute("license")).contains("licence"));
        assertNotNull(session.getAttribute("add-bitstream-metadata"));

        // The grant creates the item, puts the author's id in the session as current user and
        // clears the stored metadata.
        assertEquals("/tools/upload-bitstream-nologin.jsp", post(session, "submit_grant", "Grant"));
        Item item = (Item) request.getAttribute("item");
        made.add(item);
        assertEquals(coll.getID(), item.getOwningCollection().getID());
        assertEquals(author, item.getSubmitter());
        assertEquals(Integer.valueOf(author.getID()), session.getAttribute("dspace.current.user.id"));
        assertEquals("ABS test title", item.getDC("title", null, Item.ANY)[0].value);
        assertEquals("2024-05-01", item.getDC("date", "issued", Item.ANY)[0].value);
        // The contributor is the unit's name, not the posted code.
        assertEquals("ABS test unit", item.getDC("contributor", null, Item.ANY)[0].value);
        assertNotNull(item.getHandle());
        assertNull(session.getAttribute("add-bitstream-metadata"));

        // the same record again: the item is offered, and may be chosen
        offer(session, "ABSC9", "ABSTEST9");
        assertEquals("/tools/upload-bitstream-chooseItem.jsp", post(session, "submit_grant", "Grant"));
        assertEquals(Arrays.asList(item), request.getAttribute("candidates"));
        assertEquals(1, items());
        // Posting item_id picks the offered item; the servlet then forwards to the upload page for
        // it and clears the stored metadata.
        assertEquals("/tools/upload-bitstream-nologin.jsp",
                post(session, "submit_grant", "Grant", "item_id", String.valueOf(item.getID())));
        assertEquals(item.getID(), ((Item) request.getAttribute("item")).getID());
        assertEquals("13", request.getAttribute("step1"));
        assertNull(session.getAttribute("add-bitstream-metadata"));
    }

    /** A file posted to /upload-bitstream for the item */
    private String upload(MockHttpSession session, int itemID, String name) throws Exception
    {
        // getContentType reports multipart with boundary B to match the body built below: each
        // part opens with "--B" and the body ends with "--B--".
        request = new MockHttpServletRequest("POST", "/upload-bitstream")
        {
            public String getContentType()
            {
                return "multipart/form-data; boundary=B";
            }
        };
        request.setSession(session);
        request.setAttribute("dspace.context", context);
        request.setContent(("--B\r\nContent-Disposition: form-data; name=\"item_id\"\r\n\r\n" + itemID
                + "\r\n--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\n\r\ncontent of " + name + "\r\n--B--\r\n").getBytes("UTF-8"));
        response = new MockHttpServletResponse();
        new UploadBitstreamServlet().service(request, response);
        return response.getForwardedUrl();
    }

    @Test
    public void grantedItemTakesUploadedFiles() throws Exception
    {
        MockHttpSession session = new MockHttpSession();
        offer(session, "ABSC9", "abstest9");
        post(session, "submit_grant", "Grant");
        Item item = (Item) request.getAttribute("item");
        made.add(item);
        // The upload is accepted because this session was granted the item; both files land in the
        // one ORIGINAL bundle and the files attribute lists them in upload order.
        assertEquals("/tools/upload-bitstream-nologin.jsp", upload(session, item.getID(), "data.csv"));
        assertEquals("/tools/upload-bitstream-nologin.jsp", upload(session, item.getID(), "report.pdf"));
        assertEquals(Arrays.asList("data.csv", "report.pdf"), request.getAttribute("files"));
        assertEquals(1, item.getBundles("ORIGINAL").length);

        // another item, or another session, is refused
        assertEquals("/error/illegal-access.jsp", upload(session, item.getID() + 1, "x.txt"));
        assertEquals("/error/illegal-access.jsp", upload(new MockHttpSession(), item.getID(), "x.txt"));
        assertEquals(2, item.getBundles("ORIGINAL")[0].getBitstreams().length);
    }

    @Test
    public void rejectionAndUnmatchedUnit() throws Exception
    {
        MockHttpSession session = new MockHttpSession();
        offer(session, "ABSC9", "abstest9");
        assertEquals("/submit/license-rejected.jsp", post(session, "submit_reject", "Reject"));
        // A grant after a reject is refused with the require-certificate page.
        assertEquals("/error/require-certificate.jsp", post(session, "submit_grant", "Grant"));

        // a unit code must match one of the community's codes whole; the collection code must be the unit's
        offer(session, "ABSC9", "abstest");
        assertEquals("/error/message.jsp", post(session, "submit_grant", "Grant"));
        offer(session, "NOPE", "absx1");
        assertEquals("/error/message.jsp", post(session, "submit_grant", "Grant"));
        // None of the refused grants created an item.
        assertEquals(0, items());
    }

    @Test
    public void refusedByTheAccountCheckOrFromElsewhere() throws Exception
    {
        MockHttpSession session = new MockHttpSession();
        // With the account check answering false the offer is refused outright.
        answer = "false";
        assertEquals("/error/illegal-access.jsp", offer(session, "ABSC9", "abstest9"));
        answer = "true";
        referer = "http://elsewhere.example/achv/entry";
        assertEquals("/error/illegal-access.jsp", offer(session, "ABSC9", "abstest9"));
        referer = null;
        assertEquals("/error/illegal-access.jsp", offer(session, "ABSC9", "abstest9"));
        // None of the refused offers left metadata in the session.
        assertNull(session.getAttribute("add-bitstream-metadata"));
    }
}
