/*
 * Runs the asynchronous "refreshchildren" call on a folder concern. processItem dispatches on the
 * function name, and refreshChildren walks the folder's "systemts" index to collect the ids of its
 * live children. refreshConcernList then runs one command per child under admin credentials. If
 * the folder itself is marked deleted, each child gets DELETE_FINAL instead of a blind refresh,
 * and the folder is removed after the loop. Failures in the inner steps are logged and rethrown,
 * and refreshChildren catches them, so the call returns -999.
 */
import com.evdavo.ezcnet.CommandProcessor;
import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.EzcCustomSuperClass;
import com.evdavo.ezcnet.ImportHandler;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.concern.ConcernStore;
import com.evdavo.storage.concern.IndexCursor;

import java.util.ArrayList;

import org.jdom2.Element;

/**
 * This class is a custom hook implementing asynchronous maintenance operations
 * for tree like structure with deleted entries 
 */
public class EzcHierarchicalServicesManager extends EzcCustomSuperClass implements  ImportHandler{
	
	public EzcHierarchicalServicesManager() {
	}
	
	@Override
	public int processItem(XmlResponse xml, Concern itemRead, String functionName, String uiInfo) {	
		
		if ("refreshchildren".equalsIgnoreCase(functionName))
			return refreshChildren(xml, itemRead, uiInfo);
		else {
			Log.logWithWriter(xml.getConcernId(), "Error in EzcHierarchicalServicesManager:processAsynchronousCall, function=" + functionName + " is not supported (invalid function)", 0, null);		
			return -730;
		}
	}
	
	private int refreshChildren(XmlResponse xml, Concern folder, String startKey) {
		// Stays -999 on a null folder or on any throw; it becomes 0 only after every child command
		// has run.
		int result = -999;
		if (folder==null) return result;
		
		try {
			String folderId=folder.getId();
			ArrayList<String> children=new ArrayList<String>();
			Log.logWithWriter(xml.getConcernId(), "Getting children for cid "+folderId, 3, null);
			
			try {
				//get first all children
				IndexCursor cursor=new IndexCursor();
				cursor.refreshConcern(xml, folderId, "systemts");
				while (cursor.hasNext()) {
					Concern child=cursor.next();
					// Entries already marked "**DELETED**" and children with null or empty ids are
					// skipped, so they get no command.
					if (child != null && !"**DELETED**".equals(child.dbState)) {
						String concernId=child.getId();		
						if (concernId!=null && !"".equals(concernId)) children.add(concernId);
					}
				}
			} catch (Throwable e) {
				Log.logExceptionFor(e, xml.getConcernId());
				// Rethrown so the outer catch reports it through xml.logError and no commands run
				// on a partial list.
				throw e;
			}
			
			refreshConcernList(xml,children,"**DELETED**".equals(folder.dbState),folder);
			result = 0;
		}  catch (Throwable e) {
			xml.logError(e);
		}	
		return result;
	}
	
	/**
	 * Runs, as admin, a refresh (or a final delete when the parent is deleted) on each given concern,
	 * then deletes the parent concern if requested
	 */
	private void refreshConcernList(XmlResponse xml, ArrayList<String> cids, boolean deleteParent, Concern deletedParent) {
		try {
			UserCredentials creds=new UserCredentials();
			creds.setUserId("admin");
			creds.setRoles("admin");
			// Admin credentials are installed on the request before the processor is initialised,
			// so every child command runs as admin.
			xml.setWorkspace(creds);
			boolean errorFlag=false;
			CommandProcessor processor=null;
			// With no children the processor stays null, but the loop below then never runs, and a
			// deleted parent is still removed.
			if (cids.size()>0) {
				processor=new CommandProcessor();
				int result=processor.initProcessor(xml, "concernrefresh");
				if (result!=0) {
					Log.logWithWriter(xml.getConcernId(), "Error getting <CONCERN/> execution class",0, null);
					return;
				}
			}
			for (int index=0; index<cids.size(); index++) {
				// An interrupt stops the child loop early, but the parent deletion below still
				// runs.
				if (Thread.currentThread().isInterrupted()) {
					break;
				}
				Element command = new Element("concern");
				command.setAttribute("id", cids.get(index));
				command.setAttribute("istemplate", "0");
				Element action=new Element("action");
				action.setAttribute("type", "CHANGE");
				if (deleteParent) action.setAttribute("name", "DELETE_FINAL");
				else action.setAttribute("name", "#BLINDREFRESH");
				command.addContent(action);
				int resRead=processor.runCommand(command);
				if (resRead!=0) {					
					// The first failure logs at level 0 and later ones at level 1. The flag only
					// adds a warning: the parent is deleted anyway.
					Log.logWithWriter(xml.getConcernId(), "Asynchronous Refresh Error "+resRead+" for concern "+cids.get(index),errorFlag?1:0, null);
					if (!errorFlag) errorFlag=true;
				}
			}
			
			if (deleteParent && deletedParent.getId()!=null && !"".equals(deletedParent.getId())) {				
				if (errorFlag)
					Log.logMessageLevel(xml, "Deleting Concern "+deletedParent.getId()+"/"+deletedParent.getFieldNormalized("extrabk2")+" with error on children", 0);
				ConcernStore.deleteConcern(xml, deletedParent.getId());
				Log.logMessageLevel(xml,"Concern "+deletedParent.getId()+"/"+deletedParent.getFieldNormalized("extrabk2")+" DELETED", 2);
			}
		} catch (Throwable e) {
			Log.logException(e);
			throw new RuntimeException(e);
		}
	}
	
}
