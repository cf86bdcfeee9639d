/*
 * Caches four template concerns in memory and tracks the newest systemTs seen for each, refreshing
 * them on a background thread every minute. getInstance creates the instance, fills the template
 * list and starts the thread; the static lookups go through getInstance, so the first lookup
 * starts the engine. refreshTemplates reloads each template, raises its stored timestamp only when
 * the loaded one sorts later, replaces the cached concern and rereads the enabletemplaterefresh
 * flag. Lookups read the concurrent maps while the thread writes them.
 */
package com.evdavo.ezcnet;

import com.evdavo.storage.concern.ConcernStore;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class TemplateDateKeeper implements Runnable {
	private static TemplateDateKeeper instance=null;
	
	/**
	 * Synchronized so that concurrent first lookups build only one instance and one thread.
	 */
	public static synchronized TemplateDateKeeper getInstance() {
		if (instance!=null)
			return instance;
		instance=new TemplateDateKeeper();
		Thread thread=new Thread(instance);
		thread.setName("AsynchDateKeeper");
		thread.start();
		return instance;
	}
	
	public TemplateDateKeeper() {
		// templateNames is null at construction, so this block runs once per instance; seeding
		// every name with an initial timestamp keeps the stored value non-null for the comparison
		// in refreshTemplates.
		if (templateNames==null) {
			String[] rootDriveTemplates=Constants.SEMICOLON.split("#TEMPLATE#EZCDRIVE;#TEMPLATE#SMARTFILES;#TEMPLATE#SMARTFOLDERS;#TEMPLATE#EZCUSER");
			templateNames=new ArrayList<String>();
			if (rootDriveTemplates!=null)
				for(String template : rootDriveTemplates) {
					templateNames.add(template);
					timestamps.putIfAbsent(template, "19810101000000000");
				}			
		}
		Log.logWithWriter("", "Created EzcAsynchTemplateDateKeeper: manages template dates for refresh", 2,null);
	}

	
	@Override
	public void run() {
		// The outer loop restarts the inner loop after a logged throwable, so only the stopped
		// flag or an interrupt ends the thread.
		while (true) {
			try {
				while (true) {
					if (stopped || Thread.currentThread().isInterrupted()) {
						return;
					}
		
					refreshTemplates();

					waitInterval();
					
					if (stopped || Thread.currentThread().isInterrupted()) {
						return;
					}
				}

			} catch (Throwable throwable) {
				// Log and keep the engine running
				Log.logException(throwable);
			}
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


	private void refreshTemplates() {
		UserCredentials administrator =UserCredentials.createAdmin();
		
		XmlResponse response=new XmlResponse("DEFAULT");
		response.setWorkspace(administrator);
		
		try {
			
			for (String concernName : templateNames) {
				Concern concern=ConcernStore.loadConcernFull(response, concernName, true, true, false);
				if (concern!=null && concern.systemTs!=null && !"".equals(concern.systemTs)) {
					String storedTimestamp=timestamps.get(concernName);
					// Timestamps are compared as strings, which orders them correctly only for
					// equal-length digit strings; a reload with an older systemTs keeps the newer
					// stored value.
					if (storedTimestamp.compareTo(concern.systemTs)<0) {
						timestamps.replace(concernName, concern.systemTs);
					}
					// The cached concern is replaced on every load that has a systemTs, even when
					// the timestamp did not increase.
					templates.put(concernName, concern);
				}
			}
			// Reread every minute, so a config change takes effect within one cycle; an exception
			// before this point keeps the previous value.
			String enabled=ConfigCode.getCodeValue("SMARTFOLDERS", "enabletemplaterefresh");
			if ("1".equals(enabled))
				refreshEnabled=true;
			else
				refreshEnabled=false;

		} catch (Exception e) {
			Log.logException(e);
		}

	}
	
	
	public static void notifyEngine() {
		getInstance(); // Launches the engine if not run
		
	}
	
	public String getTimestamp(String template) {
		return timestamps.get(template);
	}

	public boolean isRefreshEnabled() {
		return refreshEnabled;
	}

	
	/**
	 * Returns null for unknown names, and for any template not yet loaded by the first refresh.
	 */
	public Concern getTemplate(String templateName) {
		Concern concern=templates.get(templateName);
		if (concern!=null) {
			return concern.copy(); // todo check if copy is necessary
		}
		return null;
	}

	ConcurrentHashMap<String, String> timestamps=new ConcurrentHashMap<String, String>();
	ConcurrentHashMap<String, Concern> templates=new ConcurrentHashMap<String, Concern>();
	ArrayList<String> templateNames=null;
	private boolean stopped=false;
	/**
	 * volatile because the refresh thread writes it while callers on other threads read it.
	 */
	volatile boolean refreshEnabled=false;

	/**
	 * Starts the engine on the first call; until the first refresh raises it, the initial
	 * timestamp is returned.
	 */
	public static String lookupTimestamp(String templateName) {
		return getInstance().getTimestamp(templateName);
	}

	public static boolean isTemplateRefreshEnabled() {
		return getInstance().isRefreshEnabled();
	}

	public static Concern lookupTemplate(String templateName) {
		return getInstance().getTemplate(templateName);
	}

}
