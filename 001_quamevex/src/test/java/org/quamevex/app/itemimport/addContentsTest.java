/*
 * Checks that addContents puts an empty contents file into the root and into every folder below it
 * that lacks one, leaving an existing list as it was.
 */
package org.quamevex.app.itemimport;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class addContentsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void addsAnEmptyContentsFileToEveryFolderWithoutOne() throws Exception
    {
        File root = folder.newFolder("batch");
        new File(root, "x").mkdir();
        new File(root, "y/z").mkdirs();
        new File(root, "y/y.pdf").createNewFile();
        Files.write(new File(root, "y/contents").toPath(), "y.pdf".getBytes("UTF-8"));

        addContents.main(new String[] { root.getPath() });

        for (String path : new String[] { "contents", "x/contents", "y/z/contents" })
        {
            assertTrue(path, new File(root, path).isFile());
            // The root and the nested y/z get one as well, each zero bytes long.
            assertEquals(path, 0, new File(root, path).length());
        }
        assertEquals("y.pdf", new String(Files.readAllBytes(new File(root, "y/contents").toPath()), "UTF-8"));
        // y holds just y.pdf, its own contents and z, so nothing was added there.
        assertEquals(3, new File(root, "y").list().length);
    }
}
