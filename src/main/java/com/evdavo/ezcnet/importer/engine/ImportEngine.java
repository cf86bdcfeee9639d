/*
 * Background loop that, about every ten seconds or when woken, lists the desks and makes sure each
 * has an initialized import handler. The first start() creates the singleton and its
 * "ImportEngine" thread; stop() and wakeUp() act on that instance, so start() must come first. Per
 * desk, the handler comes from a PluginLoader for "doImport", is reused while its class matches
 * the loader's current processor, is passed to init on every pass, and is cached by desk file
 * name.
 */
package com.evdavo.ezcnet.importer.engine;

import com.evdavo.ezcnet.ImportHandler;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.PluginLoader;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.desk.StoredFile;
import com.evdavo.ezcnet.cache.DeskLister;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class ImportEngine implements Runnable {

	String lastImportStamp = "19810101000000000";

	private boolean stopRequested = false;
	
	/**
	 * Maps desk file name to the ImportHandler last used for it; only the worker thread reads or
	 * writes it.
	 */
	private HashMap handlers = new HashMap();
	
	private static ImportEngine instance = null;
	
	private static ImportEngine getInstance() {
		
		if(instance != null){
			return instance;
		}
		
		instance = new ImportEngine();
		Thread worker = new Thread(instance);
		worker.setName("ImportEngine");
		worker.start();
		
		return instance;
	}
	
	public static void stop(){
		instance.requestStop();
	}

	/**
	 * Constructor Create Thread Task object but does'nt start it
	 * 
	 */
	private ImportEngine() {
		Log.logWithWriter("", "Created EzcImportEngine", 2, null);
	}
	
	public static void start(){
		getInstance();
	}
	
	/**
	 * Wake up the import thread before its next scheduled run
	 */
	public static void wakeUp(){
		instance.notifyWaiters();
	}

	/*
	 * Runs the import handler of each desk, then waits for the next run, until stopped or interrupted
	 */
	public void run() {
		try {
			
			while (true) {
				
				
				Collection desks = DeskLister.listDesks();
				Iterator deskIt = desks.iterator();
				while (deskIt.hasNext()){
					
					StoredFile deskFile = (StoredFile)deskIt.next(); 
					
					try {
					XmlResponse xmlResponse = new XmlResponse(deskFile.getFileName());
					
					PluginLoader pluginImportManager = 
							new PluginLoader(xmlResponse,null,"","doImport", "EzcDefaultImportManager");					
					
					ImportHandler importHandler = (ImportHandler)this.handlers.get(deskFile.getFileName());
					
					if(importHandler == null){
						importHandler = (ImportHandler)pluginImportManager.getProcessor();
					}else{
						// A new processor replaces the cached handler only when its class differs;
						// otherwise the existing instance and its state are kept.
						if(!importHandler .getClass().equals(pluginImportManager.getProcessor().getClass())){							
							importHandler = (ImportHandler)pluginImportManager.getProcessor();							
						}
					}
					
					importHandler.init(xmlResponse);
					this.handlers.put(deskFile.getFileName(), importHandler);
					} catch (Throwable e) {
						Log.logException(e);
					}
					
					// Checked after each desk so a stop request cuts the current pass short.
					if(this.stopRequested || Thread.currentThread().isInterrupted()) {
						break;
					}
				}
				
				waitForNextRun();
								
				if(this.stopRequested || Thread.currentThread().isInterrupted()) {
					break;
				}
			}
		} catch (Throwable e) {
			Log.logException(e);
		}		
	}

	private synchronized void waitForNextRun() {
		try {
			// Waits at most 10000 ms; notifyWaiters ends the wait early.
			wait(10000);
		} catch (Throwable e) {
			Log.logException(e);
		}
		
	}
	
	protected synchronized void notifyWaiters() {
		notifyAll();
	}

	/**
	 * Only sets the flag; the worker sees it after the current desk or after the current wait
	 * ends.
	 */
	public synchronized void requestStop() {
		stopRequested = true;
	}
	


}
