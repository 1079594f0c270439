/*
 * Timer task: builds a NewJobScan, which creates its folders, then runs one scan.
 */
package org.quamevex.app.job;

import java.util.Date;
import java.util.TimerTask;

class NewJobScanner extends TimerTask {

	@Override
	public void run() {
		System.out.println("NewJobScanner run:" + new Date());
		NewJobScan nts = new NewJobScan();
		nts.scan();
	}
}
