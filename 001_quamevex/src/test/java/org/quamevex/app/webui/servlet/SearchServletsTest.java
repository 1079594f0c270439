/*
 * Drives the search servlets and the handle servlet through mock requests and responses, using the
 * items, communities and collections that SearchFixture builds under a temporary directory. The
 * get and handle helpers both keep the last request and response in fields. The attr, counts and
 * contentType checks therefore always read the most recent call. A scope object is passed as a
 * request attribute, which restricts a search to one community or collection. Some tests set a
 * session so that several requests share it. Each test rolls back its TestContext and then calls
 * restore on the fixture.
 */
package org.quamevex.app.webui.servlet;

import static org.junit.Assert.*;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quamevex.content.Community;
import org.quamevex.content.Item;
import org.quamevex.core.Context;
import org.quamevex.core.TestContext;
import org.quamevex.search.SearchFixture;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The search servlets and the handle servlet, driven as the container
 * would, over SearchFixture's content (three items, "water" in each).
 */
public class SearchServletsTest
{

    /**
     * Gives SearchFixture a fresh root directory for each test, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder dspaceDir = new TemporaryFolder();

    private TestContext context;

    private SearchFixture s;

    /**
     * Holds the request of the latest get or handle call; attr reads its attributes.
     */
    private MockHttpServletRequest request;

    private MockHttpServletResponse response;

    /** The content type the servlet set */
    private String contentType;

    /** When set, the session the requests share */
    private MockHttpSession session;

    /**
     * The fixture is built on the new context, so everything it installs belongs to the
     * transaction that tearDown rolls back.
     */
    @Before
    public void setUp() throws Exception
    {
        context = new TestContext();
        s = new SearchFixture(context, dspaceDir.getRoot().getPath());
    }

    @After
    public void tearDown()
    {
        // The context is rolled back first, and only then does the fixture restore its own state.
        context.rollback();
        s.restore();
    }

    /** Run a GET with the parameters (name, value, ...); return the page shown */
    private String get(HttpServlet servlet, Object scope, String... params) throws Exception
    {
        request = new MockHttpServletRequest("GET", "/search");
        request.setAttribute("dspace.context", context);
        // The session stays null until a test assigns one, so each request starts without shared
        // session state.
        if (session != null)
        {
            request.setSession(session);
        }
        if (scope != null)
        {
            // The attribute name comes from the scope's type. An Item goes under the empty name.
            // An object whose class is simply named Community goes under the community key.
            // Anything else goes under the collection key.
            request.setAttribute(scope instanceof Item ? "" : scope.getClass().getSimpleName().equals("Community")
                    ? "dspace.community" : "dspace.collection", scope);
        }
        for (int i = 0; i < params.length; i += 2)
        {
            // addParameter appends values, so a name given twice becomes a multi-valued parameter.
            request.addParameter(params[i], params[i + 1]);
        }
        response = new MockHttpServletResponse()
        {
            // the mock parses content types with spring-web, which the tests leave out
            public void setContentType(String type)
            {
                contentType = type;
            }
        };
        servlet.service(request, response);
        return response.getForwardedUrl();
    }

    private Object attr(String name)
    {
        return request.getAttribute(name);
    }

    /** The facet rows as "class_id or year = cnt" */
    private Map<String, String> counts(String attribute, String key)
    {
        Map<String, String> map = new HashMap<String, String>();
        // Each row's key column and its cnt column are both turned into strings, so the comparison
        // does not depend on the column's numeric type. For example, a row with class_id 7 and cnt
        // 3 becomes the entry "7" to "3".
        for (Object o : (List) attr(attribute))
        {
            TableRow row = (TableRow) o;
            map.put(String.valueOf(row.getColumn(key)), String.valueOf(row.getColumn("cnt")));
        }
        return map;
    }

    @Test
    public void classifyServletCountsTheHitsByCommunityAndAuthorWithinTheScope() throws Exception
    {
        SimpleSearchClassifyServlet servlet = new SimpleSearchClassifyServlet();
        // A new search for "water" matches all three fixture items; the top community holds all
        // three and its sub community holds two.
        assertEquals("/search/results-classify.jsp", get(servlet, null, "query", "water", "newsubmit", "1"));
        assertEquals(3, attr("hitcount"));
        Map<String, String> expected = new HashMap<String, String>();
        expected.put(s.f.top.getID() + "", "3");
        expected.put(s.f.sub.getID() + "", "2");
        assertEquals(expected, counts("subclass", "class_id"));
        assertEquals(3, ((List) attr("subclassA")).size());

        get(servlet, s.f.sub, "query", "water", "newsubmit", "1");
        assertEquals(2, attr("hitcount"));
        get(servlet, s.other, "query", "water", "newsubmit", "1");
        assertEquals(1, attr("hitcount"));
        get(servlet, null, "query", "nomatchword", "newsubmit", "1");
        assertEquals(0, attr("hitcount"));
        get(servlet, null, "query", "", "newsubmit", "1");
        assertEquals(0, attr("hitcount"));
        assertEquals("/search/results-classify.jsp", get(servlet, null, "query0", "water"));
        assertEquals(0, attr("hitcount"));

        // a community whose id begins the id of another one with hits is counted too
        Community high = Community.create(context, null);
        // New communities are created until one has an id of at least 10. Dividing that id by 10
        // then gives a smaller, positive id whose digits start the larger one. For example, 23
        // gives 2.
        while (high.getID() < 10)
        {
            high = Community.create(context, null);
        }
        int low = high.getID() / 10;
        // The shorter-id community is inserted directly with that id, so the prefix relation holds
        // no matter which ids the sequence hands out.
        DatabaseManager.updateQuery(context, "INSERT INTO community (community_id, name) VALUES (?, 'Low')", low);
        s.install(context, high.createCollection(), "Water notes", "Ng, Al", "2021", null, false);
        s.install(context, Community.find(context, low).createCollection(), "Notes on the old town by the water", "Ng, Al", "2021", null, false);
        get(servlet, null, "query", "water", "newsubmit", "1");
        // The low community has one item of its own. The count "1" shows that the high community's
        // hit is not added to it.
        assertEquals("1", counts("subclass", "class_id").get(low + ""));

        get(servlet, null, "query", "water", "location", s.f.sub.getID() + "");
        assertEquals("/handle/" + s.f.sub.getHandle() + "/simple-search?query=water&query0=water",
                response.getRedirectedUrl());
    }

    @Test
    public void classifyServletBrowsesByAuthorAndType() throws Exception
    {
        SimpleSearchClassifyServlet servlet = new SimpleSearchClassifyServlet();
        String top = s.f.top.getID() + "";
        // Browsing by author in the top community finds one item, counted under the fixture's main
        // collection.
        assertEquals("/search/results-classify-forauthor.jsp", get(servlet, null, "author", "Lin, Mei", "community_id", top));
        assertEquals(1, attr("allCount"));
        assertEquals(java.util.Collections.singletonMap(s.f.coll.getID() + "", "1"), counts("subclass", "class_id"));
        get(servlet, null, "type", "article", "community_id", s.f.sub.getID() + "");
        assertEquals(1, attr("allCount"));
        get(servlet, null, "type", "article", "collection_id", s.other.getID() + "");
        assertEquals(0, attr("allCount"));
    }

    @Test
    public void classifyYearServletGroupsTheHitsByYear() throws Exception
    {
        SimpleSearchClassifyYearServlet servlet = new SimpleSearchClassifyYearServlet();
        assertEquals("/search/results-classify-year.jsp", get(servlet, null, "query", "water", "newsubmit", "1"));
        List rows = (List) attr("subclass");
        // The year rows come newest first, and the fixture's three hits fall into only two years:
        // two in the first row and one in the second.
        assertEquals("2020", ((TableRow) rows.get(0)).getStringColumn("year"));
        // The count column comes back as a Long, so it is compared with 2L.
        assertEquals(2L, ((TableRow) rows.get(0)).getColumn("cnt"));
        assertEquals("2019", ((TableRow) rows.get(1)).getStringColumn("year"));
        assertEquals(2, rows.size());
        get(servlet, s.f.sub, "query", "water", "newsubmit", "1");
        assertEquals(counts("subclass", "year"), new HashMap<String, String>() {{ put("2020", "1"); put("2019", "1"); }});
        get(servlet, null, "author", "Wang, Hao", "community_id", s.f.top.getID() + "");
        assertEquals(java.util.Collections.singletonMap("2020", "1"), counts("subclass", "year"));
        get(servlet, null, "query", "nomatchword", "newsubmit", "1");
        assertEquals(0, ((List) attr("subclass")).size());
        assertEquals("/search/results-classify-year.jsp", get(servlet, null, "query0", "water"));
        get(servlet, s.other, "query", "water OR rivers");
        assertEquals(java.util.Collections.singletonMap("2020", "1"), counts("subclass", "year"));

        // A second creator value is added to the supply item. The same author query is then sent
        // twice in one fresh session, and the count is checked after the second request.
        s.supply.addMetadata("dc", "creator", "", null, "Chen, Wei");
        s.supply.update();
        session = new MockHttpSession();
        get(servlet, null, "author", "Chen, Wei", "query", "water");
        get(servlet, null, "author", "Chen, Wei", "query", "water");
        assertEquals(2, attr("allCount"));
    }

    @Test
    public void classifyJSONTempServletCountsTheHitsBySubCommunity() throws Exception
    {
        SimpleSearchClassifyJSONTempServlet servlet = new SimpleSearchClassifyJSONTempServlet();
        assertEquals("/search/results-classify-knowledge.jsp", get(servlet, null, "query", "water", "newsubmit", "1"));
        assertEquals(3, attr("hitcount"));
        // Unlike the classify servlet, only the sub community gets a row here; the top community
        // has no entry in the map.
        assertEquals(java.util.Collections.singletonMap(s.f.sub.getID() + "", "2"), counts("subclass", "class_id"));
        assertEquals(3, ((List) attr("subclassA")).size());
        get(servlet, s.f.sub, "query", "water");
        assertEquals(2, attr("hitcount"));
        // A request with no parameters at all still forwards to the same page, with zero hits.
        assertEquals("/search/results-classify-knowledge.jsp", get(servlet, null));
        assertEquals(0, attr("hitcount"));
    }

    @Test
    public void jsonTempServletPagesTheItemsAndAnswersScripts() throws Exception
    {
        SimpleSearchJSONTempServlet servlet = new SimpleSearchJSONTempServlet();
        // Three hits at two per page give two pages, and the first page holds two items.
        assertEquals("/search/results-knowledge.jsp", get(servlet, null, "query", "water", "itemsPerPage", "2"));
        assertEquals(2, ((Item[]) attr("items")).length);
        assertEquals(2, attr("pagetotal"));
        get(servlet, null, "query", "water", "itemsPerPage", "2", "start", "2", "classify", "1", "newsubmit", "1");
        assertEquals(1, ((Item[]) attr("items")).length);
        assertEquals(2, attr("pagecurrent"));
        assertEquals(java.util.Collections.singletonMap(s.f.sub.getID() + "", "2"), counts("subclass", "class_id"));
        get(servlet, s.other, "query", "water");
        assertEquals(Arrays.asList(s.mountain), Arrays.asList((Item[]) attr("items")));

        get(servlet, null, "query", "water", "callback", "true");
        assertTrue(response.getContentAsString(), response.getContentAsString().startsWith("callback('ir',3,'"));
        // An advanced search with no match goes back to the advanced form, marks no_results and
        // echoes query1 so the form can be refilled.
        assertEquals("/search/advanced.jsp", get(servlet, null, "advanced", "true", "from_advanced", "true",
                "field1", "title", "query1", "nomatchword"));
        assertEquals("yes", attr("no_results"));
        assertEquals("nomatchword", attr("query1"));
        get(servlet, null, "advanced", "true", "field1", "creator", "query1", "chen", "conjunction1", "OR",
                "field2", "ANY", "query2", "mountain");
        assertEquals(2, attr("hitcount"));
        assertEquals("/loading.jsp", get(servlet, null, "GetLoadingPage", "1"));

        session = new MockHttpSession();
        try
        {
            get(servlet, null, "query", "water", "itemsPerPage", "ten");
            fail();
        }
        catch (NumberFormatException e)
        {
        }
        get(servlet, null, "query", "water");
        assertEquals(3, ((Item[]) attr("items")).length);
    }

    @Test
    public void jsonServletWritesTheHitsWithTheirDetails() throws Exception
    {
        SimpleSearchJSONServlet servlet = new SimpleSearchJSONServlet();
        get(servlet, null, "query", "water");
        // The contentType field captures this value through the overridden setContentType.
        assertEquals("application/json; charset=UTF-8", contentType);
        JSONObject json = (JSONObject) JSONValue.parse(response.getContentAsString());
        // The JSON holds parallel arrays with one entry per hit, so handle and author each have
        // three entries.
        assertEquals(3, ((List) json.get("handle")).size());
        assertEquals(3, ((List) json.get("author")).size());
        // a hit whose handle no longer resolves keeps the arrays in step
        DatabaseManager.updateQuery(context, "DELETE FROM handle WHERE handle=?", s.mountain.getHandle());
        get(servlet, null, "query", "water");
        json = (JSONObject) JSONValue.parse(response.getContentAsString());
        // The hit whose handle row was deleted keeps its place in the arrays, with an empty title
        // at its index.
        int mountain = ((List) json.get("handle")).indexOf(s.mountain.getHandle());
        assertEquals("", ((List) json.get("title")).get(mountain));
        assertEquals(3, ((List) json.get("community_handle")).size());
        get(servlet, null, "query", "rivers", "community_id", s.f.sub.getID() + "");
        json = (JSONObject) JSONValue.parse(response.getContentAsString());
        assertEquals(Arrays.asList(s.rivers.getHandle()), json.get("handle"));
        assertEquals(Arrays.asList("Chen, Wei"), json.get("author"));
        // The bitstream link of a hit ends with its handle and sequence number 1.
        assertTrue(((String) ((List) json.get("bitstream")).get(0)).endsWith("/bitstream/" + s.rivers.getHandle() + "/1/"));
        get(servlet, null, "query", "water", "collection_id", s.other.getID() + "", "start", "2");
        // Starting past the only hit in the other collection produces an empty body.
        assertEquals("", response.getContentAsString());
    }

    @Test
    public void scriptTagServletPassesTheHitsToTheCallback() throws Exception
    {
        SimpleSearchJSONServletScriptTag servlet = new SimpleSearchJSONServletScriptTag();
        get(servlet, null, "query", "water", "callback", "show", "pagesize", "2");
        String out = response.getContentAsString().trim();
        assertTrue(out, out.startsWith("show(") && out.endsWith(");"));
        // The substring drops "show(" (5 characters) from the front and ");" (2 characters) from
        // the end, leaving the JSON object.
        JSONObject json = (JSONObject) JSONValue.parse(out.substring(5, out.length() - 2));
        // total counts all three hits, while rows is cut to the page size of 2.
        assertEquals(3L, json.get("total"));
        assertEquals(2, ((List) json.get("rows")).size());
        get(servlet, null, "query", "nomatchword", "callback", "alert(1)");
        // A callback given as "alert(1)" is not used as the function name; the output calls
        // jsonReturnFunction instead.
        assertTrue(response.getContentAsString().startsWith("jsonReturnFunction({"));
    }

    @Test
    public void brentServletWritesTheInstanceScript() throws Exception
    {
        BrentSearchJSONServlet servlet = new BrentSearchJSONServlet();
        get(servlet, null, "q", "rivers", "limit", "5");
        String out = response.getContentAsString();
        // The script assigns the result array, then the hit count, and then calls the callback, in
        // that order.
        assertTrue(out, out.startsWith("NTU.NTUR.instance[0].result = [{") && out.contains("\"title\":\"Water quality in rivers\"")
                && out.endsWith("];NTU.NTUR.instance[0].hits = 1;NTU.NTUR.instance[0].callback();"));
        assertEquals("text/javascript;charset=UTF-8", contentType);
        get(servlet, null, "q", "");
        // An empty query still writes the full script, with an empty result and zero hits.
        assertEquals("NTU.NTUR.instance[0].result = [];NTU.NTUR.instance[0].hits = 0;NTU.NTUR.instance[0].callback();",
                response.getContentAsString());
    }

    @Test
    public void handleServletScopesTheSearchAndShowsItems() throws Exception
    {
        HandleServlet servlet = new HandleServlet();
        request = null;
        // A community handle followed by a path forwards to that path and places the community in
        // a request attribute.
        assertEquals("/simple-search-json-temp", handle(servlet, "/" + s.f.sub.getHandle() + "/simple-search-json-temp"));
        assertSame(s.f.sub, attr("dspace.community"));
        assertEquals("/simple-search", handle(servlet, "/" + s.other.getHandle()));
        assertSame(s.other, attr("dspace.collection"));
        // An item handle forwards to the item page, which lists its file names and its metadata as
        // name and value pairs.
        assertEquals("/display-item.jsp", handle(servlet, "/" + s.rivers.getHandle()));
        assertEquals(Arrays.asList("paper.pdf"), attr("files"));
        String[] title = null;
        for (Object m : (List) attr("metadata"))
        {
            // The loop keeps the last pair whose name is dc.title.
            title = ((String[]) m)[0].equals("dc.title") ? (String[]) m : title;
        }
        assertEquals("Water quality in rivers", title[1]);
        // A handle that resolves to nothing forwards to the invalid-id page and sets status 404.
        assertEquals("/error/invalid-id.jsp", handle(servlet, "/0/0"));
        assertEquals(404, response.getStatus());
    }

    private String handle(HandleServlet servlet, String pathInfo) throws Exception
    {
        request = new MockHttpServletRequest("GET", "/handle" + pathInfo);
        // The mock request does not derive the servlet path or the path info from its URI, so both
        // are set by hand for the handle servlet to read.
        request.setServletPath("/handle");
        request.setPathInfo(pathInfo);
        request.setAttribute("dspace.context", context);
        response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response.getForwardedUrl();
    }
}
