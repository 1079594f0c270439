/*
 * Tests MyItemAdminServlet, NameAuthorityAdminServlet and NameAuthorityFileUploadServlet over
 * MyItemFixture. The fixture serves as the database context and as the runner, and x.run(servlet,
 * user, method, params) returns the request with the forwarded page under "page". The tests cover
 * claims listed by person, collection, community and kind, and editing name groups by an
 * administrator. They also cover a community administrator limited to the people of their
 * community, and a multipart upload of name files. The upload test closes the fixture first and
 * removes its committed rows itself.
 */
package org.quamevex.app.webui.servlet.admin;

import static org.junit.Assert.*;
import static org.quamevex.app.webui.servlet.MyItemFixture.ids;
import static org.quamevex.app.webui.servlet.MyItemFixture.idsIn;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quamevex.app.webui.servlet.MyItemFixture;
import org.quamevex.authorize.AuthorizeManager;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** MyItemAdminServlet, NameAuthorityAdminServlet and NameAuthorityFileUploadServlet */
public class MyItemAdminServletsTest
{
    /**
     * Its root becomes the upload servlet's upload.dir, while newFolder() gives the fixture a
     * separate subfolder.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private MyItemFixture x;

    @Before
    public void setUp() throws Exception
    {
        x = new MyItemFixture(dir.newFolder());
    }

    @After
    public void tearDown()
    {
        x.close();
    }

    private MockHttpServletRequest myItems(String... params) throws Exception
    {
        // Every call made through this helper must land on the claims page.
        MockHttpServletRequest r = x.run(new MyItemAdminServlet(), x.admin, "POST", params);
        assertEquals("/ir-admin/myitem-admin.jsp", r.getAttribute("page"));
        return r;
    }

    /** The items of a list of {item, eperson}, checking that each is the author's */
    private List<Integer> claims(Object list)
    {
        List items = new ArrayList();
        for (Object o : (List) list)
        {
            // Each entry is a Hashtable holding the item and the e-person; all must belong to the
            // author.
            assertEquals(x.author, ((Hashtable) o).get("eperson"));
            items.add(((Hashtable) o).get("item"));
        }
        return idsIn(items);
    }

    /** The first group of the name list shown: name_id, e-person, number of names */
    private String group(MockHttpServletRequest r) throws Exception
    {
        assertEquals("/ir-admin/nameAuthority-edit.jsp", r.getAttribute("page"));
        Hashtable g = (Hashtable) ((List) r.getAttribute("nameAuthority_list")).get(0);
        // The result reads, for example, "12 34 1": the group's name_id, its e-person ID and how
        // many names it holds.
        return g.get("name_id") + " " + g.get("eperson_id") + " " + ((List) g.get("list")).size();
    }

    private int count(Context c, String where, Object... params) throws Exception
    {
        // The condition is appended to the count query, and its parameters are bound in order.
        return DatabaseManager.querySingle(c, "SELECT count(*) AS n FROM name_authority WHERE " + where, params).getIntColumn("n");
    }

    @Test
    public void claimsByPersonCollectionCommunityAndKind() throws Exception
    {
        // The author claims the own item with withdraw NULL and the variant item with withdraw
        // '1'.
        DatabaseManager.updateQuery(x, "INSERT INTO eperson2item (eperson_id, item_id, mark_date, withdraw) VALUES"
                + " (?,?,now(),NULL), (?,?,now(),'1')", x.author.getID(), x.own.getID(), x.author.getID(), x.variant.getID());
        String author = "" + x.author.getID();
        MockHttpServletRequest r = x.run(new MyItemAdminServlet(), x.admin, "GET");
        assertEquals("/ir-admin/myitem-admin.jsp", r.getAttribute("page"));
        assertNotNull(r.getAttribute("authorizedCollections"));

        r = myItems("act", "0", "eperson_id", author);
        assertEquals(x.author, ((EPerson[]) r.getAttribute("epeople"))[0]);
        assertEquals(ids(x.own), claims(r.getAttribute("itemMine")));
        // The withdrawn claim is listed under itemTrash, and the other claim under itemMine.
        assertEquals(ids(x.variant), claims(r.getAttribute("itemTrash")));

        r = myItems("act", "0", "eperson_id", author, "collection_id", "" + x.f.coll.getID(), "type", "add");
        assertEquals(x.f.coll, r.getAttribute("collection"));
        assertEquals(ids(x.own), claims(r.getAttribute("itemMine")));
        // With type "add", only the kept claims are listed.
        assertNull(r.getAttribute("itemTrash"));

        r = myItems("act", "0", "eperson_id", author, "community_id", "" + x.f.top.getID(), "type", "deny");
        assertEquals(ids(x.variant), claims(r.getAttribute("itemTrash")));
        // With type "deny", only the withdrawn claims are listed.
        assertNull(r.getAttribute("itemMine"));

        r = myItems("act", "6", "query", "own");
        // Act "6" searches items by the query instead of listing claims.
        assertEquals(ids(x.own), idsIn(r.getAttribute("items")));
    }

    @Test
    public void anAdministratorEditsTheGroupsOfAPerson() throws Exception
    {
        // The fixture's variantId is the name_id of the author's group.
        String group = "" + x.variantId, author = "" + x.author.getID();
        NameAuthorityAdminServlet servlet = new NameAuthorityAdminServlet();
        MockHttpServletRequest r = x.run(servlet, x.admin, "GET", "eperson_id", author);
        assertEquals(group + " " + author + " 1", group(r));
        assertEquals(Boolean.TRUE, r.getAttribute("isAdmin"));

        r = x.run(servlet, x.admin, "POST", "act", "add", "name1", "Quill, Zed K.", "name_id", group, "lang", "en_US",
                "eperson_id", author);
        assertEquals("jsp.mydspace.nameAuthority.result.success", r.getAttribute("nameAuthority_msg"));
        assertEquals(group + " " + author + " 2", group(r));

        // a first preferred name leaves the browse rows without one alone
        DatabaseManager.updateQuery(x, "UPDATE itemsbyauthor SET authority_author_en='' WHERE item_id=?", x.other.getID());
        // The per-name fields are suffixed with the group ID, and top_en_US chooses which name is
        // preferred for en_US.
        x.run(servlet, x.admin, "POST", "act", "top", "id", group, "name_id", group, "name_" + group, "Quillon, Z.",
                "lang_" + group, "en_US", "top_en_US", group, "eperson_id", author);
        assertEquals(1, count(x, "id=? AND top='1'", x.variantId));
        assertEquals("", DatabaseManager.querySingle(x, "SELECT authority_author_en AS a FROM itemsbyauthor WHERE item_id=?",
                x.other.getID()).getStringColumn("a"));

        // updateEperson moves both names of the group to the administrator.
        x.run(servlet, x.admin, "POST", "act", "updateEperson", "name_id", group, "eperson_id", "" + x.admin.getID());
        assertEquals(2, count(x, "name_id=? AND eperson_id=?", x.variantId, x.admin.getID()));

        // removeNameid deletes every row of the group.
        x.run(servlet, x.admin, "POST", "act", "removeNameid", "name_id", group, "query_name", "quill");
        assertEquals(0, count(x, "name_id=?", x.variantId));
    }

    @Test
    public void aCommunityAdministratorManagesThePeopleOfTheirCommunityOnly() throws Exception
    {
        EPerson manager = x.person("myitem-manager", "Mo", "Manager");
        x.setIgnoreAuthorization(true);
        // The policy is added with authorization ignored, which makes the manager an administrator
        // of the top community.
        AuthorizeManager.addPolicy(x, x.f.top, Constants.ADMIN, manager);
        x.setIgnoreAuthorization(false);
        // The author belongs to the top community, while the stranger is placed in the sub
        // community.
        x.author.setCommunityID(x.f.top.getID());
        x.author.update();
        EPerson stranger = x.person("myitem-stranger", "Sam", "Stranger");
        stranger.setCommunityID(x.f.sub.getID());
        stranger.update();

        MockHttpServletRequest r = x.run(new NameAuthorityAdminServlet(), manager, "GET", "eperson_id", "" + x.author.getID());
        assertEquals(x.variantId + " " + x.author.getID() + " 1", group(r));

        r = x.run(new NameAuthorityAdminServlet(), manager, "POST", "act", "add", "name1", "Stranger, S.", "lang", "en_US",
                "eperson_id", "" + stranger.getID());
        assertEquals("/error/authorize.jsp", r.getAttribute("page"));
        assertEquals(0, count(x, "name='Stranger, S.'"));

        // an unknown e-person is an error, not the person of an earlier request
        NameAuthorityAdminServlet servlet = new NameAuthorityAdminServlet();
        x.run(servlet, x.admin, "GET", "eperson_id", "" + x.author.getID());
        // The same servlet object is reused, and this ID matches no e-person.
        r = x.run(servlet, manager, "POST", "act", "add", "name1", "Stranger, S.", "lang", "en_US", "eperson_id", "999999999");
        assertEquals("/error/internal.jsp", r.getAttribute("page"));
        assertEquals(0, count(x, "name='Stranger, S.'"));
    }

    @Test
    public void anUploadedRowBecomesAGroupAndKnownOrEmptyRowsFail() throws Exception
    {
        x.close(); // its open rows would hold up the servlet's browse updates
        // the servlet keeps the files under the upload.dir it finds when made, and commits its own context
        String uploadDir = ConfigurationManager.getProperty("upload.dir");
        ConfigurationManager.setProperty("upload.dir", dir.getRoot().getPath());
        NameAuthorityFileUploadServlet servlet = new NameAuthorityFileUploadServlet();
        ConfigurationManager.setProperty("upload.dir", uploadDir);
        MockHttpServletRequest r = new MockHttpServletRequest("POST", "/ir-admin/name-authority-upload")
        {
            public String getContentType()
            {
                return "multipart/form-data; boundary=B";
            }
        };
        // The names file begins with a byte-order mark. Its first line holds a name tagged
        // "==en_US" and a second name after a tab. The second line has one untagged name. The
        // third line is a lower-case, unspaced form of the first name, and the fourth line is only
        // a tab. A .doc file follows.
        r.setContent(("--B\r\nContent-Disposition: form-data; name=\"locale\"\r\n\r\nen\r\n"
                + "--B\r\nContent-Disposition: form-data; name=\"f\"; filename=\"names.txt\"\r\n\r\n"
                + "\uFEFFNAU Alpha, A.==en_US\tNAU 阿法\nNAU Beta, B.\nnau alpha,a.\n\t\n\r\n"
                + "--B\r\nContent-Disposition: form-data; name=\"g\"; filename=\"names.doc\"\r\n\r\nx\r\n--B--\r\n").getBytes("UTF-8"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(r, response);
        // The servlet committed its rows, so a separate context reads them and does the cleanup in
        // the finally block.
        Context c = new Context();
        try
        {
            assertEquals("/ir-admin/nameAuthority-uploaded.jsp", response.getForwardedUrl());
            assertEquals(100.0, r.getSession().getAttribute("READED_PERCENT"));
            // The error log is the failure message, so a wrong count shows which rows failed.
            assertEquals((String) r.getAttribute("errMsg"), 2, r.getAttribute("record_up"));
            assertEquals(2, r.getAttribute("record_fail"));
            String log = (String) r.getAttribute("errMsg");
            // The log numbers the failed rows by their line in the file: 3 and 4.
            assertTrue(log, log.contains("3\tnau alpha,a.\tnot added") && log.contains("4\t\t\tnot added"));
            assertEquals("names.txt", ((String[]) ((List) r.getAttribute("filelist_up")).get(0))[0]);
            assertEquals("jsp.submit.batch.rtnmsg.error.filetype", ((String[]) ((List) r.getAttribute("filelist_fail")).get(0))[1]);
            int alpha = DatabaseManager.querySingle(c, "SELECT name_id FROM name_authority WHERE name='NAU Alpha, A.'"
                    + " AND lang='en_US' AND eperson_id=-1").getIntColumn("name_id");
            // The name after the tab joins the first name's group with lang zh_TW.
            assertEquals(1, count(c, "name='NAU 阿法' AND lang='zh_TW' AND name_id=?", alpha));
            // An untagged name gets lang en_US and a group of its own.
            assertEquals(1, count(c, "name='NAU Beta, B.' AND lang='en_US' AND name_id<>?", alpha));
        }
        finally
        {
            // This cleanup runs even when an assertion fails, because the servlet's rows were
            // committed.
            DatabaseManager.updateQuery(c, "DELETE FROM name_authority WHERE name LIKE 'NAU %'");
            c.complete();
        }
    }
}
