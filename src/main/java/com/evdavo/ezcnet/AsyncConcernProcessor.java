/*
 * Runs one background thread that drains two storage queues of concern update requests and, for
 * each request, runs the custom plugins listed in the concern's asynchronousprocessing element.
 * start creates the single instance and its thread. run calls processUpdateConcern and then
 * processUpdateDeletedConcern, then sleeps 1 s when either queue had items or 10 s when both were
 * empty. notifyEngine wakes a sleeping loop early through the instance's monitor. stop sets the
 * stopped flag, which the loop checks before and after each pass and after each wait.
 */
package com.evdavo.ezcnet;

import com.evdavo.storage.concern.ConcernStore;
import com.evdavo.storage.queue.QueueReader;

import java.util.Iterator;

import org.jdom2.Element;

/**
 * Engine that processes asynchronous concern update requests in background.
 */
public class AsyncConcernProcessor implements Runnable {
	/**
	 * Set by start and never cleared by stop, so once set, later start calls return without
	 * creating another thread.
	 */
	private static AsyncConcernProcessor instance=null;
	
	/**
	 * Only sets the flag and does not notify, so a thread sleeping in waitLong can take up to 10 s
	 * to see it.
	 */
	public static void stop() {
		if (instance!=null)
			instance.requestStop();
	}

	/**
	 * Synchronized so two concurrent callers cannot each create an instance and a thread; every
	 * later call returns at once.
	 */
	public static synchronized void start() {
		if (instance!=null)
			return;
		instance=new AsyncConcernProcessor();
		Thread thread=new Thread(instance);
		thread.setName("AsyncConcernProcessor");
		thread.start();
	}

	public void run() {
		try {
			while (true) {
				if (stopped || Thread.currentThread().isInterrupted()) {
					return;
				}
	
				// Process asynchronous requests
				boolean foundRequests=processUpdateConcern();

				boolean foundDeleteRequests=processUpdateDeletedConcern();
				
				if (stopped || Thread.currentThread().isInterrupted()) {
					return;
				}

				// A pass that read any item sleeps only 1 s, so a backlog drains quickly; two
				// empty queues sleep 10 s.
				if (!foundRequests && !foundDeleteRequests)
					waitLong();
				else
					waitShort();
				
				if (stopped || Thread.currentThread().isInterrupted()) {
					return;
				}
			}

		} catch (Throwable throwable) {
			// A throwable escaping a pass is logged and ends the thread; run does not restart
			// itself.
			Log.logException(throwable);
		}
	}

	/**
	 * wait releases the monitor so wakeUp can end the sleep early; an interrupt re-sets the
	 * thread's interrupt flag so run's next check returns.
	 */
	synchronized protected void waitLong() {
		try {
			this.wait(10*1000);
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		} catch (Throwable throwable) {
			Log.logException(throwable);
		}
	}

	synchronized protected void waitShort() {
		try {
			this.wait(1*1000);
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		} catch (Throwable throwable) {
			Log.logException(throwable);
		}
	}

	/**
	 * Reached through notifyEngine from other threads; notifyAll ends a waitLong or waitShort in
	 * progress and has no effect if the thread is not waiting.
	 */
	synchronized protected void wakeUp() {
		this.notifyAll();
	}

	
	/**
	 * Reads every item of the updateconcern queue under an admin-scoped response and returns true
	 * if at least one item was read, even if it was skipped or failed. Each item is split on
	 * semicolons: the first field builds the item's own XmlResponse and tags its log lines, the
	 * second is the concern id to load, and the third is not read here.
	 */
	public boolean processUpdateConcern() {
		UserCredentials administrator =UserCredentials.createAdmin();
		String queueName="updateconcern";
		boolean workDone=false;
		XmlResponse response=new XmlResponse("DEFAULT");
		response.setWorkspace(administrator);

		QueueReader queueReader=new QueueReader();
		queueReader.open(response, queueName);
		while (queueReader.hasNext()) {
			workDone=true;
			Log.logWithWriter("", "Processing asycnhrounous requests...acquiring next request", 3, null);
			String item=queueReader.next();
			String[] items=Constants.SEMICOLON.split(item);
			// Items must hold at least three semicolon-separated fields. A shorter item is skipped.
			if (items.length<3)
				continue;
			Triple triple=new Triple(items[0],items[1],items[2]);
			XmlResponse asynchResponse=new XmlResponse(triple.getFirst());
			Log.logWithWriter(triple.getFirst(), "Processing asycnhrounous requests...created asynchronous session", 3, null);
			try {
				Log.logWithWriter(triple.getFirst(), "Processing asycnhrounous requests...acquiring concern...", 3, null);
				Concern concern=ConcernStore.loadConcernPlain(asynchResponse, triple.getSecond());
				if (concern!=null) {
					Iterator<Element> iterator=null;
					// A concern with no asynchronousprocessing child, or with no custom children
					// under it, runs no plugins.
					Element asyncProcessing=concern.document.getRootElement().getChild("asynchronousprocessing");
					if (asyncProcessing!=null)
						iterator=asyncProcessing.getChildren("custom").iterator(); // iterator=customs
					if (iterator!=null) {
						while (iterator.hasNext()) {
							Element customElement=iterator.next();
							// The element's normalized text is passed to the plugin as its
							// parameters.
							String parameters=customElement.getTextNormalize();
							// PluginLoader gets the custom element together with the attribute
							// names class and id, and resolveName supplies the function name
							// handed to processItem.
							PluginLoader pluginLoader=new PluginLoader(asynchResponse, customElement, "class", "id", "EzcFeedEntriesManager");
							// A load failure stops the remaining custom elements of this concern,
							// but the queue loop continues with the next item.
							if (pluginLoader.getErrorCode()!=0) {
								Log.logWithWriter(asynchResponse.getConcernId(), "Error loading custom asynchronous processing class"+customElement.getAttributeValue("class")+", function="+pluginLoader.resolveName(), 0, null);
								break;
							}
							int customErrorCode=0;
							// A non-zero plugin result also skips the remaining plugins of this
							// concern, so the order of custom elements in the document matters.
							if ((customErrorCode=pluginLoader.getProcessor().processItem(asynchResponse, concern, pluginLoader.resolveName(), parameters))!=0)
								break;
						}
					}	
				}
				
			} catch (Throwable e) {
				// Any failure, including a plugin exception, is logged on this item's response,
				// and the loop moves on to the next item.
				asynchResponse.logError(e);
			}
			Log.logWithWriter(triple.getFirst(), "Processing asycnhrounous requests...done asynchronous processing", 3, null);
		}
		return workDone;
	}
	
	
	/**
	 * Follows the same steps as processUpdateConcern but drains the updatedeletedconcern queue;
	 * errors caught here are logged on the admin response instead.
	 */
	public boolean processUpdateDeletedConcern() {
		UserCredentials administrator =UserCredentials.createAdmin();
		String queueName="updatedeletedconcern";
		boolean workDone=false;
		XmlResponse response=new XmlResponse("DEFAULT");
		response.setWorkspace(administrator);

		QueueReader queueReader=new QueueReader();
		queueReader.open(response, queueName);
		while (queueReader.hasNext()) {
			workDone=true;
			Log.logWithWriter("", "Processing asycnhrounous requests...acquiring next request", 3, null);
			String item=queueReader.next();
			String[] items=Constants.SEMICOLON.split(item);
			if (items.length<3)
				continue;
			Triple triple=new Triple(items[0],items[1],items[2]);
			XmlResponse asynchResponse=new XmlResponse(triple.getFirst());
			Log.logWithWriter(triple.getFirst(), "Processing asycnhrounous requests...created asynchronous session", 3, null);
			try {
				Log.logWithWriter(triple.getFirst(), "Processing asycnhrounous requests...acquiring concern...", 3, null);
				Concern concern=ConcernStore.loadConcernPlain(asynchResponse, triple.getSecond());
				if (concern!=null) {
					Iterator<Element> iterator=null;
					Element asyncProcessing=concern.document.getRootElement().getChild("asynchronousprocessing");
					if (asyncProcessing!=null)
						iterator=asyncProcessing.getChildren("custom").iterator(); // iterator=customs
					if (iterator!=null) {
						while (iterator.hasNext()) {
							Element customElement=iterator.next();
							String parameters=customElement.getTextNormalize();
							PluginLoader pluginLoader=new PluginLoader(asynchResponse, customElement, "class", "id", "EzcFeedEntriesManager");
							if (pluginLoader.getErrorCode()!=0) {
								Log.logWithWriter(asynchResponse.getConcernId(), "Error loading custom asynchronous processing class"+customElement.getAttributeValue("class")+", function="+pluginLoader.resolveName(), 0, null);
								break;
							}
							int customErrorCode=0;
							if ((customErrorCode=pluginLoader.getProcessor().processItem(asynchResponse, concern, pluginLoader.resolveName(), parameters))!=0)
								break;
						}
					}	
				}
				
			} catch (Throwable e) {
				response.logError(e);
			}
			Log.logWithWriter(triple.getFirst(), "Processing asycnhrounous requests...done asynchronous processing", 3, null);
		}
		return workDone;
	}
	
	/**
	 * run reads stopped only between passes and waits, so a pass in progress always finishes.
	 */
	public synchronized void requestStop() {
		stopped=true;
	}
	
	/**
	 * Does nothing before start has been called.
	 */
	public static void notifyEngine() {
		if (instance!=null)
			instance.wakeUp();
		return;
	}

	private boolean stopped;
}
