/*
 * Runs the access filters against mock requests from four kinds of user: anonymous, a site
 * administrator, a plain registered user and a user holding ADMIN rights on one collection. Each
 * call puts the test's context into the request as dspace.context and sets its current user. It
 * then records whether the chain received the request. Anonymous requests are expected to be
 * redirected to /sso-login, and refused logged-in users forwarded to /error/authorize.jsp.
 */
package org.quamevex.app.webui.filter;

import static org.junit.Assert.*;

import javax.servlet.Filter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.authorize.AuthorizeManager;
import org.quamevex.content.Collection;
import org.quamevex.content.Community;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;
import org.quamevex.eperson.Group;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** AdminOnlyFilter, RegisteredOnlyFilter and CollectionAdminOnlyFilter */
public class AccessFiltersTest
{
    /** The filters end the request's context; this one stays open for the test to roll back */
    private Context context;

    private EPerson admin, user, collectionAdmin;

    private Collection collection;

    @Before
    public void setUp() throws Exception
    {
        context = new Context()
        {
            public void complete()
            {
            }
        };
        admin = person("admin");
        // Membership of group 1 is what lets admin through the admin-only filter below.
        Group.find(context, 1).addMember(admin);
        user = person("user");
        collectionAdmin = person("coll");
        // Authorization is off only while the community, collection and policy are made, then back
        // on so that the filters meet real checks.
        context.setIgnoreAuthorization(true);
        collection = Community.create(context, null).createCollection();
        // collectionAdmin gets ADMIN on this collection only, not on its community.
        AuthorizeManager.addPolicy(context, collection, Constants.ADMIN, collectionAdmin);
        context.setIgnoreAuthorization(false);
    }

    @After
    public void tearDown()
    {
        context.abort();
    }

    private EPerson person(String name) throws Exception
    {
        EPerson e = EPerson.create(context);
        // Each person gets a distinct e-mail built from its name.
        e.setEmail(name + "@filters.example.org");
        e.update();
        return e;
    }

    /** @return the response; a request passed on is in chain.getRequest() */
    private MockHttpServletResponse filter(Filter filter, EPerson who, String param,
            MockFilterChain chain) throws Exception
    {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/ir-admin/job");
        // A name starting with filter_ becomes a request attribute holding either the collection,
        // when the name ends in collection, or else its first community. Any other name becomes a
        // parameter carrying the collection's ID.
        if (param != null && param.startsWith("filter_"))
        {
            request.setAttribute(param, param.endsWith("collection") ? collection : collection.getCommunities()[0]);
        }
        else if (param != null)
        {
            request.setParameter(param, String.valueOf(collection.getID()));
        }
        request.setAttribute("dspace.context", context);
        context.setCurrentUser(who);
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, chain);
        return response;
    }

    private boolean passes(Filter filter, EPerson who, String param) throws Exception
    {
        MockFilterChain chain = new MockFilterChain();
        MockHttpServletResponse response = filter(filter, who, param, chain);
        // A refused logged-in user must be forwarded to the authorize error page; anonymous
        // refusals are checked separately in the tests.
        if (chain.getRequest() == null && who != null)
        {
            assertEquals("/error/authorize.jsp", response.getForwardedUrl());
        }
        return chain.getRequest() != null;
    }

    @Test
    public void adminOnlyLetsAdminsAndOwnersThrough() throws Exception
    {
        MockFilterChain chain = new MockFilterChain();
        MockHttpServletResponse response = filter(new AdminOnlyFilter(), null, null, chain);
        assertNull(chain.getRequest());
        assertEquals("/sso-login", response.getRedirectedUrl());

        assertTrue(passes(new AdminOnlyFilter(), admin, null));
        assertFalse(passes(new AdminOnlyFilter(), user, null));
        // Rights on one collection are not enough unless that collection is named, by parameter or
        // by request attribute.
        assertFalse(passes(new AdminOnlyFilter(), collectionAdmin, null));
        assertTrue(passes(new AdminOnlyFilter(), collectionAdmin, "collection_id"));
        // the object a servlet puts in the request
        assertTrue(passes(new AdminOnlyFilter(), collectionAdmin, "filter_collection"));
        // ADMIN on the collection gives nothing on its community.
        assertFalse(passes(new AdminOnlyFilter(), collectionAdmin, "filter_community"));
    }

    @Test
    public void registeredOnlyNeedsALogin() throws Exception
    {
        MockFilterChain chain = new MockFilterChain();
        MockHttpServletResponse response = filter(new RegisteredOnlyFilter(), null, null, chain);
        assertNull(chain.getRequest());
        assertEquals("/sso-login", response.getRedirectedUrl());
        assertTrue(passes(new RegisteredOnlyFilter(), user, null));
    }

    @Test
    public void collectionAdminOnlyNeedsAdminRightsOnACollection() throws Exception
    {
        assertEquals("/sso-login", filter(new CollectionAdminOnlyFilter(), null, null, new MockFilterChain()).getRedirectedUrl());
        // For this filter, ADMIN on any collection is enough, even with no collection named.
        assertTrue(passes(new CollectionAdminOnlyFilter(), collectionAdmin, null));
        assertTrue(passes(new CollectionAdminOnlyFilter(), collectionAdmin, "collection_id"));
        assertTrue(passes(new CollectionAdminOnlyFilter(), admin, null));
        // A user without collection rights is refused even when a collection is named.
        assertFalse(passes(new CollectionAdminOnlyFilter(), user, "collection_id"));
    }
}
