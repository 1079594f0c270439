/*
 * Checks PasswordServlet's login and logout over one shared mock session. A wrong password should
 * forward back to the password page and store no user. The right password should store the
 * person's id and redirect to the URL saved as interrupted.request.url, which is then removed. A
 * later GET should invalidate the session and redirect to the site root. Each test first commits a
 * person with a known password and then deletes that person by direct SQL.
 */
package org.quamevex.app.webui.servlet;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class PasswordServletTest
{
    private int personId;

    @Before
    public void setUp() throws Exception
    {
        Context context = new Context();
        EPerson person = EPerson.create(context);
        person.setEmail("password-servlet@example.org");
        person.setPassword("right");
        person.setCanLogIn(true);
        person.update();
        personId = person.getID();
        context.complete();
    }

    @After
    public void tearDown() throws Exception
    {
        Context context = new Context();
        DatabaseManager.updateQuery(context, "DELETE FROM eperson WHERE eperson_id=?", personId);
        context.complete();
    }

    private MockHttpServletResponse login(MockHttpSession session, String password) throws Exception
    {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/password-login");
        request.setSession(session);
        // The email differs in letter case from the stored one, and the test expects the login to
        // match it anyway.
        request.setParameter("login_email", "Password-Servlet@example.org");
        request.setParameter("login_password", password);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new PasswordServlet().service(request, response);
        return response;
    }

    @Test
    public void logsInResumesAndLogsOut() throws Exception
    {
        // One session is reused across all three requests, so the logout sees the user the login
        // stored.
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("interrupted.request.url", "http://localhost/myir/my-item");

        MockHttpServletResponse response = login(session, "wrong");
        assertEquals("/login/password.jsp", response.getForwardedUrl());
        assertNull(session.getAttribute("dspace.current.user.id"));

        response = login(session, "right");
        assertEquals("http://localhost/myir/my-item", response.getRedirectedUrl());
        assertEquals(Integer.valueOf(personId), session.getAttribute("dspace.current.user.id"));
        assertNull(session.getAttribute("interrupted.request.url"));

        // A GET to the same servlet, with the logged-in session, is the logout.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/password-login");
        request.setSession(session);
        response = new MockHttpServletResponse();
        new PasswordServlet().service(request, response);
        assertTrue(session.isInvalid());
        assertEquals("/", response.getRedirectedUrl());
    }
}
