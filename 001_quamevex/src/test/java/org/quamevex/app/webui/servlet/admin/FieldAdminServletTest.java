/*
 * Tests FieldAdminServlet, which chooses its action by which submit parameter is present and
 * forwards to the community field pages with the fields in request attributes. Each post hands the
 * servlet the test's TestContext, so rows it creates stay in one transaction that tearDown rolls
 * back. A single test walks a new field through selecting a community, listing fields that can be
 * added, saving, deleting and an unknown button.
 */
package org.quamevex.app.webui.servlet.admin;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.content.Community;
import org.quamevex.content.Field;
import org.quamevex.core.Context;
import org.quamevex.core.TestContext;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class FieldAdminServletTest
{
    private TestContext context;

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


    private MockHttpServletRequest post(String button, int communityId, int fieldId) throws Exception
    {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ir-admin/field");
        // The community and field rows are uncommitted, so this attribute is how the servlet works
        // inside the same transaction that sees them.
        request.setAttribute("dspace.context", context);
        // Only the parameter's name chooses the action; "x" is an arbitrary value.
        request.setParameter(button, "x");
        request.setParameter("community_id", "" + communityId);
        // The servlet always receives both IDs, and callers pass -1 or 0 where none applies.
        request.setParameter("field_id", "" + fieldId);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new FieldAdminServlet().service(request, response);
        // The forward URL is stored on the request so the caller gets the page and the attributes
        // from a single return value.
        request.setAttribute("forwarded", response.getForwardedUrl());
        return request;
    }

    @Test
    public void addsListsAndRemovesTheFieldsOfACommunity() throws Exception
    {
        // Authorization is ignored only to create the community, then turned back on so the
        // servlet runs with its normal checks.
        context.setIgnoreAuthorization(true);
        Community community = Community.create(context, null);
        context.setIgnoreAuthorization(false);
        // The field row is written straight to the table, and its generated field_id is read back
        // afterwards.
        TableRow row = DatabaseManager.create(context, "field");
        row.setColumn("name", "Field admin test");
        DatabaseManager.update(context, row);
        int fieldId = row.getIntColumn("field_id");

        MockHttpServletRequest request = post("submit_community_select", community.getID(), -1);
        assertEquals("/ir-admin/field-community-edit.jsp", request.getAttribute("forwarded"));
        assertTrue(((List) request.getAttribute("fields")).isEmpty());

        request = post("submit_community_add_field", community.getID(), -1);
        assertEquals("/ir-admin/field-community-add.jsp", request.getAttribute("forwarded"));
        // IDs are wrapped in commas, so a search for ",5," cannot match field 15.
        assertTrue(ids((Field[]) request.getAttribute("fields")).contains("," + fieldId + ","));

        request = post("submit_save_field", community.getID(), fieldId);
        List fields = (List) request.getAttribute("fields");
        assertEquals(1, fields.size());
        assertEquals("Field admin test", ((Field) fields.get(0)).getName());
        // Once saved to the community, the field is no longer offered on the add page.
        assertFalse(ids((Field[]) post("submit_community_add_field", community.getID(), -1)
                .getAttribute("fields")).contains("," + fieldId + ","));

        request = post("submit_delete_field", community.getID(), fieldId);
        assertEquals("/ir-admin/field-community-edit.jsp", request.getAttribute("forwarded"));
        assertTrue(((List) request.getAttribute("fields")).isEmpty());

        // An unrecognized button forwards to the main authorization page.
        assertEquals("/ir-admin/authorize-main.jsp", post("other", 0, 0).getAttribute("forwarded"));
    }

    /**
     * Builds a comma-wrapped ID list, for example ",3,7," for fields 3 and 7. An empty array gives
     * ",".
     */
    private String ids(Field[] fields)
    {
        String ids = ",";
        for (Field f : fields)
        {
            ids += f.getID() + ",";
        }
        return ids;
    }
}
