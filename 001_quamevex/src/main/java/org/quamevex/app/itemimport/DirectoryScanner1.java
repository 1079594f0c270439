package org.quamevex.app.itemimport;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.codehaus.loom.components.util.monitor.DirectoryChangeListener;

/**
 * Watches a folder: every few seconds it lists the folder and tells its
 * listener which files were added, removed or changed (a changed file has
 * another modification time or size) since the last look. The first look
 * reports the files already there as added.
 */
public class DirectoryScanner1 implements Runnable
{
    /** log4j category */
    private static Logger log = Logger.getLogger(DirectoryScanner1.class);

    /** The folder watched */
    private File directory;

    /** Who is told of the changes */
    private DirectoryChangeListener listener;

    /** Milliseconds between two looks */
    private long frequency = 1000;

    /** Modification time and size of each file at the last look */
    private Map<File, String> lastSeen = new HashMap<File, String>();

    /**
     * @param directory
     *            the path of the folder to watch
     */
    public void setDirectory(String directory)
    {
        this.directory = new File(directory);
    }

    /**
     * @param listener
     *            who is told of the changes
     */
    public void setDirectoryChangeListener(DirectoryChangeListener listener)
    {
        this.listener = listener;
    }

    /**
     * @param frequency
     *            milliseconds between two looks
     */
    public void setFrequency(long frequency)
    {
        this.frequency = frequency;
    }

    /**
     * Start watching, in a daemon thread of its own.
     */
    public void start()
    {
        // A daemon thread does not keep the JVM running once the other threads end.
        Thread t = new Thread(this, "DirectoryScanner1 " + directory);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Look at the folder until the thread is interrupted.
     */
    public void run()
    {
        // The flag is checked for interrupts that arrive outside the sleep.
        while (!Thread.currentThread().isInterrupted())
        {
            try
            {
                scan();
                Thread.sleep(frequency);
            }
            catch (InterruptedException e)
            {
                // Sleep clears the interrupt flag as it throws, so the loop must end here rather
                // than test the flag again.
                return;
            }
            catch (RuntimeException e)
            {
                // A failed look is logged and the loop goes on, but the sleep is skipped, so the
                // next look follows at once.
                log.error("scan of " + directory + " failed", e);
            }
        }
    }

    /**
     * Look at the folder once and tell the listener what changed.
     */
    void scan()
    {
        File[] files = directory.listFiles();
        // listFiles gives null when the folder is missing or can't be read. lastSeen is kept, so
        // the next successful look compares against the last good one.
        if (files == null)
        {
            listener.unableToListContents();
            return;
        }
        Map<File, String> seen = new HashMap<File, String>();
        Set<File> added = new HashSet<File>();
        Set<File> changed = new HashSet<File>();
        for (File f : files)
        {
            // For example, "5000/2048": a file rewritten at the same size still shows as changed
            // because its time differs.
            String state = f.lastModified() + "/" + f.length();
            seen.put(f, state);
            if (!lastSeen.containsKey(f))
            {
                added.add(f);
            }
            else if (!lastSeen.get(f).equals(state))
            {
                changed.add(f);
            }
        }
        Set<File> removed = new HashSet<File>(lastSeen.keySet());
        removed.removeAll(seen.keySet());
        // lastSeen is replaced before the listener is called, so changes lost to a throwing
        // listener are not reported again.
        lastSeen = seen;
        tell(DirectoryChangeListener.ADDITION, added);
        tell(DirectoryChangeListener.REMOVAL, removed);
        tell(DirectoryChangeListener.MODIFICATION, changed);
    }

    private void tell(int type, Set<File> files)
    {
        // Kinds with no files are not reported at all.
        if (!files.isEmpty())
        {
            listener.directoryChange(type, files);
        }
    }
}
