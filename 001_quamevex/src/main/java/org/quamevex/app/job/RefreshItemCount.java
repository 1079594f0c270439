/*
 * Timer task: each run removes the itemCnt and itemCntBundle servlet-context attributes, so they
 * stay absent until set again; with no context it only prints.
 */
package org.quamevex.app.job;

import java.util.Date;
import java.util.TimerTask;

import javax.servlet.ServletContext;

class RefreshItemCount extends TimerTask {
	private ServletContext app = null;

	RefreshItemCount(ServletContext application) {
		app = application;
	}

	@Override
	public void run() {

		System.out.println("RefreshItemCount run:" + new Date());
		if (app != null) {
			app.removeAttribute("itemCnt");
			app.removeAttribute("itemCntBundle");
		}
	}
}
