/*
 * Tests the registration servlet end to end: a registration token is created for an existing
 * e-person and read back from the database, then used with the GET and POST forms of the servlet.
 * After that, a login through the password servlet must put that person's id in the shared
 * session. The test also checks that a token which has already set a password is refused. Each
 * test runs in a TestContext that is rolled back after it.
 */
package org.quamevex.app.webui.servlet;

import static org.junit.Assert.*;

import javax.servlet.http.HttpServlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.core.SmtpSink;
import org.quamevex.core.TestContext;
import org.quamevex.eperson.AccountManager;
import org.quamevex.eperson.EPerson;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class RegisterServletTest
{
    private TestContext context;

    /**
     * One session object is reused by every send call, so the login made by the password servlet
     * is still visible when the test reads the session afterwards.
     */
    private MockHttpSession session = new MockHttpSession();

    @Before
    public void setUp() throws Exception
    {
        context = new TestContext();
    }

    @After
    public void tearDown()
    {
        context.rollback();
    }

    /** params: name, value; returns the page forwarded to */
    private String send(HttpServlet servlet, String method, String... params) throws Exception
    {
        MockHttpServletRequest request = new MockHttpServletRequest(method, "/");
        // The servlets find their database context in this request attribute; passing the test's
        // context keeps all their writes inside the transaction that tearDown rolls back.
        request.setAttribute("dspace.context", context);
        request.setSession(session);
        // The parameters arrive as flat name and value pairs, so an odd count would fail with an
        // index error on the last name.
        for (int i = 0; i < params.length; i += 2)
        {
            request.setParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response.getForwardedUrl();
    }

    @Test
    public void tokenSetsThePasswordOnce() throws Exception
    {
        EPerson person = EPerson.create(context);
        person.setEmail("register-servlet@example.org");
        person.update();
        // The sink is created before sendRegistrationInfo and read after it, so the mail is sent
        // between those two calls.
        SmtpSink sink = new SmtpSink();
        AccountManager.sendRegistrationInfo(context, "register-servlet@example.org");
        sink.received();
        String token = DatabaseManager.querySingle(context,
                "SELECT token FROM registrationdata WHERE email=?", "register-servlet@example.org")
                .getStringColumn("token");

        assertEquals("/register/new-password.jsp", send(new RegisterServlet(), "GET", "token", token));
        assertEquals("/register/registered.jsp",
                send(new RegisterServlet(), "POST", "token", token, "password", "chosen"));
        send(new PasswordServlet(), "POST", "login_email", "register-servlet@example.org",
                "login_password", "chosen");
        assertEquals(Integer.valueOf(person.getID()), session.getAttribute("dspace.current.user.id"));

        // The same token is posted again after it has already set the password, and the servlet
        // answers with the invalid-id page.
        assertEquals("/error/invalid-id.jsp",
                send(new RegisterServlet(), "POST", "token", token, "password", "other"));
    }
}
