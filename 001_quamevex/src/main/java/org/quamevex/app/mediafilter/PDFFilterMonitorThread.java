/*
 * Runs a PDF text-extraction task on its own thread and watches its progress flag, discarding the
 * result when no page is reported within a ten-second window. Callers poll isReadyToBeKilled to
 * know when to stop waiting.
 */
package org.quamevex.app.mediafilter;

public class PDFFilterMonitorThread implements Runnable{

	private PDFFilterFilterThread filterThread;
	private boolean isReadyToBeKilled = false;
	
	public void run() {
		Thread thread = new Thread(filterThread);
		
		thread.start();
		
		try {
			while(thread.isAlive())
			{
				if(filterThread.getStillAlive().booleanValue())
				{
					filterThread.setStillAlive(new Boolean(false));
					// Clears the flag, then waits up to five 2-second sleeps (10 seconds) for the
					// extraction thread to set it again or to finish.
					for(int i=0; i<5; i++)
					{ 
						Thread.sleep(2000);
						// watching parser completion
						if(filterThread.isCompleted())
						{
							this.setReadyToBeKilled(true);
							break;
						}
					}
				}
				else
				{
					filterThread.setCompleted(true);
					filterThread.setBais(null);
					this.setReadyToBeKilled(true);
					Thread.sleep(2000);
				}
			}
			this.setReadyToBeKilled(true);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			thread.stop();
			System.gc();
			e.printStackTrace();
		}
	}
	
	public PDFFilterFilterThread getFilterThread() {
		return filterThread;
	}

	public void setFilterThread(PDFFilterFilterThread filterThread) {
		this.filterThread = filterThread;
	}

	public boolean isReadyToBeKilled() {
		return isReadyToBeKilled;
	}

	public void setReadyToBeKilled(boolean isReadyToBeKilled) {
		this.isReadyToBeKilled = isReadyToBeKilled;
	}
}
