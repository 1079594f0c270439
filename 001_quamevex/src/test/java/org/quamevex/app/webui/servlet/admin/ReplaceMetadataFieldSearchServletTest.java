/*
 * Tests the admin servlet that searches metadata values for a text and can replace it. Rows are
 * inserted straight into the metadatavalue table through a TestContext that is rolled back after
 * each test. The get helper runs the servlet on a GET request and stores the forwarded URL on that
 * request, so one object carries both the results and the forward. The text helper reads a value
 * back by id, and ids flattens a result set into a comma-bracketed list that can be compared
 * exactly. Each test searches first (intReplace=0) and then replaces on the same rows.
 */
package org.quamevex.app.webui.servlet.admin;

import static org.junit.Assert.*;

import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.core.Context;
import org.quamevex.core.TestContext;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ReplaceMetadataFieldSearchServletTest
{
    private TestContext context;

    /** ids of the values: two titles and a subject holding "zqxcolour", a title without it */
    private int title1, title2, subject, other;

    @Before
    public void setUp() throws Exception
    {
        context = new TestContext();
        // Titles go in field id 5 and the subject in 9, so a search with selField=5 must skip the
        // subject. The item ids are only written as column values.
        title1 = value(-1, 5, "A zqxcolour study");
        title2 = value(-2, 5, "zqxcolour of the sea");
        subject = value(-3, 9, "zqxcolour");
        // other shares title1's item and field but lacks the word, so it tests the text match
        // rather than the field filter.
        other = value(-1, 5, "Unrelated title");
    }

    @After
    public void tearDown()
    {
        // Rolling back drops the inserted rows, so the ids and counts of one test cannot leak into
        // the next.
        context.rollback();
    }


    private int value(int item, int field, String text) throws Exception
    {
        // create allocates the row and its metadata_value_id, and update writes the three columns.
        // The id read back is the handle the tests compare against.
        TableRow row = DatabaseManager.create(context, "metadatavalue");
        row.setColumn("item_id", item);
        row.setColumn("metadata_field_id", field);
        row.setColumn("text_value", text);
        DatabaseManager.update(context, row);
        return row.getIntColumn("metadata_value_id");
    }

    private String text(int id) throws Exception
    {
        return DatabaseManager.find(context, "metadatavalue", id).getStringColumn("text_value");
    }

    private MockHttpServletRequest get(String query) throws Exception
    {
        // MockHttpServletRequest leaves the servlet path empty unless it is set, so it is given
        // explicitly next to the URI.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/ir-admin/replace-metadata-search");
        request.setServletPath("/ir-admin/replace-metadata-search");
        request.setQueryString(query);
        // Each pair is split on its first '=' only, so an empty value such as txtReplace= becomes
        // "". Every pair must contain an '=', and values are not URL-decoded.
        for (String pair : query.split("&"))
        {
            // decoded from the bytes, as a container does
            request.setParameter(pair.split("=", 2)[0], new String(pair.split("=", 2)[1].getBytes("UTF-8"), "UTF-8"));
        }
        // The servlet gets the test's own context through this attribute, so it works on the same
        // uncommitted rows the test inserted.
        request.setAttribute("dspace.context", context);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new ReplaceMetadataFieldSearchServlet().service(request, response);
        // Storing the forward on the request lets a test read the forward and the servlet's result
        // attributes from the one returned object.
        request.setAttribute("forwarded", response.getForwardedUrl());
        return request;
    }

    private String ids(ResultSet rs) throws Exception
    {
        // The leading and trailing commas make the format exact: for example, ids 7 and 8 give
        // ",7,8,", and an empty result gives ",".
        String ids = ",";
        while (rs.next())
        {
            ids += rs.getInt("metadata_value_id") + ",";
        }
        return ids;
    }

    @Test
    public void findsValuesThenReplacesTheTextInThem() throws Exception
    {
        MockHttpServletRequest request = get("txtFind=zqxcolour&selField=5&txtReplace=&intReplace=0"
                + "&PageSize=50&PageStart=0&strAllShow=none");
        assertEquals("/ir-admin/replace-metadata-searchresult.jsp", request.getAttribute("forwarded"));
        // Only the two titles count: subject is in field 9, and other lacks the text.
        assertEquals(2, request.getAttribute("intRsSize"));
        assertEquals("," + title1 + "," + title2 + ",", ids((ResultSet) request.getAttribute("rsResult")));
        // strUrl is expected to rebuild the search query without PageSize, PageStart and
        // strAllShow.
        assertEquals("../ir-admin/replace-metadata-search?txtFind=zqxcolour&selField=5&txtReplace=&intReplace=0",
                request.getAttribute("strUrl"));

        // intMatchOneWord=1 replaces just the found word inside each value, so "A zqxcolour study"
        // becomes "A zqxcolor study".
        request = get("txtFind=zqxcolour&selField=5&txtReplace=zqxcolor&intReplace=1&intMatchOneWord=1"
                + "&PageSize=50&PageStart=0&strAllShow=none");
        assertEquals("/ir-admin/replace-metadata-replaceresult.jsp", request.getAttribute("forwarded"));
        assertEquals("A zqxcolor study", text(title1));
        assertEquals("zqxcolor of the sea", text(title2));
        // The subject keeps its text because the replace is limited to field 5.
        assertEquals("zqxcolour", text(subject));
        assertEquals("Unrelated title", text(other));
    }

    @Test
    public void anyFieldPagingAndWholeValueReplace() throws Exception
    {
        // field 0 = any field; a page holds PageSize values from PageStart, the count holds all
        MockHttpServletRequest request = get("txtFind=zqxcolour&selField=0&intReplace=0&PageSize=2&PageStart=1");
        // With field 0 all three values match, so the count is 3. PageStart=1 skips title1 and
        // PageSize=2 then takes title2 and subject.
        assertEquals(3, request.getAttribute("intRsSize"));
        assertEquals("," + title2 + "," + subject + ",", ids((ResultSet) request.getAttribute("rsResult")));

        // without intMatchOneWord the whole value becomes the new text
        get("txtFind=colour&selField=9&txtReplace=Colours&intReplace=1");
        // The subject "zqxcolour" contains "colour", so its whole value becomes "Colours". title1
        // is in field 5, which is not selected, so it keeps its text.
        assertEquals("Colours", text(subject));
        assertEquals("A zqxcolour study", text(title1));

        // a blank text with any field replaces nothing
        get("txtFind=&selField=0&txtReplace=Gone&intReplace=1");
        // Even with a replacement text given, a blank search text leaves other unchanged.
        assertEquals("Unrelated title", text(other));
    }
}
