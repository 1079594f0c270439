package org.quamevex.app.itemimport;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.codehaus.loom.components.util.monitor.DirectoryChangeListener;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives DirectoryScanner1 by hand over a temporary folder and records each listener call as its
 * type, the first file's name and the size of the set.
 */
public class DirectoryScanner1Test
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tellsTheListenerWhatWasAddedChangedOrRemoved() throws Exception
    {
        final List<String> told = new ArrayList<String>();
        DirectoryScanner1 scanner = new DirectoryScanner1();
        scanner.setDirectory(folder.getRoot().getPath());
        scanner.setDirectoryChangeListener(new DirectoryChangeListener()
        {
            public void directoryChange(int type, Set files)
            {
                told.add(type + ":" + ((File) files.iterator().next()).getName() + ":" + files.size());
            }

            public void unableToListContents()
            {
                told.add("unable");
            }
        });
        File job = folder.newFile("job1");
        // The file exists before the first scan, so that scan reports it as added, type 0. The
        // second scan sees no change and calls nothing.
        scanner.scan();
        scanner.scan();
        // Moving the modification time back a minute counts as a change, type 2.
        job.setLastModified(job.lastModified() - 60000);
        scanner.scan();
        job.delete();
        scanner.scan();
        // With the folder itself gone, the scanner calls unableToListContents.
        folder.delete();
        scanner.scan();

        assertEquals("[0:job1:1, 2:job1:1, 1:job1:1, unable]", told.toString());
    }
}
