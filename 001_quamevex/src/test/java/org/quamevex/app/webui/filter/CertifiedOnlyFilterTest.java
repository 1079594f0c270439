/*
 * Runs CertifiedOnlyFilter on mock requests to /certified/batchemail and checks which ones reach
 * the chain, using one email_certify row inserted through a shared context. That context's
 * complete() does nothing, so the filter cannot finish it, and tearDown aborts it so the row is
 * rolled back.
 */
package org.quamevex.app.webui.filter;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.core.Context;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class CertifiedOnlyFilterTest
{
    /** The filter ends the request's context; this one stays open for the test to roll back */
    private Context context;

    @Before
    public void setUp() throws Exception
    {
        // The empty complete() keeps this context open when the filter calls it, so the insert
        // below is still undone by the abort in tearDown.
        context = new Context()
        {
            public void complete()
            {
            }
        };
        DatabaseManager.updateQuery(context, "INSERT INTO email_certify (email, password)"
                + " VALUES ('certified@filter.example.org', 'pw')");
    }

    @After
    public void tearDown()
    {
        context.abort();
    }

    /**
     * Credentials go in as attributes when asAttributes is set and as parameters otherwise; with a
     * null email and asAttributes false nothing is set. MockFilterChain records a request only
     * when the filter passes it on, so a null getRequest() means refused, and a refusal must
     * answer 403 and forward to /error/authorize.jsp.
     */
    private boolean passes(String email, String password, boolean asAttributes) throws Exception
    {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/certified/batchemail");
        if (asAttributes)
        {
            request.setAttribute("email", email);
            request.setAttribute("password", password);
        }
        else if (email != null)
        {
            request.setParameter("email", email);
            request.setParameter("password", password);
        }
        // Passing the test's own context lets the filter find the row inserted in setUp.
        request.setAttribute("dspace.context", context);
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        new CertifiedOnlyFilter().doFilter(request, response, chain);
        if (chain.getRequest() == null)
        {
            assertEquals(403, response.getStatus());
            assertEquals("/error/authorize.jsp", response.getForwardedUrl());
        }
        return chain.getRequest() != null;
    }

    @Test
    public void letsThroughOnlyTheCertifiedAddressWithItsPassword() throws Exception
    {
        assertTrue(passes("certified@filter.example.org", "pw", false));
        assertTrue(passes("certified@filter.example.org", "pw", true));
        assertFalse(passes("certified@filter.example.org", "wrong", false));
        // A request with no credentials at all must be refused.
        assertFalse(passes(null, null, false));
    }
}
