/*
 * Posts confirmed claims to BatchEmailCertifyResultServlet for the fixture's author, then checks
 * the eperson2item rows, the beans handed to the result page and the email_certify row. The
 * fixture commits its rows so the servlet's own context can read them; setUp builds a fresh one
 * and tearDown removes it.
 */
package org.quamevex.app.webui.servlet;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.core.Context;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.springframework.mock.web.MockHttpServletRequest;

public class BatchEmailCertifyResultServletTest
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

    @Test
    public void recordsTheConfirmedItemsAsPublicWithTheFirstAuthorFlag() throws Exception
    {
        // an earlier claim of item 0 is replaced
        Context context = new Context();
        // The earlier claim is committed in a context of its own so the servlet sees it.
        DatabaseManager.updateQuery(context, "INSERT INTO eperson2item (eperson_id, item_id, public,"
                + " first_author) VALUES (?, ?, 0, 0)", f.author.getID(), f.items[0]);
        context.complete();

        MockHttpServletRequest request = f.request("/certified/batchemail-result", f.author);
        request.setParameter("email", f.email);
        request.setParameter("password", "pw");
        // chk_main claims item 0 as first author, chk_other claims item 2 as co-author.
        request.setParameter("chk_main", String.valueOf(f.items[0]));
        request.setParameter("chk_other", String.valueOf(f.items[2]));
        assertEquals("/certified/batchemail-result.jsp", f.service(new BatchEmailCertifyResultServlet(), request));

        // Reads as item index, public, first_author: item 0 becomes public and first author,
        // replacing the earlier 0 0 row, and item 2 is public without the flag; item 1, offered
        // but unchecked, gets no row.
        assertEquals("0 1 1;2 1 0;", f.claims(f.author.getID()));
        List<BatchEmailCertifyResultServlet.ClaimBean> claims =
                (List<BatchEmailCertifyResultServlet.ClaimBean>) request.getAttribute("claim_bean_array");
        assertEquals(2, claims.size());
        // Main-author claims come before other-author claims in the bean list.
        assertEquals(f.items[0], claims.get(0).getItemId());
        assertEquals("First paper", claims.get(0).getItemTitle());
        assertTrue(claims.get(0).isFirstAuthor() && claims.get(0).isPublic());
        assertFalse(claims.get(1).isFirstAuthor());
        assertTrue(claims.get(1).isPublic());

        TableRow row = f.certifyRow();
        // Confirming also sets the row's confirmed flag and ties it to the logged-in author.
        assertTrue(row.getBooleanColumn("confirmed"));
        assertEquals(f.author.getID(), row.getIntColumn("eperson_id"));
    }
}
