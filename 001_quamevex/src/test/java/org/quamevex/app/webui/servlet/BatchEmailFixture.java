package org.quamevex.app.webui.servlet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.servlet.http.HttpServlet;

import org.apache.commons.io.FileUtils;
import org.quamevex.content.Item;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Committed rows for the batch e-mail tests (the servlets read them through
 * contexts of their own): an author "person-&lt;email&gt;", three items and
 * the email_certify row of &lt;email&gt; (password "pw", first author of
 * items 0 and 1, co-author of item 2 and of an item that does not exist);
 * dspace.dir points at data files giving items 0 and 2 a journal of "Press
 * One". remove() takes it all away.
 */
public class BatchEmailFixture
{
    /**
     * The nanoTime suffix gives each run addresses of its own, so leftover rows of another run
     * never match.
     */
    public final String email = "batch-" + System.nanoTime() + "@example.org";

    public EPerson author;

    public int[] items = new int[3];

    /**
     * Read before the constructor overrides it, so remove() can put it back.
     */
    private String dspaceDir = ConfigurationManager.getProperty("dspace.dir");

    private File dir;

    public BatchEmailFixture() throws Exception
    {
        Context context = new Context();
        author = EPerson.create(context);
        author.setEmail("person-" + email);
        author.update();
        String[] titles = {"First paper", "Second paper", "Third paper"};
        for (int i = 0; i < 3; i++)
        {
            // The item is made as a bare row and then loaded, so it is never submitted or
            // installed.
            items[i] = DatabaseManager.create(context, "item").getIntColumn("item_id");
            Item item = Item.find(context, items[i]);
            item.addMetadata("dc", "title", null, "en_US", titles[i]);
            // This gives the years 2020, 2021 and 2022.
            item.addMetadata("dc", "date", null, null, "202" + i);
        }
        DatabaseManager.updateQuery(context, "INSERT INTO email_certify (email, password,"
                + " main_author_items, other_author_items, author_name) VALUES (?, 'pw', ?, ?, 'Chen, Wei')",
                email, items[0] + "," + items[1], items[2] + ", " + Integer.MAX_VALUE);
        // Committed because the servlets read through their own contexts.
        context.complete();

        dir = Files.createTempDirectory("batchemail").toFile();
        // These are tab-separated files. item2journal maps an item id to a journal code, and
        // journals maps a code to a name and a publisher code. The description lines give
        // publisher code, publisher name and two cells of the table.
        write("item2journal.txt", items[0] + "\tJ1\n" + items[2] + "\tJ2\n");
        write("journals.txt", "J1\tJournal One\tP1\nJ2\tJournal Two\tP1\n");
        write("email_journal_desc.txt", "P1\tPress One\tPre-print\tAllowed\n"
                + "P1\tPress One\tPost-print\tAfter a year\n");
        // This is set only after the files exist, so the servlets never see a directory without
        // them.
        ConfigurationManager.setProperty("dspace.dir", dir.getPath());
    }

    private void write(String name, String text) throws Exception
    {
        FileUtils.writeStringToFile(new File(dir, "data/" + name), text, StandardCharsets.UTF_8);
    }

    public void remove() throws Exception
    {
        // The property is restored first, so a failing delete below does not leave it pointing at
        // a removed directory.
        ConfigurationManager.setProperty("dspace.dir", dspaceDir);
        FileUtils.deleteDirectory(dir);
        Context context = new Context();
        // The claims go before the e-person rows they refer to. Both addresses are covered.
        DatabaseManager.updateQuery(context, "DELETE FROM eperson2item WHERE eperson_id IN"
                + " (SELECT eperson_id FROM eperson WHERE email IN (?,?))", email, "person-" + email);
        DatabaseManager.updateQuery(context, "DELETE FROM eperson WHERE email IN (?,?)",
                email, "person-" + email);
        DatabaseManager.updateQuery(context, "DELETE FROM email_certify WHERE email=?", email);
        for (int id : items)
        {
            // Metadata goes before the item it belongs to.
            DatabaseManager.updateQuery(context, "DELETE FROM metadatavalue WHERE item_id=?", id);
            DatabaseManager.updateQuery(context, "DELETE FROM item WHERE item_id=?", id);
        }
        context.complete();
    }

    /** A POST to the path in a context of its own with the user logged in */
    public MockHttpServletRequest request(String path, EPerson user) throws Exception
    {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", path);
        Context context = new Context();
        context.setCurrentUser(user);
        request.setAttribute("dspace.context", context);
        return request;
    }

    /** @return the page the servlet forwards to */
    public String service(HttpServlet servlet, MockHttpServletRequest request) throws Exception
    {
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response.getForwardedUrl();
    }

    /** @return the email_certify row */
    public TableRow certifyRow() throws Exception
    {
        Context context = new Context();
        TableRow row = DatabaseManager.querySingle(context, "SELECT * FROM email_certify WHERE email=?", email);
        // Only read here, so the context is aborted. The row's values are still read after this.
        context.abort();
        return row;
    }

    /** @return "item public first_author;" (item = index in items) of each eperson2item row of the e-person, by item */
    public String claims(int epersonId) throws Exception
    {
        Context context = new Context();
        List rows = DatabaseManager.query(context, "SELECT * FROM eperson2item WHERE eperson_id=?"
                + " ORDER BY item_id", epersonId).toList();
        context.abort();
        StringBuilder s = new StringBuilder();
        for (Object o : rows)
        {
            TableRow row = (TableRow) o;
            int item = 0;
            // A row whose item is not in items runs past the array and throws
            // ArrayIndexOutOfBoundsException.
            while (items[item] != row.getIntColumn("item_id"))
            {
                item++;
            }
            s.append(item).append(' ').append(row.getIntColumn("public"))
                    .append(' ').append(row.getIntColumn("first_author")).append(';');
        }
        return s.toString();
    }
}
