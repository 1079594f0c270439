/*
 * Stand-in for the interface of the same name in Loom's monitor utilities,
 * which no registry serves: the listener the job queue (TodoListener)
 * implements and org.quamevex.app.itemimport.DirectoryScanner1 calls.
 */
package org.codehaus.loom.components.util.monitor;

import java.util.Set;

/**
 * Told by a directory scanner what changed in the folder it watches.
 */
public interface DirectoryChangeListener
{
    /** Change type: files were added */
    int ADDITION = 0;

    /** Change type: files were removed */
    int REMOVAL = 1;

    /** Change type: files were modified */
    int MODIFICATION = 2;

    /**
     * Files of the folder changed.
     *
     * @param type
     *            ADDITION, REMOVAL or MODIFICATION
     * @param files
     *            the files (java.io.File) of that change
     */
    void directoryChange(int type, Set files);

    /**
     * The folder could not be listed.
     */
    void unableToListContents();
}
