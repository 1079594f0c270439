package org.quamevex.app.itemimport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.quamevex.authorize.AuthorizeScan;
import org.quamevex.content.Bitstream;
import org.quamevex.content.Bundle;
import org.quamevex.content.Collection;
import org.quamevex.content.Item;
import org.quamevex.content.WorkspaceItem;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;
import org.quamevex.handle.HandleManager;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.workflow.WorkflowManager;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Imports items from a folder laid out by csv2DC: one sub-folder per item
 * with <code>dublin_core.xml</code> (<code>&lt;dcvalue element=..
 * qualifier="none"|q [language=..]&gt;value&lt;/dcvalue&gt;</code>),
 * <code>contents</code> (one line per file, the file name first, before any
 * comma or tab, then tab-separated the parts of its READ policy),
 * <code>map_collections</code> (ids of further collections, separated by
 * ";") and optionally <code>handle</code> (the handle to give the item) and
 * <code>replace</code> (the handle of an item that leaves its collections,
 * withdrawn, and whose handle the new item takes). Each item is installed
 * through the workflow, which indexes it for search and browse. Run as
 * <code>dsrun org.quamevex.app.itemimport.ItemImport --add
 * --eperson=&lt;email&gt; --collection=&lt;id or handle&gt;
 * --source=&lt;folder&gt; [--mapfile=&lt;file&gt;] [--locale=..] [-w]
 * [--checkDuplicate]</code>; the map file gets a line
 * "&lt;folder&gt; &lt;handle&gt;" per item imported. With --checkDuplicate a
 * folder whose title, creator and date match an item of the archive is
 * skipped. -w and --locale are accepted and change nothing: the workflow
 * installs at once.
 */
public class ItemImport
{
    /** log4j category */
    private static Logger log = Logger.getLogger(ItemImport.class);

    /**
     * Import the items and commit them.
     */
    public static void main(String[] argv) throws Exception
    {
        // The abort in finally also runs when importItems or complete throws.
        Context c = new Context();
        try
        {
            importItems(c, argv);
            c.complete();
        }
        finally
        {
            c.abort();
        }
    }

    /**
     * Import the items as main does, in a context the caller commits.
     *
     * @return the items imported
     */
    static List<Item> importItems(Context c, String[] argv) throws Exception
    {
        boolean add = false;
        boolean checkDuplicate = false;
        String eperson = null;
        String collection = null;
        String source = null;
        String mapfile = null;
        for (String arg : argv)
        {
            // The value is the text after the first '=', or the whole argument when there is none:
            // "--eperson=a=b" gives "a=b". Unrecognised arguments such as -w and --locale are
            // ignored.
            String value = arg.substring(arg.indexOf('=') + 1);
            if (arg.equals("--add"))
            {
                add = true;
            }
            else if (arg.equals("--checkDuplicate"))
            {
                checkDuplicate = true;
            }
            else if (arg.startsWith("--eperson="))
            {
                eperson = value;
            }
            else if (arg.startsWith("--collection="))
            {
                collection = value;
            }
            else if (arg.startsWith("--source="))
            {
                source = value;
            }
            else if (arg.startsWith("--mapfile="))
            {
                mapfile = value;
            }
        }
        if (!add || eperson == null || collection == null || source == null)
        {
            throw new IllegalArgumentException("usage: ItemImport --add --eperson=<email>"
                    + " --collection=<id or handle> --source=<folder> [--mapfile=<file>]"
                    + " [--locale=..] [-w] [--checkDuplicate]");
        }
        EPerson submitter = EPerson.findByEmail(c, eperson);
        if (submitter == null)
        {
            throw new IllegalArgumentException("no e-person " + eperson);
        }
        // A '/' after the first character marks a handle; anything else must be a numeric id, or
        // parseInt throws NumberFormatException.
        Collection coll = (collection.indexOf('/') > 0)
                ? (Collection) HandleManager.resolveToObject(c, collection)
                : Collection.find(c, Integer.parseInt(collection.trim()));
        if (coll == null)
        {
            throw new IllegalArgumentException("no collection " + collection);
        }
        c.setCurrentUser(submitter);
        // From here on the context acts as the submitter, with authorization checks off for every
        // item.
        c.setIgnoreAuthorization(true);

        // source must be an existing folder, since listFiles gives null otherwise. Sorting imports
        // the folders, and writes the map lines, in path order.
        File[] folders = new File(source).listFiles();
        Arrays.sort(folders);
        List<Item> items = new ArrayList<Item>();
        // The map file is appended to, never truncated. A mapfile path that is a folder means no
        // map is written.
        PrintWriter map = (mapfile == null || new File(mapfile).isDirectory()) ? null
                : new PrintWriter(new OutputStreamWriter(new FileOutputStream(mapfile, true), "UTF-8"));
        try
        {
            for (File folder : folders)
            {
                // Plain files in the source folder are ignored.
                Item item = folder.isDirectory() ? addItem(c, coll, folder, checkDuplicate) : null;
                if (item != null)
                {
                    items.add(item);
                    System.out.println("imported " + folder.getName() + " as " + item.getHandle());
                    if (map != null)
                    {
                        map.println(folder.getName() + " " + item.getHandle());
                    }
                }
            }
        }
        finally
        {
            if (map != null)
            {
                map.close();
            }
        }
        log.info("imported " + items.size() + " items from " + source);
        return items;
    }

    /**
     * Import one folder.
     *
     * @return the installed item, or null when the folder has no
     *         dublin_core.xml or duplicates an item
     */
    private static Item addItem(Context c, Collection coll, File folder,
            boolean checkDuplicate) throws Exception
    {
        File dc = new File(folder, "dublin_core.xml");
        if (!dc.isFile())
        {
            System.out.println("skipped " + folder.getName() + ": no dublin_core.xml");
            return null;
        }
        NodeList values = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dc)
                .getElementsByTagName("dcvalue");
        // Titles of any qualifier count, but creator and date count only with qualifier "none"
        // written out; several values are joined with ";".
        if (checkDuplicate && !Item.findDuplicate(c, (Item) null, join(values, "title", null),
                join(values, "creator", "none"), join(values, "date", "none")).isEmpty())
        {
            System.out.println("skipped " + folder.getName() + ": duplicate of an item");
            return null;
        }

        WorkspaceItem wi = WorkspaceItem.create(c, coll, false);
        Item item = wi.getItem();
        for (int i = 0; i < values.getLength(); i++)
        {
            Element v = (Element) values.item(i);
            String qualifier = v.getAttribute("qualifier");
            // An empty or "none" qualifier means none. Without a language attribute, the
            // configured default.language is used.
            item.addMetadata("dc", v.getAttribute("element"),
                    (qualifier.length() == 0 || qualifier.equals("none")) ? null : qualifier,
                    v.hasAttribute("language") ? v.getAttribute("language")
                            : ConfigurationManager.getProperty("default.language"),
                    v.getTextContent());
        }

        Bundle original = null;
        for (String line : read(new File(folder, "contents")))
        {
            String[] parts = line.split("\t");
            // The file name is the first tab part up to any comma. "a.pdf,x\tpolicy:5" gives the
            // name "a.pdf" and the policy part "policy:5".
            String name = parts[0].split(",")[0].trim();
            File file = new File(folder, name);
            // Lines naming no existing file are skipped without notice.
            if (name.length() > 0 && file.isFile())
            {
                // The ORIGINAL bundle is created at the first file only, so an item without files
                // has none.
                original = (original != null) ? original : item.createBundle("ORIGINAL");
                InputStream in = new FileInputStream(file);
                try
                {
                    Bitstream b = original.createBitstream(in);
                    b.setName(name);
                    b.update();
                    addPolicy(c, b, parts);
                }
                finally
                {
                    // The file is closed even when storing the bitstream or its policy fails.
                    in.close();
                }
            }
        }

        // a handle of the item's own, which the install keeps
        for (String handle : read(new File(folder, "handle")))
        {
            // Each non-blank line inserts its own handle row.
            if (handle.trim().length() > 0)
            {
                DatabaseManager.updateQuery(c, "INSERT INTO handle (handle, resource_type_id, resource_id)"
                        + " VALUES (?,?,?)", handle.trim(), Constants.ITEM, item.getID());
            }
        }
        // the item to replace leaves its collections, withdrawn; its handle passes to this one
        for (String handle : read(new File(folder, "replace")))
        {
            // Blank lines and handles that find no item are skipped.
            Item old = (handle.trim().length() > 0) ? Item.findByHandle(c, handle.trim()) : null;
            if (old != null)
            {
                old.leaveCollections();
                old.withdraw();
                DatabaseManager.updateQuery(c, "UPDATE handle SET resource_id=? WHERE handle=?",
                        item.getID(), handle.trim());
            }
        }
        // Collections are mapped to the item the workflow returns, after it is installed.
        item = WorkflowManager.startWithoutNotify(c, wi);

        boolean mapped = false;
        for (String line : read(new File(folder, "map_collections")))
        {
            for (String id : line.split(";"))
            {
                if (id.trim().length() > 0)
                {
                    // The ids are split on ";": "3;7;" maps to 3 and 7. A non-numeric id throws
                    // NumberFormatException.
                    Collection.find(c, Integer.parseInt(id.trim())).addItem(item);
                    mapped = true;
                }
            }
        }
        if (mapped)
        {
            // The item is updated only when a collection was added.
            item.update();
        }
        return item;
    }

    /**
     * Give a file the READ policy that the parts of its contents line after
     * the file name give (policy:&lt;group id&gt;, policy_start_date:,
     * policy_end_date:, policy_publisher_id:, policy_accesslimit_id:), as the
     * file authorization admin writes it; none without policy:.
     */
    private static void addPolicy(Context c, Bitstream b, String[] parts) throws Exception
    {
        Map<String, String> policy = new HashMap<String, String>();
        for (int i = 1; i < parts.length; i++)
        {
            int colon = parts[i].indexOf(':');
            // A part without a colon, or starting with one, is ignored. The key ends at the first
            // colon, so "policy:12" gives policy = 12. A repeated key keeps its last value.
            if (colon > 0)
            {
                policy.put(parts[i].substring(0, colon), parts[i].substring(colon + 1));
            }
        }
        if (policy.containsKey("policy"))
        {
            // Keys that are absent go in as null.
            DatabaseManager.updateQuery(c, "INSERT INTO resourcepolicy (action_id, resource_id,"
                    + " resource_type_id, epersongroup_id, start_date, end_date, publisher_id,"
                    + " accesslimit_id) VALUES (?,?,?,?,?,?,?,?)", Constants.READ, b.getID(),
                    Constants.BITSTREAM, policy.get("policy"), policy.get("policy_start_date"),
                    policy.get("policy_end_date"), policy.get("policy_publisher_id"),
                    policy.get("policy_accesslimit_id"));
            if (policy.containsKey("policy_publisher_id"))
            {
                // This runs only after the policy row is written; a non-numeric publisher id
                // throws NumberFormatException.
                AuthorizeScan.setPublisherLimit(c, Integer.parseInt(policy.get("policy_publisher_id")));
            }
        }
    }

    /** The values of one element and qualifier (any when null), joined by ";" */
    private static String join(NodeList values, String element, String qualifier)
    {
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < values.getLength(); i++)
        {
            Element v = (Element) values.item(i);
            if (v.getAttribute("element").equals(element)
                    && (qualifier == null || qualifier.equals(v.getAttribute("qualifier"))))
            {
                // ";" goes only between values: "A", "B" gives "A;B", and no match gives "".
                joined.append((joined.length() > 0) ? ";" : "").append(v.getTextContent());
            }
        }
        return joined.toString();
    }

    /** The lines of a file, none when it is missing */
    private static List<String> read(File f) throws java.io.IOException
    {
        // A missing file, or a folder of that name, gives no lines.
        return f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)
                : new ArrayList<String>();
    }
}
