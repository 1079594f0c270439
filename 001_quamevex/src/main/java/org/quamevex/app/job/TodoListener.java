package org.quamevex.app.job;

import java.io.File;
import java.util.Set;
import java.util.Timer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.codehaus.loom.components.util.monitor.DirectoryChangeListener;
import org.quamevex.app.itemimport.DirectoryScanner1;
import org.quamevex.core.ConfigurationManager;

public final class TodoListener implements ServletContextListener,
		DirectoryChangeListener {
	private static Logger log = Logger.getLogger(TodoListener.class);

	public void contextInitialized(ServletContextEvent event) {
		ConfigurationManager.loadConfig(event.getServletContext()
				.getInitParameter("dspace-config"));
		try {
			log.info("initial context....");

			int jobFreq = 300;
			int countFreq = 60 * 2;

			int j = ConfigurationManager.getIntProperty("job.listener.freq");
			int c = ConfigurationManager.getIntProperty("counter.listener.freq");
			if(j > 0) {
				jobFreq = j;
			}
			if(c > 0) {
				countFreq = c;
			}

			timer = new Timer();
			// Timer periods are in milliseconds, so the seconds value is multiplied by 1000.
			timer.schedule(new NewJobScanner(), 0, jobFreq * 1000);
			
			timer_updateItemCount = new Timer();
			
			String path = Job.todoPath;
			if (!new File(path).isDirectory()) {
				new File(path).mkdirs();
			}

			DirectoryScanner1 m_scanner = new DirectoryScanner1();
			m_scanner.setDirectory(path);
			m_scanner.setDirectoryChangeListener(this);
			m_scanner.setFrequency(5000);
			m_scanner.start();
		} catch (Exception e) {
			log.error("todoListener:" + e.toString());
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		log.info("destory context....");
		if (timer != null) {
			timer.cancel();
		}
		if(timer_updateItemCount != null){
			timer_updateItemCount.cancel();
		}
	}

	private Thread t = null;
	private File f = null;
	private Timer timer = null;
	private Timer timer_updateItemCount = null;

	public void directoryChange(int type, Set fileSet) {
		try {
			Thread.sleep(2000);
		} catch (Exception e) {
		}

		NewJobScan nts = new NewJobScan();
		nts.scan();
	}

	public void unableToListContents() {
	}
}
