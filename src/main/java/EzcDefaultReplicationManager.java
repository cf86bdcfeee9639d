import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.EzcCustomSuperClass;
import com.evdavo.ezcnet.FilterChain2;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.RoleVisibility;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.CodeCache;
import com.evdavo.ezcnet.ImportHandler;
import com.evdavo.storage.concern.IndexCursor;
import com.evdavo.storage.DrivePreferences;
import com.evdavo.storage.billing.SubscriptionService;
import com.evdavo.storage.counter.CounterStore;

import java.io.PrintWriter;

/**
 * Writes the concerns changed since a reference time for replication
 */
public class EzcDefaultReplicationManager extends EzcCustomSuperClass implements ImportHandler {
	
	protected void writeConcerns(XmlResponse xmlr, PrintWriter out, String reftime, UserCredentials credentials, Boolean getShallow, Boolean deep, FilterChain2 filterChain, String searchFilter, int offset, String actionVersion, String concernList, String lastDataVersion, boolean queryGlobal, boolean showData) {
		IndexCursor 	replicaCursor; // Cursor over the concerns changed since the reference time
		int				skipCount = 0;
		String			notificationMessage;
		int				safeStatus;
		
		try {
			xmlr.resetLastVersion();
			
			int q = 0; // Number of scanned items
			if (filterChain.getState() == 1)
				filterChain.setState(-1);

			// Returns no concern for anonymous users
			if (!credentials.isAnonymous()) {
				notificationMessage = CodeCache.getDefaultCode(xmlr, "notificationmessage", null);
				if (notificationMessage == null)
					notificationMessage = "";
				if (!"".equals(notificationMessage))
					notificationMessage = EzcUtils.escapeHtmlQuotes (notificationMessage);
				safeStatus = xmlr.getSafeManager().checkSafeAccess();
				out.print ("<concerns message=\"" + notificationMessage + "\""  + " safestatus=\""+safeStatus + "\" actionversion=\"" + actionVersion + "\""
							+ " usedspace=\"" + DrivePreferences.getInstance(xmlr).getUsedBytes() 
							+ "\" totalspace=\"" + DrivePreferences.getInstance(xmlr).getMaxSize()
		    	        	+ "\" ezc1=\"" + credentials.getSessionKey() 
		    	        	+ "\" ezc4=\"" + credentials.getPlaceholder() 
		    	        	+ "\" ezc5=\"" + credentials.getVersion() 
		    	        	+ "\" " + "systemts" + "=\"" + ConcernProcessor.timestamp(true) + "\""
		    	        	+ ">");

				// When called to retrieve a template, the reference time is set at 19800101000000000 : no export!
				if (!"19800101000000000".equals (reftime)) {
					replicaCursor = new IndexCursor ();
					replicaCursor.openByTimestamp (xmlr,
									xmlr.getConcernIdOrDefault(), 	// Current concern
									reftime);
					
					Concern treatedConcern;
					// offset is the maxrows of the request (-1: no limit)
					while (replicaCursor.hasNext() && (offset <= 0 || q < offset)) {
						treatedConcern = replicaCursor.next();
						if (treatedConcern != null) {
							// Deleted concerns are only sent in shallow mode
							if (!(treatedConcern.isDeleted() && !getShallow)) {
								skipCount += writeConcern (xmlr, treatedConcern, filterChain, out, getShallow, null);
								q++;
							}
						}
					}
				}
			} else {
				// Same envelope, without concerns
				out.print ("<concerns " + "systemts" + "=\"" + ConcernProcessor.timestamp(true) + "\">");
			}
			if (!"".equals (xmlr.getLastVersion())) {
				out.print("<lastskipdate>"+xmlr.getLastVersion()+"</lastskipdate>");
			}
			out.print("<skipcounter>"+skipCount+"</skipcounter>");
			credentials.writeXml(out);
			out.print ("</concerns>");				

		} catch (Throwable e) {
			xmlr.logError(e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Just write a concern to out if it matches filter criteria
	 * @param xmlr
	 * @param concern Concern to write
	 * @param filterChain filters concerns
	 * @param out Where the concern XML is written
	 * @param concernIdAttr Text inserted before the closing concern tag, may be null
	 * @return 1 if the concern was not written (filtered), 0 if it was written
	 */
	private int writeConcern (XmlResponse xmlr, Concern concern, FilterChain2 filterChain, PrintWriter out, 
									Boolean getShallow, String concernIdAttr) {
		Boolean discardThis;
		RoleVisibility roleVisibility;
			if (concern.isTemplate()) {
				xmlr.resetLastVersion();
				out.print(concern.toXml());
				return 0;
			}
			// Check if the concern is selected by the filter chain
			roleVisibility = new RoleVisibility(xmlr, concern);
			if (roleVisibility.isConcernVisible()) {
				// Accepted without filtering in shallow mode when the chain is not in cookie mode
				discardThis = !filterChain.getCookieMode() && getShallow;
				if (!discardThis)	// accept is only evaluated when not already accepted
					discardThis = filterChain.accept(xmlr, concern, roleVisibility);
				if (discardThis) {
					xmlr.resetLastVersion();
					String concernXml = concern.toXml();
					// Append the extra text before the closing tag
					if (concernIdAttr != null && !"".equals (concernIdAttr))
						concernXml = concernXml.replace("</concern>", concernIdAttr + "</concern>");
					out.print(concernXml);
					return 0;
				} else {
					Log.logWithWriter(xmlr.getConcernId(), "Concern filtered out "+concern.getId(), 3, null);
					//still update last version
					xmlr.updateLastVersion(concern.systemTs, filterChain.isReady());
				}
			} else {
				//still update last version
				xmlr.updateLastVersion(concern.systemTs, filterChain.isReady());
				Log.logWithWriter(xmlr.getConcernId(), "Concern filtered out (no access)"+concern.getId(), 3, null);
			}
			return 1;
	}

	
	
	
	protected void writeConcernsOrFallback(XmlResponse xmlr, PrintWriter out, String reftime, UserCredentials credentials, String getShallowSt, Boolean getShallow, FilterChain2 filterChain, String searchFilter, int offset, String actionVersion, String concernList, String softwareDigest, boolean queryGlobal, boolean showData) {
		long		chrono = 0;
    	
		if (Log.isPerfEnabled())
			chrono = System.currentTimeMillis();
    	try {
    		Boolean hasSearchFilter = searchFilter != null && !"".equals (searchFilter);
    		if (hasSearchFilter) {
    			getShallow=true;
    			filterChain = FilterChain2.create(xmlr);
    		}
	    	if (!"0".equals(getShallowSt) && ConcernProcessor.checkVersion(xmlr.getConcernId(), reftime) && !hasSearchFilter
	    			&& !"0".equals (softwareDigest)) {
				String notificationMessage = CodeCache.getDefaultCode(xmlr, "notificationmessage", null);
				if (notificationMessage == null)
					notificationMessage = "";
				if (!"".equals(notificationMessage))
					notificationMessage = EzcUtils.escapeHtmlQuotes (notificationMessage);
				int safeStatus = xmlr.getSafeManager().checkSafeAccess();
		    	out.print ("<concerns credits=\""+ SubscriptionService.getCreditBalance(xmlr.getConcernId())
							+ "\" message=\"" + notificationMessage + "\" safestatus=\"" + safeStatus + "\""
							+ " usedspace=\"" + DrivePreferences.getInstance(xmlr).getUsedBytes() 
							+ "\" totalspace=\"" + DrivePreferences.getInstance(xmlr).getMaxSize()
		    	            + "\"  actionversion=\"" + actionVersion + "\""
		    	        	+ " ezc1=\"" + credentials.getSessionKey() 
		    	        	+ "\" ezc4=\"" + credentials.getPlaceholder() 
		    	        	+ "\" ezc5=\"" + credentials.getVersion() 
		    	        	+ "\" " + "systemts" + "=\"" + ConcernProcessor.timestamp(true) 
		    	        	+ "\">");
				credentials.writeXml(out);
				out.print ("</concerns>");
	    	} else {
	    		writeConcerns (xmlr, out, reftime, credentials, Boolean.valueOf (!"0".equals(getShallowSt)), getShallow, filterChain, searchFilter, offset, actionVersion, concernList, softwareDigest, queryGlobal, showData);
	    	}
    	} catch ( Throwable e) {
    		xmlr.logError(e);
    		//If any error occurs, return empty concerns
			out.print ("<concerns "+"systemts"+"=\"" + ConcernProcessor.timestamp(true) + "\"/>");
    	}
    	if (Log.isPerfEnabled())
    		Log.logPerf("replica_changes", xmlr.getConcernId(), System.currentTimeMillis() - chrono);
		CounterStore.getInstance().addDelta(xmlr.getConcernId(), "REQUESTS", 1L);

    }

	@Override
	public void writeReport(String reportName, PrintWriter out, String reftime, UserCredentials credentials, String getShallowSt, XmlResponse xmlr, Boolean getShallow, FilterChain2 filterChain, String searchFilter, int offset, String actionVersion, String concernList, String softwareDigest, Boolean queryGlobal, boolean showData) {
		if ("defaultreplication".equals (reportName)) {
			writeConcernsOrFallback (xmlr, out, reftime, credentials, getShallowSt, getShallow, filterChain, searchFilter, offset, actionVersion, concernList, softwareDigest, queryGlobal.booleanValue(), showData);
		}
	}
}
