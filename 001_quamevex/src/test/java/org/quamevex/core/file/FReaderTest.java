/*
 * Checks that FReader reads a file line by line in the character set it is given. It adds the
 * chosen separator after each line and records an error message when the file is missing. The last
 * test checks that writing a URL's content into a file leaves the file untouched when the URL
 * cannot be read.
 */
package org.quamevex.core.file;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FReaderTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsLinesWithSeparatorAndReportsMissingFile() throws Exception
    {
        File file = folder.newFile("block.txt");
        Files.write(file.toPath(), "\u9673\u5049\r\nblocked".getBytes("UTF-8"));
        FReader reader = new FReader();
        // IPBlockFilter shows the file as HTML lines
        assertEquals("\u9673\u5049<br>blocked<br>", reader.readFileContent(file.getPath(), "<br>").toString());
        // A successful read leaves the error message empty.
        assertEquals("", reader.getErrorMsg());

        String missing = new File(folder.getRoot(), "none.txt").getPath();
        // A missing file gives empty text, and the reason is kept for getErrorMsg.
        assertEquals("", reader.readFileContent(missing).toString());
        assertEquals("file " + missing + " doesn't exist!", reader.getErrorMsg());

        // Read as ISO-8859-1, each UTF-8 byte becomes its own character. Without a separator
        // argument, "\n" follows each line.
        reader.setCharacterSet("ISO-8859-1");
        assertEquals(new String("\u9673\u5049".getBytes("UTF-8"), "ISO-8859-1") + "\nblocked\n",
                reader.readFileContent(file.getPath()).toString());
        // The error from the missing-file read is cleared by this successful read.
        assertEquals("", reader.getErrorMsg());
    }

    @Test
    public void aFailedFetchLeavesTheFileAsItWas() throws Exception
    {
        File file = folder.newFile("page.htm");
        Files.write(file.toPath(), "kept".getBytes("UTF-8"));
        // The source file URL does not exist, so no content is fetched.
        FReader.writeUrlContentIntoFile(new File(folder.getRoot(), "gone.htm").toURI().toString(), "utf-8", file.getPath());
        assertEquals("kept", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }
}
