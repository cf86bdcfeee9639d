/*
 * Builds two XML responses for a hierarchical replication client: a feed of folder entries changed
 * since a client timestamp, and the content of one selected folder with its visible children.
 * writeReportPage leads to writeFeed, which lists either the owner's index entries or the reader's
 * mounted entries through writeEntry, optionally expanding requested folders through
 * writeChildEntries, and then adds virtual orphan and recycle-bin entries. writeReport leads to
 * writeConcernIfNeeded and writeConcern, which send the virtual orphan and trash ids to their own
 * writers. Output goes straight to the PrintWriter as it is built. The instance keeps omitXmlns
 * and hasSmartFiles between calls, so the feed's entry pass must run before the orphan entry is
 * decided.
 */
import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.EzcCustomSuperClass;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.FilterChain2;
import com.evdavo.ezcnet.ImportHandler;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.RoleVisibility;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.concern.ConcernStore;
import com.evdavo.storage.concern.IndexCursor;
import com.evdavo.storage.concern.MountsCursor;
import com.evdavo.storage.counter.CounterStore;

import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

public class EzcDefaultHierarchicalReplicationManager extends EzcCustomSuperClass implements ImportHandler {
	
    private static String orphanFolderTitle = "Other shared files";
    private static String trashTitle = "Recycle bin";
    /**
     * Id of the virtual recycle bin: it is the trash entry's id, the folder cid that routes
     * writeConcern to writeTrashConcern, the prefix of the trash index key, and the parentCid
     * value that makes a child be skipped.
     */
    private static String virtualTrashId = "VIRTUAL_TRASH";
    /**
     * State a concern must hold to be listed inside the recycle bin by writeTrashConcern.
     */
    public static String trashedStatus = "TRASHED";
    /**
     * Reused by writeConcern and the orphan and trash writers to serialize JDOM elements directly
     * to the output.
     */
    private XMLOutputter xmlOutputter = null;
	/**
	 * Set on each writeReportPage call; when true, the feed root is written without an xmlns
	 * attribute.
	 */
	boolean omitXmlns = false;
	/**
	 * Set by writeEntry when an accepted concern uses the smart-files template, and read by
	 * writeOrphansEntry; it lives on the instance, not per request.
	 */
	boolean hasSmartFiles = false;
	
	public EzcDefaultHierarchicalReplicationManager() {
		xmlOutputter = new XMLOutputter();
	}

	/**
	 * Handles only the hierarchicalreplication report. Desktop version "1" gets a log message and
	 * no output at all, and any other version gets the full feed. The namespace flag is stored
	 * before the branch so that writeFeed can read it.
	 */
	@Override
	public void writeReportPage(String reportName, PrintWriter cout, String systemTs, UserCredentials credentials, String desktopVersion, XmlResponse response, FilterChain2 filterChain, String extraFlag, int baseVersionStamp, boolean omitNamespace) {
		omitXmlns = omitNamespace;
		if ("hierarchicalreplication".equals(reportName)) {
			if ("1".equals(desktopVersion)) {
				Log.logMessageLevel(response, "svcPrintHierarchicalConcernFlowChanges should not be used, incompatible with BTrees ", 0);
			} else
				writeFeed(response, cout, systemTs, credentials, filterChain, extraFlag, baseVersionStamp);
		}
	}
	
	/**
	 * Writes the feed header, then the entries when the safe is accessible and the user is not
	 * anonymous, then footer elements whose updated and systemts values come from the max version
	 * raised by writeEntry. resetMaxVersion must run first so the footer reflects only this feed's
	 * entries.
	 */
	protected void writeFeed(XmlResponse response, PrintWriter cout, String systemTs, UserCredentials credentials, FilterChain2 filterChain, String extraFlag, int baseVersionStamp) {
		long startTime = 0;
		if (Log.isPerfEnabled())
			startTime = System.currentTimeMillis();
		response.resetMaxVersion();
		cout
				.print("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<XXXXX "
					+ (omitXmlns ? "" : "xmlns=\"XXXXXhttp://www.w3.org/2005/Atom\"") + ">\n"
					+ "<title>" + "acmeshare"
					+ " Smart Folder Feed</title>\n" 
					+ "<id>" + "acmeshare"
					+ "</id>\n" 
					+ "<author><name>Acme Holdings</name></author>\n"
					);
		
		// Zero means access is allowed; any other status skips all entries but is still reported
		// in the safestatus element.
		int rootSafeStatus = response.getSafeManager().checkSafeAccess();
		if (rootSafeStatus == 0 && !credentials.isAnonymous()) {
			HashMap sFolders = new HashMap();
			// extraFlag lists folder ids to expand inline. Spaces are removed before splitting so
			// padded ids still match, and each id becomes a key in sFolders, which writeEntry
			// consumes.
			if (!"".equals(extraFlag)) {
				extraFlag = extraFlag.replace(" ", "");
				String[] sFolderArray = Constants.SEMICOLON.split(extraFlag);
				if (sFolderArray != null) {
					for (int i = 0; i < sFolderArray.length; i++) {
						sFolders.put(sFolderArray[i], "1");
					}
				}
			}

			// Owners read the workspace index directly; other users see only what is mounted for
			// their user key, plus a possible orphans entry.
			if (response.getSafeManager().isOwner(response.getWorkspace())) {
				writeEntries(response, cout, systemTs, filterChain, sFolders);
			} else {
				writeEntriesWithOrphans(response, cout, systemTs, filterChain, sFolders, "mount");
			}
			
			// The recycle bin entry is offered to owners only.
			if (response.getSafeManager().isOwner(response.getWorkspace())) {
				writeTrashEntry(response, cout);
			}
		}

		cout.print("<safestatus>" + rootSafeStatus + "</safestatus>");
		cout.print("<updated>" + EzcUtils.parseDateOrNull(response.getMaxVersion()).toGMTString() + "</updated>");
		cout.print("<systemts>" + response.getMaxVersion() + "</systemts>");		
		cout.print("<ezc1>" + credentials.getSessionKey() + "</ezc1>");
		
		cout.print("</XXXXX>");
		if (Log.isPerfEnabled())
			Log.logPerf("replica_tree", response.getConcernId(), System.currentTimeMillis() - startTime);
		// Counted on every feed call, including denied and anonymous ones.
		CounterStore.getInstance().addDelta(response.getConcernId(), "REQUESTS", 1L);
	}

	/**
	 * Walks the index of the current concern and writes each non-deleted entry whose systemts
	 * sorts after the client's systemTs and whose node id matches the current concern, so only
	 * changes since that timestamp are sent. Inherited fields are resolved from the response
	 * before writing. An exception is logged and ends the walk, and the entries already written
	 * stay in the output.
	 */
	protected void writeEntries(XmlResponse response, PrintWriter cout, String systemTs, FilterChain2 filterChain, HashMap sFolders) {
		/* Go over entries */
		try {
			response.resetLastVersion();
			IndexCursor c = new IndexCursor();
			c.openIndexSkipTemplates(response, response.getConcernId());
			while (c.hasNext()) {
				Concern concern = c.next();
				// The systemts test is a string comparison: with equal-length stamps, "1005"
				// against a client value of "1004" selects the entry, while an equal value does
				// not, so an entry stamped exactly at systemTs is not resent.
				if (concern != null && concern.getField("systemts").compareTo(systemTs) > 0 && concern.getNodeId().equals(response.getConcernId()) && !concern.isDeleted()) {
					concern.inheritAll(response);
					writeEntry(response, concern, filterChain, cout, false, sFolders, systemTs);
				}
			}
		} catch (Throwable t) {
			response.logError(t);
		}
	}

	/**
	 * Writes every mounted entry the user reads, with no systemts filter. It then probes a second
	 * mounts cursor and writes the orphans entry only if that cursor yields a concern.
	 */
	protected void writeEntriesWithOrphans(XmlResponse response, PrintWriter cout, String systemTs, FilterChain2 filterChain, HashMap sFolders, String mount) {
		/* Go over entries */
		try {
			response.resetLastVersion();
			MountsCursor c = new MountsCursor();
			c.listReaders(response, response.getConcernId(), EzcUtils.getUserKey(response.getWorkspace()));
			while (c.hasNext()) {
				Concern concern = c.next2();
				if (concern != null && concern.getNodeId() != null && concern.getNodeId().equals(response.getConcernId())) {
					concern.inheritAll(response);
					writeEntry(response, concern, filterChain, cout, false, sFolders, systemTs);
				}
			}
			// A separate cursor is needed because the first one has been consumed. Only its first
			// result is checked, and writeOrphansEntry also requires hasSmartFiles to have been
			// set while the entries above were written.
			MountsCursor c2 = new MountsCursor();
			c2.refreshConcern(response, response.getConcernId(), EzcUtils.getUserKey(response.getWorkspace()));
			if (c2.hasNext() && c2.next2() != null)
				writeOrphansEntry(response, cout);
		} catch (Throwable t) {
			response.logError(t);
		}
	}
	
	/**
	 * Expands one folder requested in sFolders by walking its index with the same systemts, node
	 * and deletion filter as writeEntries. Inheritance comes from the parent concern rather than
	 * the response, and writeEntry may come back here for a child that is also requested.
	 */
	private void writeChildEntries(XmlResponse response, PrintWriter cout, String systemTs, FilterChain2 filterChain, HashMap sFolders, Concern parentConcern) {
		/* Go over entries */
		try {
			IndexCursor c = new IndexCursor();
			c.openIndexSkipTemplates(response, parentConcern.getId());
			while (c.hasNext()) {
				Concern concern = c.next();
				if (concern != null && concern.getField("systemts").compareTo(systemTs) > 0 && concern.getNodeId().equals(response.getConcernId()) && !concern.isDeleted()) {
					parentConcern.pushInheritedFields(response, concern);
					writeEntry(response, concern, filterChain, cout, false, sFolders, systemTs);
				}
			}
		} catch (Throwable t) {
			response.logError(t);
		}
	}

	private String getEntryLink(XmlResponse response, String entryId) {
		return "http://www.files.example";	
	}
	
	/** Writes the virtual recycle bin root entry
	 * 
	 * @param response
	 * @param cout
	 */

	private int writeTrashEntry(XmlResponse response, PrintWriter cout) {
		// Timestamps come from the current time rather than from a stored concern, so they change
		// on every call; the type marks the entry as a smart folder.
		Date d = new Date();
		cout.println("<entry>");
		cout.println("<title>" + EzcUtils.escapeHtmlQuotes(trashTitle) + "</title>");
		cout.println("<link></link>");
		cout.println("<id>" + virtualTrashId + "</id>");
		cout.println("<updated>" + d.toGMTString() + "</updated>");
		cout.println("<systemts>" + EzcUtils.currentTimestampWithMillis(true) + "</systemts>");
		cout.println("<modifiedts>" + EzcUtils.currentTimestamp() + "</modifiedts>");
		cout.println("<createdts>" + EzcUtils.currentTimestamp() + "</createdts>");
		cout.println("<extrabk3>1</extrabk3>");
		cout.println("<isnew>0</isnew>");
		cout.println("<author><name>Acme Storage</name></author>");
		cout.println("<content>Files and folders moved to trash</content>");
		cout.println("<cidpath>" + virtualTrashId + "</cidpath>");
		cout.println("<path>" + virtualTrashId + "</path>");
		cout.println("<type>" + EzcUtils.escapeHtmlQuotes("#CONST:SMARTFOLDER.") + "</type>");
		cout.println("</entry>");
		return 1;
	}

	/* Return 1 if concern has been filtered out */
	private int writeEntry(XmlResponse response, Concern concern, FilterChain2 filterChain, PrintWriter cout, Boolean force, HashMap sFolders, String systemTs) {
		// Deleted concerns return 0 with no output. Concerns hidden by role visibility or rejected
		// by the filter chain return 1 after updateLastVersion has recorded their systemTs.
		if (concern.isDeleted())
			return 0;
		
		RoleVisibility roleVisibility = new RoleVisibility(response, concern);
		
		if (!roleVisibility.isConcernVisible()) {
			// Concern filtered out because user has no access
			response.updateLastVersion(concern.systemTs, filterChain.isReady());
			Log.logWithWriter(response.getConcernId(), "Concern filtered out (no access)" + concern.getId(), 3, null);
			return 1;
		}			
		// force is false in every call in this class, so the filter chain's accept decision always
		// applies here.
		Boolean doWrite = (!filterChain.getCookieMode() && force);
		if (!doWrite) {
			doWrite = filterChain.accept(response, concern, roleVisibility);
		}
		if (doWrite) {
			// Smart-files templates produce no entry of their own; they only set hasSmartFiles so
			// the orphans entry can be added later.
			if ("#TEMPLATE#SMARTFILES".equals(concern.template)) {
				if (!hasSmartFiles) 
					hasSmartFiles = true;
			} else {
				// Each written entry clears the last version and raises the max version that the
				// feed footer uses.
				response.resetLastVersion();
				response.updateMaxVersion(concern.systemTs);
					
				response.appendPath(concern.getId(), concern.extraBk2);			
				cout.println("<entry>");
				cout.println("<title>" + EzcUtils.escapeHtmlQuotes(concern.subject) + "</title>");
				cout.println("<link>" + EzcUtils.escapeHtmlQuotes(getEntryLink(response, concern.getId())) + "</link>");
				cout.println("<id>" + concern.getId() + "</id>");
				cout.println("<updated>" + EzcUtils.parseDateOrNull(concern.modifiedTs).toGMTString() + "</updated>");
				cout.println("<systemts>" + concern.systemTs + "</systemts>");
				cout.println("<modifiedts>" + concern.modifiedTs + "</modifiedts>");
				cout.println("<createdts>" + concern.createdTs + "</createdts>");
				cout.println("<extrabk3>" + concern.extraBk3 + "</extrabk3>");
				// Three zeros are appended to modifiedTs before a string comparison with systemTs.
				// With modifiedTs "1234", the value becomes "1234000": a systemTs of "1233999"
				// sorts lower and gives isnew 1, while "1234500" gives 0.
				cout.println("<isnew>" + (systemTs.compareTo(concern.modifiedTs + "000") < 0 ? "1" : "0") + "</isnew>");
				cout.println("<author><name>" + EzcUtils.escapeHtmlQuotes(concern.managerBk) + "</name></author>");
				cout.println("<content>" + EzcUtils.escapeHtmlQuotes(concern.description) + "</content>");
				cout.println("<type>" + EzcUtils.escapeHtmlQuotes(concern.extraBk1) + "</type>");
				cout.println("<files>");
				concern.writeFiles(response, cout);
				cout.println("</files>");
				String concernId = concern.getId();
				// Removing the id before recursing means each requested folder is expanded at most
				// once, even if it is reached again below itself.
				if (sFolders.containsKey(concernId)) {
					cout.println("<entries>");
					sFolders.remove(concernId);
					writeChildEntries(response, cout, systemTs, filterChain, sFolders, concern);
					cout.println("</entries>");
				}
				cout.println("</entry>");
			}
			
			return 0;
		}
		Log.logWithWriter(response.getConcernId(), "Concern filtered out " + concern.getId(), 3, null);
		response.updateLastVersion(concern.systemTs, filterChain.isReady());
		return 1;
	}
	
	/**
	 * Writes the virtual orphans entry with an empty files list only when a smart-files concern
	 * was accepted earlier on this instance; otherwise it writes nothing.
	 */
	private void writeOrphansEntry(XmlResponse response, PrintWriter cout) {
		
			if (hasSmartFiles) {
			Date d = new Date();
			cout.println("<entry>");
			cout.println("<title>" + EzcUtils.escapeHtmlQuotes(orphanFolderTitle) + "</title>");
			cout.println("<link></link>");
			cout.println("<id>--orphans--</id>");
			cout.println("<updated>" + d.toGMTString() + "</updated>");
			cout.println("<systemts>" + EzcUtils.currentTimestampWithMillis(true) + "</systemts>");
			cout.println("<modifiedts>" + EzcUtils.currentTimestamp() + "</modifiedts>");
			cout.println("<createdts>" + EzcUtils.currentTimestamp() + "</createdts>");
			cout.println("<extrabk3>1</extrabk3>");
			cout.println("<isnew>0</isnew>");
			cout.println("<author><name>Acme Storage</name></author>");
			cout.println("<content>Isolated shared files without a shared folder</content>");
			cout.println("<cidpath>--orphans--</cidpath>");
			cout.println("<path>--orphans--</path>");
			cout.println("<type>" + EzcUtils.escapeHtmlQuotes("#CONST:SMARTFOLDER.") + "</type>");
			cout.println("<files>");
			cout.println("</files>");
			cout.println("</entry>");
		}
	}

	/**	Writes the folder selected by the filter chain with its visible children
	 * 
	 * @param credentials
	 * @param response 
	 */
	protected void writeConcern(XmlResponse response, PrintWriter cout, String systemTs, UserCredentials credentials, Boolean modifications, Boolean stayLogged, FilterChain2 filtereChain,
		String flowId, int baseVersionStamp, String cid, String prefetch, String regionCoordinates, boolean fromMobile, boolean modifiedTsOrdering) {
			
		long startTime = 0;
		if (Log.isPerfEnabled())
			startTime = System.currentTimeMillis();
		// Only a non-anonymous request whose filter chain state is 2 gets content; anything else
		// falls through to an empty concerns element carrying the session attributes.
		if (!credentials.isAnonymous() && filtereChain.getState() == 2) {
			int safeStatus = response.getSafeManager().checkSafeAccess();
			// A nonzero safe status ends the response, with that status in the attributes and no
			// folder data.
			if (safeStatus != 0) {
				cout.print("<concerns safestatus=\"" + safeStatus + "\" ezc1=\"" + credentials.getSessionKey()+ "\" ezc4=\"" + credentials.getPlaceholder() + "\" ezc5=\"" + credentials.getVersion() + "\" "
					+ "systemts" + "=\"" + ConcernProcessor.timestamp(true) + "\"/>");
				return;
			}

			CounterStore.getInstance().addDelta(response.getConcernId(), "REQUESTS", 1L);
			String folderCid = filtereChain.cid;
			// With no folder selected there is nothing to load, so an empty concerns element is
			// returned.
			if (folderCid == null || "".equals(folderCid)) {
				cout.print("<concerns ezc1=\"" + credentials.getSessionKey()+ "\" ezc4=\"" + credentials.getPlaceholder() + "\" ezc5=\"" + credentials.getVersion() + "\" "
				+ "systemts" + "=\"" + ConcernProcessor.timestamp(true) + "\"/>");
				return;
			}
			// The virtual ids have no stored concern and are handled by dedicated writers.
			if ("--orphans--".equals(folderCid)) {
				writeOrphanConcern(response, cout, systemTs, credentials, cid, modifications);
				return;
			}
			if (virtualTrashId.equals(folderCid)) {
				writeTrashConcern(response, cout, systemTs, credentials, cid, modifications);
				return;
			}

			Concern concern = null;
			try {
				response.resetLastVersion();
				int childrenAlreadyOpened = 0;
				/* Read concern.  */
				concern = ConcernStore.loadConcern(response, folderCid);

				/* Include login info with ticket if any */
				cout.print("<concerns actionversion=\"" + escapeAttribute(cid) + "\" ezc1=\"" + credentials.getSessionKey() + "\" ezc4=\"" + credentials.getPlaceholder() + "\" ezc5=\"" + credentials.getVersion() + "\" "
					+ "systemts" + "=\"" + ConcernProcessor.timestamp(true) + "\">");
				// A concern that is missing, deleted, hidden or not readable still yields a
				// concerns element with credentials, but no concern child.
				if (concern != null && !concern.isDeleted() && !credentials.isAnonymous()) {
						boolean readAccess = concern.silentUpdate(response, true);
						if (readAccess && new RoleVisibility(response, concern).isConcernVisible()) {
							// The stored root's attributes are copied onto an empty element, which
							// is serialized with its closing tag stripped and its self-closing end
							// turned into an opening one. The root's children and the children
							// list can then be streamed inside it, up to the explicit closing tag
							// below.
							Element nullConcernRoot = new Element("concern");
							List<Attribute> rootAttributes= concern.document.getRootElement().getAttributes();
							for (Attribute rootAttribute : rootAttributes){
								nullConcernRoot.setAttribute(rootAttribute.clone());
							}
							cout.print(xmlOutputter.outputString(nullConcernRoot).replace("</concern>", "").replace("/>",">"));
							List concernChildren = concern.document.getRootElement().getChildren();
							if (concernChildren != null)
								for (Element concernChild : (List<Element>) concernChildren) {
									xmlOutputter.output(concernChild, cout);
								}
							// Children come from the folder's index keyed by systemts, and
							// modifiedTsOrdering is handed to nextItem.
							IndexCursor c = new IndexCursor();
							c.refreshConcern(response, ("".equals(folderCid) ? response.getConcernIdOrDefault() : folderCid), "systemts");
							while (c.hasNext()) {
								
								Concern child = c.nextItem(modifiedTsOrdering);
								// Deleted children and children parented to the trash are skipped.
								if (child.isDeleted() || virtualTrashId.equals(child.parentCid))
									continue;
								// A nonzero result means inheritance failed; it is logged, and the
								// child is still considered for output.
								if (concern.pushInheritedFields(response, child) != 0)
									Log.logWithWriter(response.getConcernId(), "Child hierarchical update failed for cid " + folderCid + " and child " + child.getId(), 0, null);
								if (shouldInclude(response, child)) {
									// The children element is opened lazily, so a folder with no
									// visible child emits no empty children element.
									if (childrenAlreadyOpened == 0) {
										cout.print("<children>");
										childrenAlreadyOpened = 1;
									}
									// Lightweight version
									Element lightConcern =  new Element("child");
									lightConcern.setAttribute("id", child.getId());
									lightConcern.setAttribute("extrabk2", child.getFieldNormalized("extrabk2"));
									lightConcern.setAttribute("subject", child.getField("subject"));
									lightConcern.setAttribute("modifiedts", child.getField("modifiedts"));
									lightConcern.setAttribute("type", child.template);
									Element concernRoot = child.document.getRootElement();
									lightConcern.setContent(concernRoot.clone());
									xmlOutputter.output(lightConcern, cout);
								}
							}
							if (childrenAlreadyOpened != 0)
								cout.print("</children>");
							cout.print("</concern>");
						}
					// Runs for every loaded non-deleted concern with non-anonymous credentials,
					// whether or not it was shown.
					concern.clearMatches();
				}
				
				credentials.writeXml(cout);
				cout.print("</concerns>");
				if (Log.isPerfEnabled())
					Log.logPerf("replica_folder", response.getConcernId(), System.currentTimeMillis() - startTime);
			} catch (Throwable t) {
				response.logError(t);
			}
		} else
			cout.print("<concerns ezc1=\"" + credentials.getSessionKey()+ "\" ezc4=\"" + credentials.getPlaceholder() + "\" ezc5=\"" + credentials.getVersion() + "\" "
				+ "systemts" + "=\"" + ConcernProcessor.timestamp(true) + "\"/>");
	}


	/** Writes the virtual orphans folder with its visible children
	 * 
	 * @param cout
	 * @param response
	 * @param systemTs
	 * @param credentials
	 * @param flowId
	 * @param stayLogged
	 */
	protected void writeOrphanConcern(XmlResponse response, PrintWriter cout, String systemTs, UserCredentials credentials, String flowId, Boolean stayLogged) {
		try {
			response.resetLastVersion();
			int childrenAlreadyOpened = 0;
			
			// Orphans are the mounted concerns returned for the user's key; unlike the feed's
			// probe, every result is iterated here.
			MountsCursor c = new MountsCursor();
			c.refreshConcern(response, response.getConcernId(), EzcUtils.getUserKey(response.getWorkspace()));

			
			/* Include login info with ticket if any */
			cout.print("<concerns actionversion=\"" + escapeAttribute(flowId) + "\" ezc1=\"" + credentials.getSessionKey() + "\" ezc4=\"" + credentials.getPlaceholder() + "\" ezc5=\"" + credentials.getVersion() + "\" "
				+ "systemts" + "=\"" + ConcernProcessor.timestamp(true) + "\">");
			// The virtual folder has no stored document, so its root and title tab are written by
			// hand.
			cout.print("<concern id=\"--orphans--\">" 
				+ "<tab id=\"info\"><refs id=\"main\"><ref id=\"title\">" + EzcUtils.escapeHtmlQuotes(orphanFolderTitle) + "</ref></refs></tab>"
				);
			

			while (c.hasNext()) {
				Concern child  = c.next2();
				// Null, deleted and trashed children are skipped; the others need only pass
				// shouldInclude.
				if  (child == null || child.isDeleted() || virtualTrashId.equals(child.parentCid))
					continue;					
				if (shouldInclude(response, child)) {
					if (childrenAlreadyOpened == 0) {
						cout.print("<children>");
						childrenAlreadyOpened = 1;
					}

					// Lightweight version
					Element lightConcern =  new Element("child");
					lightConcern.setAttribute("id", child.getId());
					lightConcern.setAttribute("extrabk2", child.getFieldNormalized("extrabk2"));
					lightConcern.setAttribute("subject", child.getField("subject"));
					lightConcern.setAttribute("modifiedts", child.getField("modifiedts"));
					lightConcern.setAttribute("type", child.template);
					Element concernRoot = child.document.getRootElement();
					lightConcern.setContent(concernRoot.clone());
					xmlOutputter.output(lightConcern, cout);
				}
			}
			if (childrenAlreadyOpened != 0)
				cout.print("</children>");
			cout.print("</concern>");

			credentials.writeXml(cout);
			cout.print("</concerns>");

		} catch (Throwable t) {
			response.logError(t);
		}

	}
	
	/**
	 * Lists concerns from the trash index of the current concern that are in the TRASHED state and
	 * pass shouldInclude, in the same lightweight child form that writeConcern uses. Each one gets
	 * its inherited fields before the check.
	 */
	protected void writeTrashConcern(XmlResponse response, PrintWriter cout, String systemTs, UserCredentials credentials, String flowId, Boolean stayLogged) {
		try {
			int childrenAlreadyOpened = 0;
			boolean parentIncluded = false;
		
			IndexCursor c = new IndexCursor();
			// The trash index is keyed by the virtual trash id joined to the current concern id
			// with a colon.
			c.refreshConcern(response, virtualTrashId + ":" + response.getConcernId(), "systemts");
			
			/* Include login info with ticket if any */
			cout.print("<concerns actionversion=\"" + escapeAttribute(flowId) + "\" ezc1=\"" + credentials.getSessionKey() + "\" ezc4=\"" + credentials.getPlaceholder() + "\" ezc5=\"" + credentials.getVersion() + "\" "
					+ "systemts" + "=\"" + ConcernProcessor.timestamp(true) + "\">");
			cout.print("<concern id=\"" + virtualTrashId + "\">" 
					+ "<tab id=\"info\"><refs id=\"main\"><ref id=\"title\">" + EzcUtils.escapeHtmlQuotes(trashTitle) + "</ref></refs></tab>");

			 	while (c.hasNext()) {
			 		Concern trashed = c.next();
			 		if  (trashed == null || trashed.isDeleted()) {
			 			continue;
			 		}
			 		trashed.inheritAll(response);
			 		if (trashedStatus.equals(trashed.state) && shouldInclude(response, trashed)) {
						if (childrenAlreadyOpened == 0) {
							cout.print("<children>");
							childrenAlreadyOpened = 1;
						}

						// Lightweight version
						Element lightConcern =  new Element("child");
						lightConcern.setAttribute("id", trashed.getId());
						lightConcern.setAttribute("extrabk2", trashed.getFieldNormalized("extrabk2"));
						lightConcern.setAttribute("subject", trashed.getField("subject"));
						lightConcern.setAttribute("modifiedts", trashed.getField("modifiedts"));
						lightConcern.setAttribute("type", trashed.template);
						Element concernRoot = trashed.document.getRootElement();
						lightConcern.setContent(concernRoot.clone());
						xmlOutputter.output(lightConcern, cout);
			 		} 
			 	}
					
				if ("19810101000000".compareTo(systemTs) > 0)
					parentIncluded = true;

				if (childrenAlreadyOpened != 0)
					cout.print("</children>");
				cout.print("</concern>");
				
				credentials.writeXml(cout);
				cout.print("</concerns>");

		} catch (Throwable t) {
			response.logError(t);
		}
	}

	/**
	 * Templates are always included, and any other concern needs role visibility. Despite the
	 * parameter name, it is used for normal, orphan and trashed children alike.
	 */
	private boolean shouldInclude(XmlResponse response, Concern trashed) {
		if (trashed.isTemplate())
			return true;
		RoleVisibility roleVisibility = new RoleVisibility(response, trashed);
		
		if (!roleVisibility.isConcernVisible()) {
			// Concern filtered out because user has no access
			return false;				
		}			
		return true;
	}

	/**
	 * Null passes through unchanged, so a missing id prints as the text null inside the
	 * actionversion attribute.
	 */
	private static String escapeAttribute(String value) {
		return value == null ? null : EzcUtils.escapeHtmlQuotes(value);
	}

	/**
	 * Chooses between full folder content and a header-only response. A non-empty flow forces
	 * stayLogged and replaces the filter chain with a fresh one from the response.
	 */
	protected void writeConcernIfNeeded(XmlResponse response, PrintWriter cout, String systemTs, UserCredentials credentials, String desktopVersion, Boolean stayLogged, FilterChain2 filterChain, String flow,
			int baseVersionStamp, String cid, String touch, String regionCoordinates, boolean fromMobile, boolean b) {
		
		try {
			Boolean includeFlow = (flow != null && !"".equals(flow));
			if (includeFlow) {
				stayLogged = true;
				filterChain = FilterChain2.create(response);
			}
			
			// Full content is sent when desktopVersion is "0", when checkVersion returns false for
			// systemTs, when a flow is given, or when regionCoordinates is "0". Otherwise only the
			// session attributes and credentials are written. The modifications argument is true
			// for any desktopVersion other than "0".
			if ("0".equals(desktopVersion) || !ConcernProcessor.checkVersion(response.getConcernId(), systemTs) || includeFlow ||"0".equals(regionCoordinates)) {
				// Renvoyer le contenu du concern
				writeConcern(response, cout, systemTs, credentials, !"0".equals(desktopVersion), stayLogged, filterChain, flow, baseVersionStamp, cid, touch, regionCoordinates, fromMobile, b);
			} else {
				cout.print("<concerns actionversion=\"" + escapeAttribute(cid) + "\" ezc1=\"" + credentials.getSessionKey() + "\" ezc4=\"" + credentials.getPlaceholder() + "\" ezc5=\"" + credentials.getVersion() + "\" "
					+ "systemts" + "=\"" + ConcernProcessor.timestamp(true) + "\">");
				credentials.writeXml(cout);
				cout.print("</concerns>");
			}
		} catch (Throwable t) {
			// On failure, a bare concerns element with a timestamp is appended after whatever was
			// already written.
			response.logError(t);
			cout.print("<concerns systemts=\"" + ConcernProcessor.timestamp(true) + "\"/>");	
		}
}

	/**
	 * Only the defaultreplication report is answered. Arguments pass by position, so compressed
	 * arrives as stayLogged and fullProfile as fromMobile, and unboxing fullProfile requires it to
	 * be non-null.
	 */
	@Override
	public void writeReport(String reportName, PrintWriter cout, String systemTs, UserCredentials credentials,String desktopVersion,
			XmlResponse response, Boolean compressed, FilterChain2 filterChain, String flow,
			int baseVersionStamp, String cid, String touch, String regionCoordinates, Boolean fullProfile, boolean b) {
		
		if ("defaultreplication".equals(reportName)) {
			writeConcernIfNeeded(response, cout, systemTs, credentials,desktopVersion, compressed, filterChain, flow,
					baseVersionStamp, cid, touch, regionCoordinates, fullProfile.booleanValue(), b);
		}
		
	}
}
