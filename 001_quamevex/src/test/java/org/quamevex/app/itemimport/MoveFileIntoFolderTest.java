/*
 * Runs MoveFileIntoFolder over a temporary batch folder. It checks which files are moved into a
 * folder named after them, the contents lists written there and the log left behind. The arguments
 * are a comma-separated list of roots, the log path and a comma-separated list of paths to leave
 * alone.
 */
package org.quamevex.app.itemimport;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MoveFileIntoFolderTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void movesEachFileIntoAFolderOfItsNameAndListsIt() throws Exception
    {
        File root = folder.newFolder("batch");
        // a.pdf and a.txt share the name before the first dot, so both go to folder a, and
        // b.tar.gz goes to b.
        for (String name : new String[] { "a.pdf", "a.txt", "b.tar.gz", "metadata.txt", "list.csv", "e.pdf" })
        {
            new File(root, name).createNewFile();
        }
        new File(root, "sub").mkdir();
        new File(root, "sub/c.pdf").createNewFile();
        // d/d.pdf is already in a folder of its own name, while sub/c.pdf shows that files in
        // subfolders are handled too.
        new File(root, "d").mkdir();
        new File(root, "d/d.pdf").createNewFile();
        new File(root, "keep").mkdir();
        new File(root, "keep/f.pdf").createNewFile();
        File log = new File(folder.getRoot(), "move.log");
        // Earlier log text that the new entry must be written in front of.
        Files.write(log.toPath(), "earlier run\n".getBytes("UTF-8"));

        // a missing second root and two excepted paths
        MoveFileIntoFolder.main(new String[] { root + "," + root + "/missing", log.getPath(),
                root + "/e.pdf," + root + "/keep" });

        assertTrue(new File(root, "a/a.pdf").isFile());
        assertTrue(new File(root, "a/a.txt").isFile());
        assertEquals(new HashSet(Arrays.asList("a.pdf", "a.txt")),
                new HashSet(Arrays.asList(read(new File(root, "a/contents")).split("\n"))));
        assertEquals("b.tar.gz", read(new File(root, "b/contents")));
        assertTrue(new File(root, "b/b.tar.gz").isFile());
        assertEquals("c.pdf", read(new File(root, "sub/c/contents")));
        assertTrue(new File(root, "sub/c/c.pdf").isFile());
        // metadata, csv, excepted files and files already in a folder of their name stay
        assertEquals(new HashSet(Arrays.asList("a", "b", "d", "sub", "metadata.txt", "list.csv", "e.pdf", "keep")),
                new HashSet(Arrays.asList(root.list())));
        assertEquals(Arrays.asList("d.pdf"), Arrays.asList(new File(root, "d").list()));
        assertEquals(Arrays.asList("f.pdf"), Arrays.asList(new File(root, "keep").list()));

        String logText = read(log);
        // Four files moved, a.pdf, a.txt, b.tar.gz and c.pdf, and the missing second root is
        // reported on the same line.
        assertTrue(logText, logText.contains(" moved file-counts: 4 error: rootPath invalid!\n"));
        // The new entry goes first and the old text stays at the end.
        assertTrue(logText, logText.endsWith("\nearlier run\n"));
    }
}
