package org.quamevex.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * A temporary dspace.dir (and upload.dir) for tests that write files: the
 * same folder for the whole test run, since Job computes its paths once.
 */
public class TempDspaceDir
{
    /** The folder; made by use(), deleted by restore() */
    public static final File DIR = new File(System.getProperty("java.io.tmpdir"),
            "quamevex-test-" + System.nanoTime());

    private static String dspaceDir;

    private static String uploadDir;

    /**
     * Point dspace.dir and upload.dir into DIR, with the e-mail templates.
     */
    public static File use() throws IOException
    {
        // The old values are saved for restore(); use() must run first.
        dspaceDir = ConfigurationManager.getProperty("dspace.dir");
        uploadDir = ConfigurationManager.getProperty("upload.dir");
        // Templates are copied from the old dspace.dir before it is changed.
        FileUtils.copyDirectory(new File(dspaceDir, "config/emails"), new File(DIR, "config/emails"));
        ConfigurationManager.setProperty("dspace.dir", DIR.getPath());
        ConfigurationManager.setProperty("upload.dir", DIR.getPath() + "/upload");
        return DIR;
    }

    /**
     * Write DIR/bin/dsrun, a shell script with the given body.
     */
    public static void dsrun(String body) throws IOException
    {
        File script = new File(DIR, "bin/dsrun");
        // mkdirs also creates DIR if use() has not.
        script.getParentFile().mkdirs();
        // The script must be executable, so it is set after writing.
        Files.write(script.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes("UTF-8"));
        script.setExecutable(true);
    }

    /**
     * Restore dspace.dir and upload.dir and delete DIR.
     */
    public static void restore() throws IOException
    {
        ConfigurationManager.setProperty("dspace.dir", dspaceDir);
        ConfigurationManager.setProperty("upload.dir", uploadDir);
        // DIR carries nanoTime in its name, so separate runs never share it.
        FileUtils.deleteDirectory(DIR);
    }
}
