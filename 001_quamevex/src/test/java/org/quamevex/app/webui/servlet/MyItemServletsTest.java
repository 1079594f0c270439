/*
 * Exercises MyItemServlet, MyItemCertifyServlet and NameAuthorityServlet against a fresh
 * MyItemFixture for each test. The fixture is built in a temporary directory and closed
 * afterwards, which aborts its context and restores dspace.dir. Requests go through the fixture's
 * run, which sets the current user and stores the forwarded page as the page attribute. The
 * helpers myItems and names also assert which page each servlet lands on. Results are read from
 * request attributes turned into sorted id lists, and from direct queries on eperson2item,
 * name_authority and itemsbyauthor.
 */
package org.quamevex.app.webui.servlet;

import static org.junit.Assert.*;
import static org.quamevex.app.webui.servlet.MyItemFixture.ids;
import static org.quamevex.app.webui.servlet.MyItemFixture.idsIn;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quamevex.app.util.DCInputSet;
import org.quamevex.content.Collection;
import org.quamevex.content.Item;
import org.quamevex.eperson.EPerson;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.springframework.mock.web.MockHttpServletRequest;

/** MyItemServlet, MyItemCertifyServlet and NameAuthorityServlet over MyItemFixture's rows */
public class MyItemServletsTest
{
    /**
     * Each test gets its own dspace.dir, since the fixture copies input-forms.xml into it and
     * points the configuration there until close.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private MyItemFixture x;

    @Before
    public void setUp() throws Exception
    {
        x = new MyItemFixture(dir.getRoot());
    }

    @After
    public void tearDown()
    {
        // close both undoes the test's rows and resets dspace.dir, so it must run even after a
        // failed test.
        x.close();
    }

    private MockHttpServletRequest myItems(EPerson user, String... params) throws Exception
    {
        MockHttpServletRequest r = x.run(new MyItemServlet(), user, "POST", params);
        assertEquals("/mydspace/myitem.jsp", r.getAttribute("page"));
        return r;
    }

    private MockHttpServletRequest names(String... params) throws Exception
    {
        MockHttpServletRequest r = x.run(new NameAuthorityServlet(), x.author, "POST", params);
        assertEquals("/mydspace/edit-nameAuthority.jsp", r.getAttribute("page"));
        return r;
    }

    /**
     * Returns null when nothing matches, which the tests use to assert that a row is gone.
     */
    private TableRow row(String sql, Object... params) throws Exception
    {
        return DatabaseManager.querySingle(x, sql, params);
    }

    private String authorityEn(Item item) throws Exception
    {
        // Reads the English preferred name stored in the item's browse row. A null here means none
        // is set.
        return row("SELECT * FROM itemsbyauthor WHERE item_id=?", item.getID()).getStringColumn("authority_author_en");
    }

    @Test
    public void claimWithdrawAndRestore() throws Exception
    {
        // A GET with no act should list as candidates only the two items whose creator matches the
        // author's name or variant, leaving out the item by Other, Person.
        MockHttpServletRequest r = x.run(new MyItemServlet(), x.author, "GET");
        assertEquals("/mydspace/myitem.jsp", r.getAttribute("page"));
        assertEquals(ids(x.own, x.variant), idsIn(r.getAttribute("itemCandidate")));

        // Act 1 claims the listed items, and the trailing comma is tolerated. The message
        // attribute holds the count claimed, 2, and each claim is an eperson2item row with a mark
        // date and no withdraw flag.
        r = myItems(x.author, "act", "1", "itemlist", x.own.getID() + "," + x.variant.getID() + ",");
        assertEquals("2", r.getAttribute("message"));
        assertEquals(ids(x.own, x.variant), idsIn(r.getAttribute("itemMine")));
        assertEquals(ids(), idsIn(r.getAttribute("itemCandidate")));
        assertEquals(2, row("SELECT count(*) AS n FROM eperson2item WHERE eperson_id=? AND mark_date IS NOT NULL"
                + " AND withdraw IS NULL", x.author.getID()).getIntColumn("n"));

        // Act 2 moves a claimed item to the trash list without making it a candidate again.
        r = myItems(x.author, "act", "2", "itemlist", "" + x.variant.getID());
        assertEquals(ids(x.own), idsIn(r.getAttribute("itemMine")));
        assertEquals(ids(x.variant), idsIn(r.getAttribute("itemTrash")));
        assertEquals(ids(), idsIn(r.getAttribute("itemCandidate")));

        // After the variant is claimed again, act 4 should leave both items as the author's own
        // and the trash empty.
        myItems(x.author, "act", "1", "itemlist", "" + x.variant.getID());
        r = myItems(x.author, "act", "4");
        assertEquals(ids(x.own, x.variant), idsIn(r.getAttribute("itemMine")));
        assertEquals(ids(), idsIn(r.getAttribute("itemTrash")));

        // Act 6 searches by the query and puts matches in the items attribute, here only the item
        // by Other, Person.
        r = myItems(x.author, "act", "6", "query", "other");
        assertEquals(ids(x.other), idsIn(r.getAttribute("items")));
    }

    @Test
    public void candidatesAreTheUnclaimedItemsUnderTheOwnNameOrTheOwnVariants() throws Exception
    {
        Item reversed = x.install("Reversed", "Zed Quill");
        Item denied = x.install("Denied", "Quill, Zed");
        EPerson someone = x.person("myitem-someone", "Kay", "Strand");
        // Registering Quill-Ex to another person gives the item by "Quill Ex" that person's name,
        // and it must not show among the author's candidates.
        x.addName("Quill-Ex", "en_US", someone.getID(), 0);
        x.install("Someone's", "Quill Ex");

        // Act 3 denies the listed items, and the id after ", " is still parsed. Both denied items
        // land in itemTrash, while the author's two matching items stay candidates.
        MockHttpServletRequest r = myItems(x.author, "act", "3", "itemlist", denied.getID() + ", " + reversed.getID());
        assertEquals(ids(denied, reversed), idsIn(r.getAttribute("itemTrash")));
        assertEquals(ids(x.own, x.variant), idsIn(r.getAttribute("itemCandidate")));
        // nothing chosen changes nothing
        assertEquals("0", myItems(x.author, "act", "2", "itemlist", "").getAttribute("message"));
        assertEquals(ids(denied, reversed), idsIn(myItems(x.author, "act", "3", "itemlist", "").getAttribute("itemTrash")));
    }

    @Test
    public void anAdministratorActsForAnotherPersonAndMovesTheirItem() throws Exception
    {
        // Creating a collection needs authorization off. It is switched back on so the servlet's
        // checks apply again.
        x.setIgnoreAuthorization(true);
        Collection target = x.f.sub.createCollection();
        x.setIgnoreAuthorization(false);
        String author = "" + x.author.getID();

        // For an administrator, eperson_id picks whose items are shown and changed, and that
        // person comes back as the eperson attribute.
        MockHttpServletRequest r = myItems(x.admin, "act", "1", "itemlist", "" + x.own.getID(), "eperson_id", author);
        assertEquals(x.author, r.getAttribute("eperson"));
        assertEquals(ids(x.own), idsIn(r.getAttribute("itemMine")));

        // Act 5 moves the item to the given collection, and the item listed as the author's own
        // reports the new collection through getChangeCollection.
        r = myItems(x.admin, "act", "5", "item_id", "" + x.own.getID(), "collection", "" + target.getID(), "eperson_id", author);
        assertEquals("1", r.getAttribute("message"));
        assertEquals(target, Item.find(x, x.own.getID()).getOwningCollection());
        assertEquals(target.getID(), ((Item) ((List) r.getAttribute("itemMine")).get(0)).getChangeCollection());

        // without the administrator's rights, eperson_id is not followed
        r = myItems(x.author, "act", "0", "eperson_id", "" + x.admin.getID());
        assertNull(r.getAttribute("eperson"));
        assertEquals(ids(x.own), idsIn(r.getAttribute("itemMine")));
    }

    @Test
    public void theCertifiedAuthorClaimsThroughMyItemsAndDeniesWithTheResultPage() throws Exception
    {
        MyItemCertifyServlet servlet = new MyItemCertifyServlet();
        // For act 1, the certify servlet should forward to the same my-items page that
        // MyItemServlet shows.
        MockHttpServletRequest r = x.run(servlet, x.author, "POST", "act", "1", "itemlist", "" + x.own.getID());
        assertEquals("/mydspace/myitem.jsp", r.getAttribute("page"));
        assertEquals(ids(x.own), idsIn(r.getAttribute("itemMine")));

        // "Not mine" shows the main page with the count
        r = x.run(servlet, x.author, "POST", "act", "3", "itemlist", "" + x.other.getID());
        assertEquals("/mydspace/myitem.jsp", r.getAttribute("page"));
        assertEquals("1", r.getAttribute("message"));

        // a space after a comma keeps the item denied; nothing chosen changes nothing
        r = x.run(servlet, x.author, "POST", "act", "3", "itemlist", x.variant.getID() + ", " + x.other.getID());
        assertEquals("2", r.getAttribute("message"));
        assertNotNull(row("SELECT * FROM eperson2item WHERE item_id=? AND withdraw='1'", x.other.getID()));
        r = x.run(servlet, x.author, "POST", "act", "3", "itemlist", "");
        assertEquals("0", r.getAttribute("message"));

        // an act without a branch of its own takes the listed items out of the candidates
        r = x.run(servlet, x.author, "POST", "act", "6", "itemlist", x.variant.getID() + ",x,");
        assertEquals("/certified/result.jsp", r.getAttribute("page"));
        assertEquals("1", r.getAttribute("affected"));
        assertEquals("jsp.certify.myItem.title", r.getAttribute("titlekey"));
        assertNotNull(row("SELECT * FROM eperson2item WHERE item_id=? AND withdraw='1'", x.variant.getID()));
    }

    @Test
    public void addUpdateAndRemoveAName() throws Exception
    {
        // Marking the variant as top makes it the group's preferred name, which the browse rows of
        // the group's items should then carry.
        DatabaseManager.updateQuery(x, "UPDATE name_authority SET top='1' WHERE id=?", x.variantId);
        // An item whose creator matches no registered name yet, so its browse row changes only
        // once that name is added.
        Item k = x.install("K paper", "Quill, Zed K.");

        // A GET should list the author's one registered name and the Article input set, with
        // isAdmin false for the author.
        MockHttpServletRequest r = x.run(new NameAuthorityServlet(), x.author, "GET");
        assertEquals(x.author, r.getAttribute("eperson"));
        assertEquals(1, ((List) r.getAttribute("nameAuthority_list")).size());
        assertEquals("Article", ((DCInputSet) r.getAttribute("submission.inputs")).getType());
        assertEquals(Boolean.FALSE, r.getAttribute("isAdmin"));

        // the name joins the person's group; the browse rows of its items get the group's preferred name
        r = names("act", "add", "name1", "Quill, Zed K.", "lang", "en_US");
        assertEquals("jsp.mydspace.nameAuthority.result.success", r.getAttribute("nameAuthority_msg"));
        int id = row("SELECT id FROM name_authority WHERE name='Quill, Zed K.' AND name_id=? AND eperson_id=?",
                x.variantId, x.author.getID()).getIntColumn("id");
        assertEquals("Quillon, Z.", authorityEn(k));

        // A name that differs only in case and in the space after the comma should be reported as
        // redundant rather than added again.
        r = names("act", "add", "name1", "quill,zed k.", "lang", "en_US");
        assertEquals("jsp.mydspace.nameAuthority.result.redundancy", r.getAttribute("nameAuthority_msg"));

        // Update reads the new name and language from parameters suffixed with the row id. Once
        // the name no longer matches K paper's creator, that item's browse row loses its preferred
        // name.
        names("act", "update", "id", "" + id, "name_" + id, "Quill, Zed Karl", "lang_" + id, "en_GB");
        assertNotNull(row("SELECT * FROM name_authority WHERE id=? AND name='Quill, Zed Karl' AND lang='en_GB'", id));
        assertNull(authorityEn(k));

        names("act", "remove", "id", "" + id);
        assertNull(row("SELECT * FROM name_authority WHERE id=?", id));
    }

    @Test
    public void anotherPersonsNamesAreNotTheirsToChange() throws Exception
    {
        EPerson someone = x.person("myitem-someone", "Kay", "Strand");
        String s = "" + x.addName("Strand, K.", "en_US", someone.getID(), 0);
        // The browse row of Other paper is emptied first, so an empty value afterwards shows that
        // the top action did not rewrite it.
        DatabaseManager.updateQuery(x, "UPDATE itemsbyauthor SET authority_author_en='' WHERE item_id=?", x.other.getID());
        // Update, top and remove on another person's row should each leave it unchanged, with its
        // name and its empty top flag kept.
        names("act", "update", "id", s, "name_" + s, "Quill, Z.", "lang_" + s, "en_US");
        names("act", "top", "id", s, "name_" + s, "Strand, K.", "lang_" + s, "en_US", "top_en_US", s);
        names("act", "remove", "id", s);
        assertNotNull(row("SELECT * FROM name_authority WHERE id=? AND name='Strand, K.' AND top=''", s));
        assertEquals("", authorityEn(x.other));

        // Naming another person through eperson_id without administrator rights should give the
        // authorization page and add nothing.
        MockHttpServletRequest r = x.run(new NameAuthorityServlet(), x.author, "POST", "act", "add", "name1", "Quill, Z. K.",
                "eperson_id", "" + someone.getID());
        assertEquals("/error/authorize.jsp", r.getAttribute("page"));
        assertNull(row("SELECT * FROM name_authority WHERE name='Quill, Z. K.'"));
    }

    @Test
    public void theTopNameIsOnePerLanguageAndTheBrowseRowsTakeTheNewOne() throws Exception
    {
        // Passing the variant's id as nameId puts both new names in the variant's group, because
        // addName regroups only rows with name_id 0.
        int zh = x.addName("奎爾", "zh_TW", x.author.getID(), x.variantId);
        int en = x.addName("Quill, Z.", "en_US", x.author.getID(), x.variantId);
        // The group starts with one top name per language: the variant for en_US and the new zh_TW
        // name.
        DatabaseManager.updateQuery(x, "UPDATE name_authority SET top='1' WHERE id IN (?,?)", x.variantId, zh);
        Item q = x.install("Q paper", "Quillon, Z.");
        assertEquals("Quillon, Z.", authorityEn(q));

        // Making en the en_US top must clear the variant's flag and keep the zh_TW one. The
        // ordered list of top ids becomes exactly zh then en, and the item's browse row takes the
        // new name.
        MockHttpServletRequest r = names("act", "top", "id", "" + en, "name_" + en, "Quill, Z.",
                "name_id_" + en, "" + x.variantId, "lang_" + en, "en_US", "top_en_US", "" + en);
        assertEquals("1", r.getAttribute("affected"));
        assertEquals(zh + "," + en, row("SELECT group_concat(id ORDER BY id) AS t FROM name_authority WHERE name_id=?"
                + " AND top='1'", x.variantId).getStringColumn("t"));
        assertEquals("Quill, Z.", authorityEn(q));
    }
}
