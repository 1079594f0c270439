/*
 * Tests the submission servlet's metadata step with a committed user and a collection whose handle
 * has no entry of its own in the input forms. Each send call builds a fresh Context for that user.
 * Request state is therefore not shared, and submission progress persists only through the
 * database. The tests check where the document type comes from: the type picked on the page, then
 * the item's stored type, then the collection's first type. They also check how required fields
 * are flagged and which values end up stored on the workspace item. Because setUp commits,
 * tearDown deletes the user's workspace items, the collection and the e-person explicitly.
 */
package org.quamevex.app.webui.servlet;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.app.util.DCInputSet;
import org.quamevex.app.util.SubmissionInfo;
import org.quamevex.content.Collection;
import org.quamevex.content.Item;
import org.quamevex.content.WorkspaceItem;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SubmissionServletTest
{
    private Context context;

    private EPerson user;

    private Collection coll;

    private String page;

    @Before
    public void setUp() throws Exception
    {
        // A plain Context is used rather than a test context, because the data must be committed
        // to be seen by the separate contexts in send.
        context = new Context();
        context.setIgnoreAuthorization(true);
        user = EPerson.create(context);
        user.setEmail("submission-servlet@example.org");
        user.update();
        coll = Collection.create(context);
        // a handle without an entry of its own in input-forms.xml: the "default" entry serves it
        DatabaseManager.updateQuery(context, "UPDATE handle SET handle=? WHERE resource_type_id=? AND resource_id=?",
                "123456789/submission-test", coll.getType(), coll.getID());
        // The commit makes the user and the collection visible to the new Context that each
        // request opens.
        context.commit();
    }

    @After
    public void tearDown() throws Exception
    {
        // The cleanup deletes in this order: the workspace items first, then the collection, and
        // only then the e-person row.
        for (WorkspaceItem wi : WorkspaceItem.findByEPerson(context, user))
        {
            wi.deleteAll();
        }
        coll.delete();
        DatabaseManager.updateQuery(context, "DELETE FROM eperson WHERE eperson_id=?", user.getID());
        context.complete();
    }

    /** Send a request as the user, with parameters name, value, ...; the page shown goes to page */
    private MockHttpServletRequest send(String method, String... params) throws Exception
    {
        MockHttpServletRequest request = new MockHttpServletRequest(method, "/myir/submit");
        for (int i = 0; i < params.length; i += 2)
        {
            request.addParameter(params[i], params[i + 1]);
        }
        Context c = new Context();
        // The user is loaded again in the request's own context instead of reusing the object from
        // setUp's context.
        c.setCurrentUser(EPerson.find(c, user.getID()));
        c.setIgnoreAuthorization(true);
        request.setAttribute("dspace.context", c);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new SubmissionServlet().service(request, response);
        // The forwarded page is kept in a field because send returns the request, whose attributes
        // the tests inspect.
        page = response.getForwardedUrl();
        return request;
    }

    private String doctype(MockHttpServletRequest request)
    {
        return ((DCInputSet) request.getAttribute("submission.inputs")).getType();
    }

    @Test
    public void theTypeComesFromThePageTheItemOrTheCollection() throws Exception
    {
        send("GET");
        // With no collection given and no workspace item yet, the servlet forwards to the
        // integrity error page.
        assertEquals("no submission yet", "/error/integrity.jsp", page);

        MockHttpServletRequest request = send("GET", "collection", String.valueOf(coll.getID()));
        assertEquals("/submit/edit-metadata.jsp", page);
        assertEquals(Arrays.asList("Article", "Book"), request.getAttribute("submission.types"));
        assertEquals("the collection's first type", "Article", doctype(request));

        // The Book choice and its fields are stored on the item, so the following GET without
        // parameters reads Book back from it.
        send("POST", "select_doctype", "Book", "dc_title", "Rivers", "dc_publisher", "Water Press");
        assertEquals("/submit/review-metadata.jsp", page);
        assertEquals("the item's type", "Book", doctype(send("GET")));
        assertEquals("/submit/edit-metadata.jsp", page);

        // A select_doctype parameter takes precedence over the Book type already stored on the
        // item.
        request = send("GET", "select_doctype", "Article");
        assertEquals("the type picked on the page", "Article", doctype(request));
        assertEquals("title, author, journal, date", 4,
                ((DCInputSet) request.getAttribute("submission.inputs")).getInputs().size());
    }

    @Test
    public void missingRequiredFieldsAreMarkedAndValuesStored() throws Exception
    {
        send("GET", "collection", String.valueOf(coll.getID()));
        // The first post creates the workspace item without the journal field.
        send("POST", "select_doctype", "Article", "dc_title", "Rivers");
        // A journal value of a single space is treated as missing. The servlet stays on the edit
        // page, lists the field as missing and jumps to it.
        MockHttpServletRequest request = send("POST", "select_doctype", "Article", "dc_title", "Rivers",
                "dc_relation_ispartof", " ");
        assertEquals("/submit/edit-metadata.jsp", page);
        SubmissionInfo subInfo = (SubmissionInfo) request.getAttribute("submission.info");
        assertEquals(Arrays.asList("dc_relation_ispartof"), subInfo.missingFields);
        assertEquals("dc_relation_ispartof", subInfo.jumpToField);

        send("POST", "select_doctype", "Article", "dc_title", "Rivers and lakes",
                "dc_relation_ispartof", "Water Journal");
        assertEquals("/submit/review-metadata.jsp", page);
        WorkspaceItem[] mine = WorkspaceItem.findByEPerson(context, user);
        assertEquals(1, mine.length);
        Item item = mine[0].getItem();
        // Posting a new title replaces the earlier one instead of adding a second value, and the
        // type is stored exactly once.
        assertEquals(1, item.getMetadata("dc", "title", null, Item.ANY).length);
        assertEquals("Rivers and lakes", item.getMetadata("dc", "title", null, Item.ANY)[0].value);
        assertEquals("Water Journal", item.getMetadata("dc", "relation", "ispartof", Item.ANY)[0].value);
        assertEquals(1, item.getMetadata("dc", "type", null, Item.ANY).length);
        assertEquals("Article", item.getMetadata("dc", "type", null, Item.ANY)[0].value);
    }
}
