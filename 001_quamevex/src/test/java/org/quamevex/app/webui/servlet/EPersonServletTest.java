/*
 * Checks that EPersonServlet, given a stored person's id, forwards to the person's home page and
 * sets that person as the eperson attribute. A missing, non-numeric or negative id should forward
 * to the invalid-id page instead.
 */
package org.quamevex.app.webui.servlet;

import static org.junit.Assert.*;

import org.junit.Test;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class EPersonServletTest
{
    private MockHttpServletRequest request(String id) throws Exception
    {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/eperson");
        // A null id leaves the eperson_id parameter out entirely, which is the missing-id case
        // below.
        if (id != null)
        {
            request.setParameter("eperson_id", id);
        }
        return request;
    }

    private String show(MockHttpServletRequest request) throws Exception
    {
        MockHttpServletResponse response = new MockHttpServletResponse();
        new EPersonServlet().service(request, response);
        return response.getForwardedUrl();
    }

    @Test
    public void showsThePersonOrTheInvalidIdPage() throws Exception
    {
        Context context = new Context();
        EPerson person = EPerson.create(context);
        person.setEmail("eperson-servlet@example.org");
        person.update();
        // The row is committed before the servlet runs. The finally block removes it with a new
        // context, because this one is already finished.
        context.complete();
        try
        {
            MockHttpServletRequest request = request(String.valueOf(person.getID()));
            assertEquals("/browse/eperson-home.jsp", show(request));
            assertEquals("eperson-servlet@example.org",
                    ((EPerson) request.getAttribute("eperson")).getEmail());

            assertEquals("/error/invalid-id.jsp", show(request(null)));
            assertEquals("/error/invalid-id.jsp", show(request("abc")));
            assertEquals("/error/invalid-id.jsp", show(request("-5")));
        }
        finally
        {
            context = new Context();
            DatabaseManager.updateQuery(context, "DELETE FROM eperson WHERE eperson_id=?", person.getID());
            context.complete();
        }
    }
}
