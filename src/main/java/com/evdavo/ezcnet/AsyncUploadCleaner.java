/*
 * Runs one background thread that drains the cleanuploads queue once a minute and aborts each
 * listed multipart upload through S3Handlers. getInstance creates the instance and starts its
 * thread on the first call, and start only calls getInstance. The loop ends on interrupt, or when
 * a throwable escapes run.
 */
package com.evdavo.ezcnet;

import com.evdavo.s3box.IdDecoder;
import com.evdavo.s3box.S3Handlers;
import com.evdavo.storage.queue.QueueReader;

public class AsyncUploadCleaner implements Runnable {
	private static AsyncUploadCleaner instance=null;
	
	public static synchronized AsyncUploadCleaner getInstance() {
		if (instance!=null)
			return instance;
		instance=new AsyncUploadCleaner();
		Thread thread=new Thread(instance);
		thread.setName("AsyncUploadCleaner");
		thread.start();
		return instance;
	}
	
	public AsyncUploadCleaner() {
		Log.logWithWriter("", "Created EzcAsyncUploadCleaner: manages not completed/aborted uploads cleaning", 2,null);
	}
	
	@Override
	public void run() {
		try {
			while (true) {
				if (stopped || Thread.currentThread().isInterrupted()) {
					return;
				}
	
				cleanUploads();

				waitInterval();
				
				if (stopped || Thread.currentThread().isInterrupted()) {
					return;
				}
			}

		} catch (Throwable throwable) {
			Log.logException(throwable);
		}
	}
	
	synchronized protected void waitInterval() {
		try {
			this.wait(60*1000);
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		} catch (Throwable throwable) {
			Log.logException(throwable);
		}
	}



	private void cleanUploads() {
		UserCredentials administrator =UserCredentials.createAdmin();
		
		XmlResponse response=new XmlResponse("DEFAULT");
		response.setWorkspace(administrator);
		
		try {
			
			QueueReader queueReader=new QueueReader();
			queueReader.open(response, "cleanuploads");
			while (queueReader.hasNext()) {
				// A null from take(14) ends this pass early, even though hasNext was true.
				String item=queueReader.take(14);
				if (item==null)
					break;
				String uploadId=item;
				// Each queue item is decoded by IdDecoder before the abort; a line is logged only
				// when the result's noSuchUpload flag is false.
				if (!S3Handlers.abortMultipartUpload(IdDecoder.decode(item)).noSuchUpload) {
					Log.logMessageLevel(response, "AsyncCleaning of upload done on upload id "+uploadId, 2);
				}
			}

		} catch (Exception e) {
			// Any exception ends this pass; the thread keeps running and tries again after the
			// next one-minute wait.
			Log.logException(e);
		}

	}
	
	public static void start() {
		// Call any method just initializes the singleton: thread then runs
		getInstance();
		return;
	}
	

	String lastTimestamp="19810101000000000";
	
	private boolean stopped=false;

}
