package org.quamevex.app.webui.servlet;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServlet;

import org.quamevex.content.ContentFixture;
import org.quamevex.content.Item;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.workflow.WorkflowManager;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A context for the my-items and name authority tests that the servlets can
 * neither commit nor end (close() rolls all back), holding the author Zed
 * Quill with the name variant "Quillon, Z." (a group of its own), an
 * administrator, and items by "Quill, Zed", "quillon z" and "Other, Person",
 * indexed under a dspace.dir of their own.
 */
public class MyItemFixture extends Context
{
    public ContentFixture f;
    public EPerson author, admin;
    public Item own, variant, other;
    public int variantId;
    /**
     * Stays true until close(), so that an abort() from a servlet keeps the data.
     */
    private boolean open = true;
    /**
     * Read before the constructor moves dspace.dir, so close() can restore it.
     */
    private String oldDir = ConfigurationManager.getProperty("dspace.dir");

    public MyItemFixture(File dir) throws Exception
    {
        new File(dir, "config").mkdir();
        // The servlets read config/input-forms.xml under the new dspace.dir, so it is copied
        // there.
        Files.copy(new File(oldDir, "config/input-forms.xml").toPath(), new File(dir, "config/input-forms.xml").toPath());
        ConfigurationManager.setProperty("dspace.dir", dir.getPath());
        try
        {
            author = person("myitem-author", "Zed", "Quill");
            admin = person("myitem-admin", "Ada", "Admin");
            // Membership of group 1 is what makes this person the administrator.
            DatabaseManager.updateQuery(this, "INSERT INTO epersongroup2eperson (eperson_group_id, eperson_id) VALUES (1,?)", admin.getID());
            // nameId 0 puts the variant in a group of its own, whose id is its own id.
            variantId = addName("Quillon, Z.", "en_US", author.getID(), 0);
            // ContentFixture is built with authorization off, then checks are turned back on.
            setIgnoreAuthorization(true);
            f = new ContentFixture(this);
            setIgnoreAuthorization(false);
            own = install("Own paper", "Quill, Zed");
            variant = install("Variant paper", "quillon z");
            other = install("Other paper", "Other, Person");
        }
        catch (Exception e)
        {
            close();
            throw e;
        }
    }

    /**
     * Commits by the servlets do nothing, so close() can roll everything back.
     */
    public void commit()
    {
    }

    public void complete()
    {
    }

    /**
     * This takes effect only after close(). Until then, servlet aborts leave the data in place.
     */
    public void abort()
    {
        if (!open)
        {
            super.abort();
        }
    }

    public void close()
    {
        open = false;
        abort();
        ConfigurationManager.setProperty("dspace.dir", oldDir);
    }

    public EPerson person(String email, String first, String last) throws SQLException
    {
        EPerson e = EPerson.create(this);
        e.setEmail(email + "@example.org");
        e.setFirstName(first);
        e.setLastName(last);
        e.update();
        return e;
    }

    /** A name_authority row, in a group of its own when nameId is 0; returns its id */
    public int addName(String name, String lang, int epersonId, int nameId) throws SQLException
    {
        DatabaseManager.updateQuery(this, "INSERT INTO name_authority (name, lang, eperson_id, name_id, top) VALUES (?,?,?,?,'')",
                name, lang, epersonId, nameId);
        // MySQL's LAST_INSERT_ID gives the id this connection inserted last.
        int id = DatabaseManager.querySingle(this, "SELECT LAST_INSERT_ID() AS id").getIntColumn("id");
        // A row given nameId 0 becomes the head of its own group. A row given a group keeps it,
        // through the name_id=0 condition.
        DatabaseManager.updateQuery(this, "UPDATE name_authority SET name_id=id WHERE id=? AND name_id=0", id);
        return id;
    }

    public Item install(String title, String creator) throws Exception
    {
        setIgnoreAuthorization(true);
        // Items are put through the workflow with authorization off.
        Item item = WorkflowManager.startWithoutNotify(this, f.submit(this, title, creator, "2021"));
        setIgnoreAuthorization(false);
        return item;
    }

    /** A request of the user with the parameters (name, value, ...); the page shown is attribute "page" */
    public MockHttpServletRequest run(HttpServlet servlet, EPerson user, String method, String... params) throws Exception
    {
        setCurrentUser(user);
        MockHttpServletRequest request = new MockHttpServletRequest(method, "/");
        request.setAttribute("dspace.context", this);
        for (int i = 0; i < params.length; i += 2)
        {
            request.addParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse()
        {
            // the container ends the response with the page forwarded to
            public void setForwardedUrl(String url)
            {
                super.setForwardedUrl(url);
                setCommitted(true);
            }
        };
        servlet.service(request, response);
        // The page is null when the servlet redirects instead of forwarding.
        request.setAttribute("page", response.getForwardedUrl());
        return request;
    }

    /** The sorted ids of the items of a List or an array, nulls left out */
    public static List<Integer> idsIn(Object items)
    {
        List<Integer> ids = new ArrayList<Integer>();
        // This accepts an array or a List. A null argument throws NullPointerException.
        for (Object o : (items instanceof Object[]) ? Arrays.asList((Object[]) items) : (List) items)
        {
            if (o != null)
            {
                ids.add(((Item) o).getID());
            }
        }
        Collections.sort(ids);
        return ids;
    }

    public static List<Integer> ids(Item... items)
    {
        return idsIn(items);
    }
}
