/*
 * Checks how DSpaceServlet turns a failure thrown from doDSGet into a response. A database error
 * should give a 500 and the internal error page. An authorization refusal with nobody logged in
 * should redirect to the login and keep the request URL in the session. A refusal to a logged-in
 * user should give a 403 and the authorization page. Each case goes through get, which also checks
 * that the context passed in the request ends up invalid.
 */
package org.quamevex.app.webui.servlet;

import static org.junit.Assert.*;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class DSpaceServletTest
{
    /** A servlet whose GET fails with the exception it is given */
    static class Failing extends DSpaceServlet
    {
        Exception failure;

        protected void doDSGet(Context context, HttpServletRequest request,
                HttpServletResponse response) throws SQLException, AuthorizeException
        {
            // Any failure other than an SQLException is cast to AuthorizeException, so the field
            // must hold one of the two checked types the signature allows.
            if (failure instanceof SQLException)
            {
                throw (SQLException) failure;
            }
            throw (AuthorizeException) failure;
        }
    }

    /**
     * The context goes in the dspace.context attribute so the test owns it. The URL check runs
     * only for redirects and expects the full URL built from the mock's default host, the path and
     * the query string.
     */
    private MockHttpServletResponse get(Failing servlet, Context context) throws Exception
    {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/myir/my-item");
        request.setQueryString("act=1");
        request.setAttribute("dspace.context", context);
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        assertFalse("the context of a failed request is ended", context.isValid());
        if (response.getRedirectedUrl() != null)
        {
            assertEquals("http://localhost/myir/my-item?act=1",
                    request.getSession().getAttribute("interrupted.request.url"));
        }
        return response;
    }

    @Test
    public void errorsShowTheirPages() throws Exception
    {
        Failing servlet = new Failing();
        servlet.failure = new SQLException("broken");
        // Each call gets a new Context, because get asserts that the servlet ends the one it is
        // given.
        MockHttpServletResponse response = get(servlet, new Context());
        assertEquals(500, response.getStatus());
        assertEquals("/error/internal.jsp", response.getForwardedUrl());

        // refused and nobody logged in: the login, keeping the request
        servlet.failure = new AuthorizeException("no");
        assertEquals("/sso-login", get(servlet, new Context()).getRedirectedUrl());

        // refused to a user: the authorization error
        Context context = new Context();
        context.setCurrentUser(EPerson.create(context));
        response = get(servlet, context);
        assertEquals(403, response.getStatus());
        assertEquals("/error/authorize.jsp", response.getForwardedUrl());
    }
}
