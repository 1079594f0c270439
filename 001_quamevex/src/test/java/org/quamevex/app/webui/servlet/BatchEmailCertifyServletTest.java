/*
 * Shows the batch e-mail page through BatchEmailCertifyServlet for the fixture's address and
 * password, then checks the item lists and publisher table set as request attributes and the flags
 * written to the email_certify row. show() requires the forward to the main page for any password,
 * so a wrong one shows only in missing attributes and an unset visited flag.
 */
package org.quamevex.app.webui.servlet;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.storage.rdbms.TableRow;
import org.springframework.mock.web.MockHttpServletRequest;

public class BatchEmailCertifyServletTest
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

    private MockHttpServletRequest show(String password) throws Exception
    {
        MockHttpServletRequest request = f.request("/certified/batchemail", f.author);
        request.setParameter("email", f.email);
        request.setParameter("password", password);
        assertEquals("/certified/batchemail-main.jsp", f.service(new BatchEmailCertifyServlet(), request));
        return request;
    }

    @Test
    public void listsTheItemsWithJournalsAndPublishersAndTiesTheUser() throws Exception
    {
        MockHttpServletRequest request = show("pw");
        assertEquals("Chen, Wei", request.getAttribute("author_name"));
        List<String[]> main = (List<String[]>) request.getAttribute("main_author_list");
        assertEquals(2, main.size());
        // Each row is item id, title, an empty third field, journal name and date; item 1 has no
        // entry in the journal data files, so its journal field below is empty.
        assertArrayEquals(new String[] {String.valueOf(f.items[0]), "First paper", "", "Journal One", "2020"},
                main.get(0));
        assertEquals("Second paper", main.get(1)[1]);
        assertEquals("", main.get(1)[3]);
        // the id of no item is left out
        List<String[]> other = (List<String[]>) request.getAttribute("other_author_list");
        // Only item 2 remains in the other-author list.
        assertEquals(1, other.size());
        assertEquals("Journal Two", other.get(0)[3]);
        // both journals have publisher P1: listed once, a row per description
        String table = (String) request.getAttribute("pubTableString");
        // split gives one more piece than there are matches, so length - 1 counts the occurrences
        // of "Press One": exactly one.
        assertEquals(1, table.split("Press One").length - 1);
        // The publisher cell spans 2 rows, one per description line of P1, and each description
        // value is followed by &nbsp;.
        assertTrue(table, table.startsWith("<tr><td class=\"evenRowOddCol\" rowspan=\"2\">Press One</td>"
                + "<td class=\"evenRowEvenCol\">Pre-print&nbsp;</td><td class=\"evenRowOddCol\">Allowed&nbsp;</td></tr>"));
        assertTrue(table.contains("Post-print&nbsp;</td><td class=\"evenRowOddCol\">After a year&nbsp;"));

        TableRow row = f.certifyRow();
        // A correct password marks the row visited and records the logged-in author's id.
        assertTrue(row.getBooleanColumn("visited"));
        assertEquals(f.author.getID(), row.getIntColumn("eperson_id"));
    }

    @Test
    public void showsNothingForAWrongPassword() throws Exception
    {
        MockHttpServletRequest request = show("wrong");
        assertNull(request.getAttribute("author_name"));
        assertNull(request.getAttribute("main_author_list"));
        // With a wrong password the visited flag stays false.
        assertFalse(f.certifyRow().getBooleanColumn("visited"));
    }
}
