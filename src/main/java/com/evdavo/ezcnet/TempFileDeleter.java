/*
 * Deletes a file after a five-minute wait: deleteLater starts a new thread per file, and that
 * thread waits and then deletes the file if it still exists.
 */
package com.evdavo.ezcnet;

import java.io.File;

public class TempFileDeleter implements Runnable {
	private File file;
	
	static public void deleteLater(File file) {
		TempFileDeleter deleter=new TempFileDeleter(file);
		Thread th=new Thread(deleter);
		th.start();
	}
	
	public TempFileDeleter(File file) {
		this.file=file;
	}
	
	public void run() {
		try {
			waitBeforeDelete();		
			if (file.exists())
				file.delete();
		} catch (Throwable th) {
			Log.logException(th);
		}
	}
	
	/**
	 * An interrupt or any other throwable during the wait is swallowed, so run then deletes the
	 * file early.
	 */
	synchronized private void waitBeforeDelete() {
		try {
			// Wait 5 mn before deleting file
			this.wait(5*60*1000);
		} catch (Throwable th) {

		}
	}

}
