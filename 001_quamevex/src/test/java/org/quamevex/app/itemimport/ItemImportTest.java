/*
 * Exercises the sheet-to-archive import. csv2DC writes numbered item folders from a tab-separated
 * sheet and starts ItemImport through the dsrun script, and ItemImport then installs those
 * folders. setUp points dspace.dir at a temporary folder whose dsrun only records its arguments in
 * itemimport.args. The tests read that command back and pass it to ItemImport.importItems in this
 * process, with the test's context. Each test works in the database of one context that tearDown
 * rolls back, and an importer e-person supplies the e-mail both tools are given.
 */
package org.quamevex.app.itemimport;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.quamevex.content.Collection;
import org.quamevex.content.ContentFixture;
import org.quamevex.content.Item;
import org.quamevex.core.Context;
import org.quamevex.core.TempDspaceDir;
import org.quamevex.eperson.EPerson;
import org.quamevex.search.DSQuery;
import org.quamevex.search.QueryArgs;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;

/**
 * In name order: csv2DC keeps its arguments in static fields, and the first
 * case gives no job file
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemImportTest
{
    /**
     * Runs with authorization checks off; tearDown aborts it so no imported rows stay in the
     * database.
     */
    private Context context;

    private ContentFixture fixture;

    private File dir;

    /**
     * Read when the instance is created, so tearDown deletes exec.log only when this run made it.
     */
    private boolean hadExecLog = new File("exec.log").exists();

    @Before
    public void setUp() throws Exception
    {
        dir = TempDspaceDir.use();
        // the dsrun csv2DC starts only notes the ItemImport command
        TempDspaceDir.dsrun("echo \"$@\" > " + dir + "/itemimport.args");
        context = new Context();
        context.setIgnoreAuthorization(true);
        fixture = new ContentFixture(context);
        EPerson importer = EPerson.create(context);
        importer.setEmail("importer@example.org");
        importer.update();
    }

    @After
    public void tearDown() throws Exception
    {
        context.abort();
        TempDspaceDir.restore();
        if (!hadExecLog)
        {
            new File("exec.log").delete();
        }
    }

    private static String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** csv2DC on a sheet of rows, then ItemImport with the command csv2DC gave */
    private List<Item> importSheet(String... rows) throws Exception
    {
        // csv2DC writes the folders 000001, 000002 and so on here, one per sheet row.
        File root = new File(dir, "import");
        root.mkdirs();
        File sheet = new File(dir, "sheet/sheet.csv");
        sheet.getParentFile().mkdirs();
        Files.write(sheet.toPath(), String.join("\n", rows).getBytes("UTF-8"));
        // The file sits next to the sheet so that a row naming it in sys_filename finds it there.
        Files.write(new File(sheet.getParentFile(), "paper.pdf").toPath(), "%PDF".getBytes());
        // The last argument names the job file. The expected map file takes its month folder,
        // 202501, from the first six digits of that name, and swaps .itemimport.txt for .map.txt.
        csv2DC.main(new String[] { root.getPath(), sheet.getPath(), "" + fixture.coll.getID(),
                "importer@example.org", "en", "0", "1", "20250101000000.u1.itemimport.txt" });
        // trim drops the newline that echo adds, and splitting on runs of spaces gives back each
        // argument.
        String[] command = read(new File(dir, "itemimport.args")).trim().split(" +");
        assertEquals(Arrays.asList("org.quamevex.app.itemimport.ItemImport", "--add",
                "--eperson=importer@example.org", "--collection=" + fixture.coll.getID(),
                "--source=" + root, "--mapfile=" + dir + "/upload/log/202501/20250101000000.u1.map.txt",
                "--locale=en", "--checkDuplicate"), Arrays.asList(command));
        return ItemImport.importItems(context, command);
    }

    @Test
    public void importsTheRowsOfASheetAsItemsInstalledAndSearchable() throws Exception
    {
        Collection other = fixture.sub.createCollection();
        // The =en suffix in the header sets the language of the abstract. The second row's empty
        // cells and the third row's three cells show that missing values are accepted.
        List<Item> items = importSheet(
                "title\tcreator\tdate\tdescription:abstract=en\tsys_filename\tmap_collection_id\tsys_handle\tsys_fpolicy",
                "Imported one\tLin, Mei\t2021\tAbout tides\tpaper.pdf\t" + other.getID() + "\t123456789/imp-1\t0",
                "Imported two\tWu, Tao\t2022\t\t\t\t\t0", "Imported three\tLin, Mei\t2023");

        assertEquals(3, items.size());
        Item first = items.get(0);
        assertEquals("123456789/imp-1", first.getHandle());
        assertTrue(first.getDC("identifier", "uri", Item.ANY)[0].value.endsWith("/handle/123456789/imp-1"));
        assertEquals("Imported one", first.getDC("title", null, Item.ANY)[0].value);
        assertEquals("en", first.getDC("description", "abstract", Item.ANY)[0].language);
        assertEquals("application/pdf", first.getDC("format", null, Item.ANY)[0].value);
        assertEquals("paper.pdf", first.getBundles("ORIGINAL")[0].getBitstreams()[0].getName());
        // The map_collection_id cell adds the other collection besides the owning one, hence two.
        assertEquals(2, first.getCollections().length);
        assertEquals(fixture.coll.getID(), items.get(1).getOwningCollection().getID());
        assertEquals("", read(new File(dir, "import/000002/contents"))); // a policy, but no file
        // One map-file line per installed item.
        assertEquals(3, read(new File(dir, "upload/log/202501/20250101000000.u1.map.txt")).split("\n").length);

        QueryArgs query = new QueryArgs();
        // Install also indexes the items, so a search for a word of the third title returns only
        // that item's handle.
        query.setQuery("three");
        assertEquals(Arrays.asList(items.get(2).getHandle()),
                DSQuery.doQuery(context, query, false).getHitHandles());
    }

    /**
     * The timeout makes the test fail rather than hang if the child's large error output is not
     * drained.
     */
    @Test(timeout = 60000)
    public void aSheetInTheWorkingFolderWithoutAJobFileIsImported() throws Exception
    {
        // an import that writes much to its error stream
        TempDspaceDir.dsrun("yes warning: much on the error stream | head -n 3000 >&2; echo \"$@\" > "
                + dir + "/itemimport.args");
        File root = new File(dir, "import");
        root.mkdirs();
        File sheet = new File("csv2DC-test-sheet.csv"); // named without its folder
        Files.write(sheet.toPath(), "title\nBare sheet".getBytes("UTF-8"));
        try
        {
            // Only seven arguments are given, so there is no job file name and csv2DC picks the
            // map file name itself; the check below needs only its folder and suffix.
            csv2DC.main(new String[] { root.getPath(), sheet.getName(), "" + fixture.coll.getID(),
                    "importer@example.org", "en", "0", "1" });
        }
        finally
        {
            // The sheet is in the working directory, so it is removed even if csv2DC fails.
            sheet.delete();
        }
        assertTrue(new File(root, "000001/dublin_core.xml").isFile());
        String mapfile = read(new File(dir, "itemimport.args")).split("--mapfile=")[1].split(" ")[0];
        assertTrue(mapfile, mapfile.startsWith(dir + "/upload/log/") && mapfile.endsWith(".map.txt"));
    }

    @Test
    public void skipsRowsWithoutDataRepeatedUrlsAndDuplicates() throws Exception
    {
        // An archived item titled Old paper exists, so the sheet's first row repeats a title under
        // --checkDuplicate.
        fixture.install(context, "Old paper", false);
        // The rows are: the repeated title, a new paper with a URL, a third paper reusing that
        // URL, and a row holding only a sys_replace handle.
        List<Item> items = importSheet("title\tcreator\tdate\turl\tsys_replace",
                "Old paper\tChen, Wei\t2020\t\t", "New paper\tChen, Wei\t2020\thttp://a\t",
                "Newer paper\tChen, Wei\t2021\thttp://a\t", "\t\t\t\t123456789/1");

        assertEquals(1, items.size());
        assertEquals("New paper", items.get(0).getDC("title", null, Item.ANY)[0].value);
        // The repeated URL and the row without data get no dublin_core.xml in their numbered
        // folders.
        assertFalse(new File(dir, "import/000003/dublin_core.xml").exists());
        assertFalse(new File(dir, "import/000004/dublin_core.xml").exists());
    }

    @Test
    public void givesTheFilesTheirPolicyAndTheItemTheHandleOfTheItemItReplaces() throws Exception
    {
        Item old = fixture.install(context, "Old paper", false);
        // The publisher row carries accesslimit_id 7. Its generated id is read back with
        // LAST_INSERT_ID() for the contents line.
        DatabaseManager.updateQuery(context, "INSERT INTO publisher (accesslimit_id) VALUES (7)");
        String publisher = DatabaseManager.querySingle(context, "SELECT LAST_INSERT_ID() AS id").getColumn("id").toString();
        // The item folder is built by hand instead of through csv2DC. It holds a contents line
        // giving the file a policy, start date and publisher, and a replace file naming the old
        // handle.
        File folder = new File(dir, "import/000001");
        folder.mkdirs();
        Files.write(new File(folder, "dublin_core.xml").toPath(),
                "<dublin_core><dcvalue element=\"title\" qualifier=\"none\">New paper</dcvalue></dublin_core>".getBytes());
        Files.write(new File(folder, "paper.pdf").toPath(), "%PDF".getBytes());
        Files.write(new File(folder, "contents").toPath(), ("paper.pdf\tpolicy:0\tpolicy_start_date:2030-01-02"
                + "\tpolicy_publisher_id:" + publisher).getBytes());
        Files.write(new File(folder, "replace").toPath(), (old.getHandle() + "\n").getBytes());

        // No --mapfile or --checkDuplicate is passed here.
        Item item = ItemImport.importItems(context, new String[] { "--add", "--eperson=importer@example.org",
                "--collection=" + fixture.coll.getID(), "--source=" + folder.getParent() }).get(0);

        // The new item takes over the old handle, while the old item is withdrawn and leaves its
        // collections.
        assertEquals(old.getHandle(), item.getHandle());
        assertEquals(item.getID(), Item.findByHandle(context, old.getHandle()).getID());
        assertTrue(Item.find(context, old.getID()).isWithdrawn());
        assertEquals(0, old.getCollections().length);
        TableRow policy = DatabaseManager.querySingle(context, "SELECT * FROM resourcepolicy WHERE resource_type_id=0"
                + " AND resource_id=?", item.getBundles("ORIGINAL")[0].getBitstreams()[0].getID());
        // The policy row holds action and group ids, both 0 here, the start date from the contents
        // line, and accesslimit_id 7 copied from the publisher row.
        assertEquals("0 0 2030-01-02 7", policy.getIntColumn("action_id") + " " + policy.getIntColumn("epersongroup_id")
                + " " + policy.getDateColumn("start_date") + " " + policy.getIntColumn("accesslimit_id"));
    }
}
