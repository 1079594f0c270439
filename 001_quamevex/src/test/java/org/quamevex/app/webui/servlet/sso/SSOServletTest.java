/*
 * Drives the single sign-on login servlet through three local HTTP servers. The sign-in server
 * comes from sso.SsoServer, the app server wraps GetUserInfo so the login servlet reaches it over
 * HTTP, and the canned server answers with the static reply string. setUp points the sso keys at
 * these servers, saving the old values for tearDown, and creates a community and collection in one
 * Context. That Context ignores complete and commit and ignores abort until done is set, so
 * everything written during servlet calls stays visible to the assertions. Tests sign in over HTTP
 * to get a session id, pass it to SSOServlet, then check redirects, forwards, people and groups.
 */
package org.quamevex.app.webui.servlet.sso;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quamevex.content.Collection;
import org.quamevex.content.Community;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;
import org.quamevex.eperson.Group;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.sun.net.httpserver.HttpServer;

/** SSOServlet against GetUserInfo (served here over HTTP) and the sign-in stand-in */
public class SSOServletTest
{
    /**
     * KEYS, the values array in setUp and saved are matched by index, so they must keep the same
     * order and length.
     */
    private static final String[] KEYS = { "sso.enable", "sso.redirect_url", "sso.requestdata_url",
            "sso.requestdata_url.ntu", "sso.email_server", "webui.sso.autoregister" };

    /**
     * These servers are started once for the whole class and shared by every test.
     */
    private static HttpServer signIn, app, canned;

    /** What the canned server answers; a request for sess=wait waits until "release" */
    private static String reply;

    /**
     * The canned handler counts arrived down when a sess=wait request comes in, then blocks until
     * release is counted down. A CountDownLatch cannot be reset, so a test creates new latches
     * before each use.
     */
    private static CountDownLatch arrived, release;

    /**
     * A cached pool lets the canned server answer one request while another is held, and it also
     * runs a test's background call.
     */
    private static ExecutorService threads = Executors.newCachedThreadPool();

    private String[] saved = new String[KEYS.length];

    /** The servlet completes and aborts the request's context; this one stays open until the end */
    private Context context;

    /**
     * Set only in tearDown, this flag lets the overridden abort really roll back.
     */
    private boolean done;

    private Community unit;

    private Collection coll;

    @BeforeClass
    public static void startServers() throws Exception
    {
        // Port 0 asks for a free port; setUp reads the real ports back through getAddress.
        signIn = sso.SsoServer.start(0);
        app = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        app.createContext("/sso/get-user-info", ex -> {
            MockHttpServletRequest request = new MockHttpServletRequest("POST", "/sso/get-user-info");
            request.setCharacterEncoding("UTF-8");
            // The raw POST body becomes the mock's content, declared as UTF-8.
            request.setContent(IOUtils.toByteArray(ex.getRequestBody()));
            // the mock's own setContentType needs spring-web; the type is set on the exchange below
            MockHttpServletResponse response = new MockHttpServletResponse()
            {
                // This override leaves the mock's content type unset; the type is written on the
                // exchange instead.
                public void setContentType(String type)
                {
                }
            };
            try
            {
                new GetUserInfo().service(request, response);
            }
            catch (javax.servlet.ServletException e)
            {
                // HttpHandler.handle may throw only IOException, so the servlet's exception is
                // wrapped.
                throw new java.io.IOException(e);
            }
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            // The byte count is sent as the fixed response length before the body is written.
            ex.sendResponseHeaders(200, response.getContentAsByteArray().length);
            ex.getResponseBody().write(response.getContentAsByteArray());
            ex.close();
        });
        app.start();
        canned = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        canned.setExecutor(threads);
        canned.createContext("/", ex -> {
            try
            {
                // String.valueOf turns a missing query into "null", so contains does not throw on
                // a null query.
                if (String.valueOf(ex.getRequestURI().getQuery()).contains("sess=wait"))
                {
                    arrived.countDown();
                    // The wait is capped at 10 seconds, so a test that never releases cannot hang
                    // the server. After an interrupt or a timeout, the reply is still sent.
                    release.await(10, TimeUnit.SECONDS);
                }
            }
            catch (InterruptedException e)
            {
            }
            // reply is read when each request arrives, so a test must set it before making the
            // call.
            byte[] bytes = reply.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        canned.start();
    }

    @AfterClass
    public static void stopServers()
    {
        // stop(0) closes each server at once, without waiting for open exchanges.
        signIn.stop(0);
        app.stop(0);
        canned.stop(0);
        threads.shutdown();
    }

    @Before
    public void setUp() throws Exception
    {
        // Values in KEYS order: enabled, the sign-in page, GetUserInfo on the app server, the
        // sign-in server's userinfo path, the e-mail domain, and autoregister on.
        String[] values = { "true", "http://127.0.0.1:" + signIn.getAddress().getPort() + "/login",
                "http://127.0.0.1:" + app.getAddress().getPort() + "/sso/get-user-info",
                "http://127.0.0.1:" + signIn.getAddress().getPort() + "/userinfo", "university.example", "true" };
        for (int i = 0; i < KEYS.length; i++)
        {
            // A key that had no value before saves null, and tearDown puts that null back.
            saved[i] = ConfigurationManager.getProperty(KEYS[i]);
            ConfigurationManager.setProperty(KEYS[i], values[i]);
        }
        context = new Context()
        {
            public void complete()
            {
            }

            public void commit()
            {
            }

            public void abort()
            {
                // The servlet's own abort calls do nothing while done is false, so the community,
                // collection and people created during a call survive until tearDown.
                if (done)
                {
                    super.abort();
                }
            }
        };
        // Authorization is skipped only while the unit and collection are built, so the servlet
        // later runs with normal checks.
        context.setIgnoreAuthorization(true);
        unit = Community.create(context, null);
        unit.setMetadata("name", "SSO test unit");
        // The second of the two comma-separated codes matches the UNIT=SSOTEST9 sent at sign-in.
        // That match is how the new person is expected to get the unit's department and community
        // id.
        unit.setMetadata("code", "ssox1,SSOTEST9");
        unit.update();
        coll = unit.createCollection();
        coll.setMetadata("name", "SSO test theses");
        coll.update();
        context.setIgnoreAuthorization(false);
    }

    @After
    public void tearDown()
    {
        for (int i = 0; i < KEYS.length; i++)
        {
            ConfigurationManager.setProperty(KEYS[i], saved[i]);
        }
        done = true;
        context.abort();
    }

    /** Sign in at the stand-in as the browser would; @return the session id it sends back */
    private String signIn(String linkFrom, String account, String subUnit) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
                + signIn.getAddress().getPort() + "/login").openConnection();
        // Redirects are not followed, so the Location header that carries the session id can be
        // read.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        // AccountName is sent without encoding, so callers must pass URL-safe account names.
        out.write(("linkFrom=" + URLEncoder.encode(linkFrom, "UTF-8") + "&AccountName=" + account
                + "&ChineseName=" + URLEncoder.encode("王小明", "UTF-8")
                + "&UNIT=SSOTEST9&UNITA=Nowhere&UNITB=" + URLEncoder.encode(subUnit, "UTF-8")).getBytes("UTF-8"));
        out.close();
        String location = c.getHeaderField("Location");
        assertTrue(location, location.startsWith(linkFrom + "?sess="));
        // The id is everything after "sess=", skipping its 5 characters.
        return location.substring(location.indexOf("sess=") + 5);
    }

    private MockHttpServletResponse ssoLogin(MockHttpSession session, String sess) throws Exception
    {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/sso-login");
        request.setSession(session);
        request.setAttribute("dspace.context", context);
        // A null sess models a first visit that carries no session id.
        if (sess != null)
        {
            request.setParameter("sess", sess);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        new SSOServlet().service(request, response);
        return response;
    }

    @Test
    public void registersNewUserInUnitGroupAndResumes() throws Exception
    {
        MockHttpSession session = new MockHttpSession();
        // After a successful login, the servlet is expected to send the user on to the URL stored
        // here.
        session.setAttribute("interrupted.request.url", "http://localhost/myir/my-item");
        String location = ssoLogin(session, null).getHeader("Location");
        assertTrue(location, location.startsWith(ConfigurationManager.getProperty("sso.redirect_url") + "?"));
        // linkFrom is taken as the rest of the Location after "linkFrom=" (9 characters), so it
        // must be the last parameter.
        String linkFrom = URLDecoder.decode(location.substring(location.indexOf("linkFrom=") + 9), "UTF-8");
        assertEquals("http://localhost/sso-login", linkFrom);

        // The sub-unit matches the collection's name, so the new person is expected in that
        // collection's submit group.
        String sess = signIn(linkFrom, "ssotester9", "SSO test theses");
        MockHttpServletResponse response = ssoLogin(session, sess);
        assertEquals("http://localhost/myir/my-item", response.getRedirectedUrl());
        // the reply's file is closed
        for (File fd : new File("/proc/self/fd").listFiles())
        {
            assertFalse(fd.getCanonicalPath().endsWith(File.separator + sess));
        }
        // The e-mail is the account name at the sso.email_server domain.
        EPerson e = EPerson.findByEmail(context, "ssotester9@university.example");
        assertEquals(Integer.valueOf(e.getID()), session.getAttribute("dspace.current.user.id"));
        assertEquals("王小明", e.getFirstName());
        assertEquals("ssotester9", e.getNetid());
        assertEquals("SSOTEST9", e.getDept());
        assertEquals(unit.getID(), e.getCommunityID());
        assertTrue(Group.findByName(context, "COLLECTION_" + coll.getID() + "_SUBMIT").isMember(e));

        // again, with no sub-unit: the same person, now in the unit's own group
        response = ssoLogin(new MockHttpSession(), signIn(linkFrom, "ssotester9", ""));
        assertEquals("/", response.getRedirectedUrl());
        assertEquals(e, EPerson.findByNetid(context, "ssotester9"));
        assertTrue(Group.findByName(context, "COMMUNITY_" + unit.getID() + "_SUBMIT").isMember(e));
    }

    @Test
    public void refusedSessions() throws Exception
    {
        MockHttpSession session = new MockHttpSession();
        // An id the sign-in server never issued forwards to the invalid page, and no one is logged
        // in.
        assertEquals("/login/sso-invalid.jsp", ssoLogin(session, "unknown-session").getForwardedUrl());
        assertNull(session.getAttribute("dspace.current.user.id"));

        String sess = signIn("http://localhost/sso-login", "ssotester9", "");
        // With autoregister off, an unknown account is not created.
        ConfigurationManager.setProperty("webui.sso.autoregister", "false");
        assertEquals("/login/not-in-records.jsp", ssoLogin(session, sess).getForwardedUrl());
        assertNull(EPerson.findByNetid(context, "ssotester9"));

        // a disabled person of the same net id gets no new account
        ConfigurationManager.setProperty("webui.sso.autoregister", "true");
        context.setIgnoreAuthorization(true);
        // This person has only the net id and no e-mail, so the login must not create a second
        // account with that id.
        EPerson off = EPerson.create(context);
        off.setNetid("ssotester9");
        off.update();
        assertEquals("/register/already-registered.jsp", ssoLogin(session, sess).getForwardedUrl());
        assertNull(session.getAttribute("dspace.current.user.id"));
        assertNull(EPerson.findByEmail(context, "ssotester9@university.example"));

        // a SOAP fault from the session check
        reply = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                + "<faultcode>soap:Server</faultcode><faultstring>down</faultstring></soap:Fault></soap:Body></soap:Envelope>";
        // Pointing the session check at the canned server makes it receive the SOAP fault.
        ConfigurationManager.setProperty("sso.requestdata_url", "http://127.0.0.1:" + canned.getAddress().getPort() + "/");
        assertEquals("/login/sso-incorrect.jsp", ssoLogin(session, sess).getForwardedUrl());

        // A path on the sign-in server without session data also ends at the incorrect page.
        ConfigurationManager.setProperty("sso.requestdata_url", "http://127.0.0.1:" + signIn.getAddress().getPort() + "/none");
        assertEquals("/login/sso-incorrect.jsp", ssoLogin(session, sess).getForwardedUrl());

        // With SSO off, login falls back to the password page.
        ConfigurationManager.setProperty("sso.enable", "false");
        assertEquals("/login/password.jsp", ssoLogin(session, null).getForwardedUrl());
    }

    /** GetUserInfo's reply to a session check */
    private String userInfo(GetUserInfo servlet, String sess) throws Exception
    {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/sso/get-user-info");
        // Here sess is a request parameter, unlike the raw body used by the app server's handler.
        request.setParameter("sess", sess);
        MockHttpServletResponse response = new MockHttpServletResponse()
        {
            public void setContentType(String type)
            {
            }
        };
        servlet.service(request, response);
        return new String(response.getContentAsByteArray(), "UTF-8");
    }

    @Test
    public void sessionCheckReadsTheSignInServersReply() throws Exception
    {
        // The session check of GetUserInfo now reads whatever reply the canned server holds.
        ConfigurationManager.setProperty("sso.requestdata_url.ntu", "http://127.0.0.1:" + canned.getAddress().getPort() + "/");
        GetUserInfo servlet = new GetUserInfo();
        String result = "<checkSessionResponse><checkSessionResult><FormatStatusCode>0</FormatStatusCode>"
                + "<ServerStatusCode>0</ServerStatusCode><SessionStatusCode>0</SessionStatusCode>"
                + "<ViolateStatus>0</ViolateStatus><AccountTypeCode>u</AccountTypeCode><AccountName>t9</AccountName>";
        // a Big5 name that the server leaves plain where it can, and a unit name with an ampersand
        reply = result + "<SEQ>D9</SEQ><ChineseName>Mr.%A4%FD%A4p%A9%FA Jr.</ChineseName><UNITA>R%26D</UNITA>"
                + "</checkSessionResult></checkSessionResponse>";
        String xml = userInfo(servlet, "s9");
        assertTrue(xml, xml.contains("<FirstName>Mr.王小明 Jr.</FirstName>"));
        // The ampersand must be escaped in the XML, and a colon follows the unit name.
        assertTrue(xml, xml.contains("<UnitName>R&amp;D:</UnitName><Type>u</Type><Valid>1</Valid>"));

        // an account of type u needs a net id that starts with one of DFZCQ
        reply = result + "<SEQ>x9</SEQ><ChineseName>Lee</ChineseName></checkSessionResult></checkSessionResponse>";
        // SEQ x9 starts with none of those letters, so the same account is reported invalid.
        assertTrue(userInfo(servlet, "s9").contains("<Valid>0</Valid>"));

        // a reply without the session check
        reply = "<error>Service unavailable</error>";
        assertTrue(userInfo(servlet, "s9").contains("<Message> can't parse xml file</Message>"));

        // two checks at once each get their own session
        reply = result + "<SEQ>D9</SEQ></checkSessionResult></checkSessionResponse>";
        // Fresh latches for this run, since the ones from an earlier run cannot be reused.
        arrived = new CountDownLatch(1);
        release = new CountDownLatch(1);
        Future<String> first = threads.submit(() -> userInfo(servlet, "wait"));
        // Waiting here ensures the first check is held inside the canned server before the second
        // one starts.
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        // The second check finishes while the first is held, and must carry its own id, not the
        // held one.
        assertTrue(userInfo(servlet, "other9").contains("<SessionID>other9</SessionID>"));
        release.countDown();
        // get blocks until the released first check returns its own SessionID.
        assertTrue(first.get(), first.get().contains("<SessionID>wait</SessionID>"));
    }
}
