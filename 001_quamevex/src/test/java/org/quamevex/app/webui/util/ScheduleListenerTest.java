/*
 * Starts ScheduleListener on a mock servlet context that carries a config-path init parameter. It
 * expects the scheduled refresh to remove the cached itemCnt and itemCntBundle attributes.
 */
package org.quamevex.app.webui.util;

import static org.junit.Assert.*;

import javax.servlet.ServletContextEvent;

import org.junit.Test;
import org.springframework.mock.web.MockServletContext;

public class ScheduleListenerTest
{
    @Test
    public void refreshDropsTheItemCounts() throws Exception
    {
        MockServletContext application = new MockServletContext();
        application.addInitParameter("dspace-config", "001_quamevex/config/dspace.cfg");
        application.setAttribute("itemCnt", 5);
        application.setAttribute("itemCntBundle", 3);
        ScheduleListener listener = new ScheduleListener();
        listener.contextInitialized(new ServletContextEvent(application));
        try
        {
            // Polls every 100 ms, up to 50 times (about 5 seconds), stopping as soon as itemCnt is
            // gone. The finally block stops the listener so its schedule does not outlive the
            // test.
            for (int i = 0; i < 50 && application.getAttribute("itemCnt") != null; i++)
            {
                Thread.sleep(100);
            }
            assertNull(application.getAttribute("itemCnt"));
            assertNull(application.getAttribute("itemCntBundle"));
        }
        finally
        {
            listener.contextDestroyed(new ServletContextEvent(application));
        }
    }
}
