package org.quamevex.app.webui.servlet.admin;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.app.job.Job;
import org.quamevex.core.Context;
import org.quamevex.core.TempDspaceDir;
import org.quamevex.eperson.EPerson;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class JobProcessServletTest
{
    private EPerson admin;

    @Before
    public void setUp() throws Exception
    {
        // The temporary directory is set before any context is made, and restore() in tearDown
        // undoes it.
        TempDspaceDir.use();
        Context context = new Context();
        admin = EPerson.create(context);
        admin.setEmail("job-servlet@example.org");
        admin.update();
        // complete() commits the person, so the new contexts made in post() can find it.
        context.complete();
    }

    @After
    public void tearDown() throws Exception
    {
        Context context = new Context();
        DatabaseManager.updateQuery(context, "DELETE FROM eperson WHERE eperson_id=?", admin.getID());
        context.complete();
        TempDspaceDir.restore();
    }

    private MockHttpServletRequest post(String act) throws Exception
    {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ir-admin/job");
        request.setParameter("act", act);
        // This locale is the one written into the job file.
        request.setParameter("locale", "zh_TW");
        Context context = new Context();
        context.setCurrentUser(EPerson.find(context, admin.getID()));
        request.setAttribute("dspace.context", context);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new JobProcessServlet().service(request, response);
        // The forward URL is stored on the request so the test reads the page and the attributes
        // together.
        request.setAttribute("page", response.getForwardedUrl());
        return request;
    }

    @Test
    public void queuesIndexAllAsOneFileOfTwoCommands() throws Exception
    {
        MockHttpServletRequest request = post("4");
        assertEquals("/job/index_generate.jsp", request.getAttribute("page"));
        assertEquals("jsp.index.generate.title", request.getAttribute("job"));
        // File.list() returns null when the directory does not exist, so act "4" has not created
        // the queue.
        assertNull(new File(Job.todoPath).list());

        request = post("1");
        assertEquals("/job/action_response.jsp", request.getAttribute("page"));
        assertEquals("jsp.index.generate.all", request.getAttribute("job"));
        File[] queued = new File(Job.todoPath).listFiles();
        assertEquals(1, queued.length);
        // The file name ends with ".u", the user's ID and ".indexall".
        assertTrue(queued[0].getName().endsWith(".u" + admin.getID() + ".indexall"));
        String dsrun = TempDspaceDir.DIR + "/bin/dsrun ";
        // The command runs two dsrun calls joined by " ;". logdir is Job.logPath plus the first
        // six characters of the queued file's name, followed by the user's address and the locale.
        assertEquals("command=" + dsrun + " org.quamevex.browse.InitializeBrowse ;"
                + dsrun + " org.quamevex.search.DSIndexer \n"
                + "logdir=" + Job.logPath + "/" + queued[0].getName().substring(0, 6) + "\n"
                + "eperson=job-servlet@example.org\nlocale=zh_TW",
                new String(Files.readAllBytes(queued[0].toPath()), "UTF-8"));
    }
}
