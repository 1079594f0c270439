/*
 * Tests VisitorCounter and SessionCounter with dspace.dir pointed at a temporary folder, which is
 * restored in finally. doCount takes the table of connections and returns it updated. The table is
 * then put in the application context, where sessionDestroyed is expected to find it and drop the
 * ended session.
 */
package org.quamevex.app.webui.util;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;

import javax.servlet.http.HttpSessionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quamevex.core.ConfigurationManager;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

public class SessionCounterTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void countsEachAddressOnceAndForgetsEndedSessions() throws Exception
    {
        String dspaceDir = ConfigurationManager.getProperty("dspace.dir");
        ConfigurationManager.setProperty("dspace.dir", folder.getRoot().getPath());
        try
        {
            MockServletContext application = new MockServletContext();
            VisitorCounter counter = new VisitorCounter();
            Hashtable connections = counter.doCount(new Hashtable(), "10.0.0.1", "s1");
            int first = counter.getCounter();
            connections = counter.doCount(connections, "10.0.0.1", "s2");
            connections = counter.doCount(connections, "10.0.0.2", "s3");
            assertEquals(first + 1, counter.getCounter());
            assertEquals(2, connections.size());
            application.setAttribute("currentConnections", connections);

            MockHttpSession session = new MockHttpSession(application, "s1");
            new SessionCounter().sessionDestroyed(new HttpSessionEvent(session));
            // The active-session count is read from the class itself, so it is shared rather than
            // kept per instance.
            assertEquals(1, SessionCounter.getActiveSessions());
            assertFalse(connections.containsKey("s1"));
            assertTrue(new File(folder.getRoot(), "counter/logout").isDirectory());

            // online markers of every month of last year go, today's stays
            File online = new File(folder.getRoot(), "counter/online");
            Calendar day = Calendar.getInstance();
            day.add(Calendar.YEAR, -1);
            // One marker for each month of last year. Day 28 exists in every month, February
            // included.
            for (int month = 0; month < 12; month++)
            {
                day.set(Calendar.MONTH, month);
                day.set(Calendar.DAY_OF_MONTH, 28);
                File marker = new File(online, "10.0.1." + month);
                marker.createNewFile();
                marker.setLastModified(day.getTimeInMillis());
            }
            // doClearOld is expected to delete every old marker.
            counter.doClearOld();
            assertEquals("[10.0.0.2]", Arrays.toString(online.list()));
        }
        finally
        {
            ConfigurationManager.setProperty("dspace.dir", dspaceDir);
        }
    }
}
