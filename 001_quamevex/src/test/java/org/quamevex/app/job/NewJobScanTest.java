package org.quamevex.app.job;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.core.Context;
import org.quamevex.core.SmtpSink;
import org.quamevex.core.TempDspaceDir;
import org.quamevex.eperson.EPerson;

public class NewJobScanTest
{
    private Context context;

    /** The log folder of this month */
    private String logMonth;

    @Before
    public void setUp() throws Exception
    {
        // before Job is loaded: its paths follow dspace.dir
        TempDspaceDir.use();
        // Logs go to a yyyyMM folder for the month the job runs, so the expected folder is taken
        // from today.
        logMonth = Job.logPath + "/" + new SimpleDateFormat("yyyyMM").format(new Date());
        TempDspaceDir.dsrun("echo \"ran $*\"");
        context = new Context();
    }

    @After
    public void tearDown() throws Exception
    {
        context.abort();
        TempDspaceDir.restore();
    }

    private static File write(String folder, String name, String content) throws Exception
    {
        File f = new File(folder, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    private static String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * The timeout makes the test fail rather than hang if the scan blocks on the command's error
     * output.
     */
    @Test(timeout = 60000)
    public void runsEachCommandOfAQueuedJobLogsItAndMailsTheUser() throws Exception
    {
        EPerson user = EPerson.create(context);
        user.setEmail("job-scan@example.org");
        SmtpSink sink = new SmtpSink();
        // a command that writes much to its error stream
        TempDspaceDir.dsrun("yes warning: much on the error stream | head -n 3000 >&2; echo \"ran $*\"");
        String dsrun = TempDspaceDir.DIR + "/bin/dsrun ";
        // Two dsrun commands joined by a semicolon form one job; each is run and its output is
        // logged in turn.
        Job.generateTask(dsrun + "org.quamevex.browse.InitializeBrowse -n;" + dsrun
                + "org.quamevex.search.DSIndexer", "index_browse", user, "en");
        // a second task of the same user and type in the same second
        Job.generateTask(dsrun + "org.quamevex.search.DSIndexer", "index_browse", user, "en");
        // The second task, made in the same second, still gets its own file.
        assertEquals(2, new File(Job.todoPath).list().length);

        new NewJobScan().scan();

        // One scan runs one job, and the other stays queued.
        assertEquals(1, new File(Job.todoPath).list().length);
        assertEquals(0, new File(Job.doingPath).list().length);
        File[] logs = new File(logMonth).listFiles();
        assertEquals(1, logs.length);
        // A log name holds the start and end times as 14 digits each, then the user id and the job
        // type.
        assertTrue(logs[0].getName().matches("\\d{14}-\\d{14}\\.u" + user.getID() + "\\.index_browse"));
        String log = read(logs[0]);
        assertTrue(log, log.startsWith("command=" + dsrun + "org.quamevex.browse.InitializeBrowse -n;"));
        assertTrue(log, log.contains("\nran org.quamevex.browse.InitializeBrowse -n\n"));
        assertTrue(log, log.endsWith("\nran org.quamevex.search.DSIndexer"));
        String mail = sink.received();
        assertTrue(mail, mail.contains("To: job-scan@example.org"));
        // The underscore in the job type becomes a space in the mail text.
        assertTrue(mail, mail.contains("Your index browse job has finished"));
    }

    @Test
    public void movesJobsToLogOrHangAndRunsOnlyDsrunCommands() throws Exception
    {
        // in doing: one stuck for over 8 hours, an import whose map file is written, one still running
        File stuck = write(Job.doingPath, "20200101000000.u1.index_browse", "command=");
        // Nine hours old, past the eight-hour limit for a job in doing.
        stuck.setLastModified(System.currentTimeMillis() - 9 * 3600 * 1000L);
        write(Job.doingPath, "20200101000001.u1.itemimport.txt", "command=");
        // A map file with the same stem in upload/log/202001 marks the import as done, so its job
        // file moves to the 202001 log folder.
        write(TempDspaceDir.DIR + "/upload/log/202001", "20200101000001.u1.map.txt", "000001 123456789/9");
        // This import has no map file, so it counts as running and stays in doing.
        File running = write(Job.doingPath, "20200101000002.u1.itemimport.txt", "command=");
        File queued = write(Job.todoPath, "20200101000003.u1.parser", "command=");

        new NewJobScan().scan();

        assertTrue(new File(Job.rootPath + "/hang/" + stuck.getName()).isFile());
        assertTrue(new File(Job.logPath + "/202001/20200101000001.u1.itemimport.txt").isFile());
        assertTrue(running.isFile());
        assertTrue("no room while a job runs (job.concurrent = 1)", queued.isFile());

        // a command not starting with <dspace.dir>/bin/dsrun is not run; a job whose log can't be written hangs
        running.delete();
        queued.delete();
        write(Job.todoPath, "20200101000004.u1.bad", "command=/bin/echo hacked\n");
        File hung = new File(Job.rootPath + "/hang/" + stuck.getName());
        // logdir points under the hung job's file, which is a plain file, so no log folder can be
        // made there.
        File noLog = write(Job.todoPath, "20200101000005.u1.nolog", "command=" + TempDspaceDir.DIR
                + "/bin/dsrun x\nlogdir=" + hung.getPath() + "/log");

        new NewJobScan().scan();

        // The only log in this month's folder is the bad job's, since the other job hangs before
        // writing one.
        String log = read(new File(logMonth).listFiles()[0]);
        assertTrue(log, log.contains("bad command format"));
        assertFalse(log, log.contains("execute command"));
        assertTrue(new File(Job.rootPath + "/hang/" + noLog.getName()).isFile());
        assertEquals(0, new File(Job.todoPath).list().length + new File(Job.doingPath).list().length);
    }
}
