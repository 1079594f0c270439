/*
 * Tests the administrator's batch e-mail servlet, using BatchEmailFixture to provide requests, the
 * fixture's address and item ids, and cleanup. The post helper adds parameter pairs to a fixture
 * request and requires that every call forwards to the welcome page, so a failure shows up as
 * missing attributes rather than a different page. One test looks up the items listed under an
 * address. The other confirms a claim and checks the e-person, the claims and the certify row that
 * result.
 */
package org.quamevex.app.webui.servlet.admin;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.app.webui.servlet.BatchEmailFixture;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;
import org.quamevex.storage.rdbms.TableRow;
import org.springframework.mock.web.MockHttpServletRequest;

public class BatchEmailAdminServletTest
{
    private BatchEmailFixture f;

    @Before
    public void setUp() throws Exception
    {
        f = new BatchEmailFixture();
    }

    @After
    public void tearDown() throws Exception
    {
        f.remove();
    }

    private MockHttpServletRequest post(String... params) throws Exception
    {
        MockHttpServletRequest request = f.request("/ir-admin/batchemail", null);
        for (int i = 0; i < params.length; i += 2)
        {
            request.addParameter(params[i], params[i + 1]);
        }
        // The page is the same whatever the outcome, which is why the tests look at request
        // attributes instead.
        assertEquals("/ir-admin/batchemail-welcome.jsp", f.service(new BatchEmailAdminServlet(), request));
        return request;
    }

    @Test
    public void listsTheItemsOfAnAddress() throws Exception
    {
        MockHttpServletRequest request = post("email", f.email);
        assertEquals("Chen, Wei", request.getAttribute("author_name"));
        assertEquals(f.email, request.getAttribute("email"));
        List<String[]> main = (List<String[]>) request.getAttribute("main_author_list");
        assertEquals(2, main.size());
        // Each main-list entry is a string array whose fourth element holds the journal name.
        assertEquals("Journal One", main.get(0)[3]);
        assertEquals(1, ((List) request.getAttribute("other_author_list")).size());
        assertTrue(((String) request.getAttribute("pubTableString")).contains("Press One"));

        // A wrong password gives no author name, and neither does a request with no parameters.
        assertNull(post("email", f.email, "password", "wrong").getAttribute("author_name"));
        assertNull(post().getAttribute("author_name"));
    }

    @Test
    public void confirmsForTheAuthorWithThePublicChoice() throws Exception
    {
        MockHttpServletRequest request = post("emailConfirm", f.email,
                "chk_main", String.valueOf(f.items[0]), "rad_main_" + f.items[0], "yes",
                "chk_other", String.valueOf(f.items[2]), "rad_other_" + f.items[2], "no");
        assertEquals(f.email, request.getAttribute("email_confirm"));
        List<BatchEmailAdminServlet.ClaimBean> claims =
                (List<BatchEmailAdminServlet.ClaimBean>) request.getAttribute("claim_bean_array");
        // A main-list item confirmed with yes is both public and first author; an other-list item
        // confirmed with no is neither.
        assertTrue(claims.get(0).isPublic() && claims.get(0).isFirstAuthor());
        assertFalse(claims.get(1).isPublic() || claims.get(1).isFirstAuthor());

        // no e-person had the address: one is made for it and tied to the row
        Context context = new Context();
        EPerson person = EPerson.findByEmail(context, f.email);
        // The context is only used to look up the person, so it is aborted rather than committed.
        context.abort();
        assertEquals("Chen, Wei", person.getFirstName());
        assertEquals("0 1 1;2 0 0;", f.claims(person.getID()));
        TableRow row = f.certifyRow();
        assertEquals(person.getID(), row.getIntColumn("eperson_id"));
        // The certify row now points to the new e-person and is marked both visited and confirmed.
        assertTrue(row.getBooleanColumn("visited") && row.getBooleanColumn("confirmed"));
    }
}
