/*
 * Runs incoming concern records through a workflow that loads or builds the stored concern,
 * applies the requested action, changes its state, writes its history and saves it. importRecord
 * sends "concern" and "concernrefresh" records to runWorkflow. runWorkflow stores the log tag,
 * concern, user and request in instance fields, counts configured actions, and hands this object,
 * an Action2 whose execute holds the processing, to the storage layer's runAction. execute reads
 * those fields, so runWorkflow must run first on the same instance. execute picks overwrite,
 * create, resync or update handling, and for non-template concerns calls runSteps, which uses
 * processAction and runCustomCalls to run the configured action.
 */
import com.evdavo.ezcnet.CodeCache;
import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.DocumentAccess;
import com.evdavo.ezcnet.EzcDefaultProcessingClass;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.ImportHandler;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.PluginLoader;
import com.evdavo.ezcnet.RoleVisibility;
import com.evdavo.ezcnet.TemplateDateKeeper;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.DrivePreferences;
import com.evdavo.storage.counter.CounterStore;
import com.evdavo.storage.concern.ConcernStore;
import com.evdavo.storage.concern.IndexCursor;
import com.evdavo.storage.kvstorage.Action2;
import com.evdavo.storage.kvstorage.StorageLocator;

import java.util.List;

import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.xpath.XPathFactory;

/**
 * Standard workflow engine.
 * When a user sends a sync request containing a concern, this engine 
 *        - uses a document access object to hold information at different stages of processing
 *        - validates the action if any
 *        - runs the custom processors configured for the action
 *        - updates the concern history
 *        - updates the concern state
 *        - commits the result
 */
public class EzcStdWorkflowEngine extends EzcDefaultProcessingClass implements ImportHandler, Action2 {
	
	/** Log information ref */
	private String logTag;
	/** Concern under manipulation */
	private Concern 	concern;
	/** Current user credentials */
	private UserCredentials currentUser;
	/** Request handle */
	private XmlResponse request;
	
	public EzcStdWorkflowEngine() {
	}
	
	/**
	 * Picks the handler by comparing the processing object id without regard to case, and returns
	 * that handler's code. Any Throwable thrown below is logged on the response and turned into
	 * -999.
	 */
	@Override
	public int importRecord(XmlResponse responseParm,String processingObjectIdParm,Element currentRecordParm) {
		// -730 is the result when the processing object id is neither "concern" nor
		// "concernrefresh", since neither branch then assigns a code.
		int 		errorCode=-730;

		try {
		    
			if("concern".equalsIgnoreCase(processingObjectIdParm)) {
				errorCode=this.processConcern(responseParm, currentRecordParm );
			} else if("concernrefresh".equalsIgnoreCase(processingObjectIdParm)) {
				// Renames the record element so a refresh record carries the same element name as
				// a plain concern record before it is wrapped in a Concern.
				currentRecordParm.setName("concern");
				errorCode=this.processConcernRefresh(responseParm, currentRecordParm);
			}
		} catch(Throwable readError) {
			responseParm.logError(readError);
			errorCode=-999;
		}
		return(errorCode);
	}		

	/**
	 * Wraps the record in a Concern keyed by the response's concern id and returns runWorkflow's
	 * code. The concern id also serves as the log tag, and the response's workspace is passed as
	 * the current user credentials.
	 */
	private int 		processConcern(XmlResponse responseParm,Element currentRecordParm) {
		int 			errorCode=-999;

		Concern concern=new Concern(currentRecordParm,responseParm.getConcernId());
		Log.logWithWriter(responseParm.getConcernId(), "Acquiring thread... " + currentRecordParm.getName(),3,null);
		Log.logWithWriter(responseParm.getConcernId(), "Acquiring thread OK ",3,null);
		
		//Load parameters
		errorCode=this.runWorkflow(responseParm.getConcernId(),new Concern(currentRecordParm,responseParm.getConcernId()),responseParm.getWorkspace(),responseParm);
		
		//Release thread
		Log.logWithWriter(responseParm.getConcernId(), "Releasing thread...",3,null);
		Log.logWithWriter(responseParm.getConcernId(), "Releasing thread OK",3,null);
		return(errorCode);
	}

	/**
	 * Takes the same path as processConcern; the only difference for refresh records is the
	 * element rename done in importRecord.
	 */
	private int         processConcernRefresh(XmlResponse responseParm,Element currentRecordParm) {
		int             errorCode=-999;

		Concern concern=new Concern(currentRecordParm,responseParm.getConcernId());
		Log.logWithWriter(responseParm.getConcernId(), "Acquiring thread... " + currentRecordParm.getName(),3,null);
		Log.logWithWriter(responseParm.getConcernId(), "Acquiring thread OK ",3,null);

		//Load parameters
		errorCode=this.runWorkflow(responseParm.getConcernId(),new Concern(currentRecordParm,responseParm.getConcernId()),responseParm.getWorkspace(),responseParm);

		//Release thread
		Log.logWithWriter(responseParm.getConcernId(), "Releasing thread...",3,null);
		Log.logWithWriter(responseParm.getConcernId(), "Releasing thread OK",3,null);
		
		return(errorCode);
	}
	
	@Override
	public String toString() {
		// Reads the concern field that runWorkflow sets, so the text depends on a prior
		// runWorkflow call.
		return("stdworkflowEngine for " + this.concern.toString());
	}

	/**
	 * Stores the four arguments in fields because execute takes no parameters and reads them from
	 * there. The storage layer's result is returned unchanged, and a non-zero result is also
	 * logged with the concern id.
	 */
	public int runWorkflow(String logTagParm, Concern concernParm,UserCredentials  currentUserParm,XmlResponse requestParm) {
		// Init global variables
		this.logTag = logTagParm;
		this.concern = concernParm;
		this.currentUser = currentUserParm;
		this.request = requestParm;

		// The counted actions come as one string from the SMARTFOLDERS code table. A missing entry
		// becomes the empty string, and then no action is counted.
		String cntReq = CodeCache.getCode(this.request, "SMARTFOLDERS", "concerncountedrequests", false);
		if (cntReq == null) {
			cntReq = "";
		}
		if (this.concern.actionName != null && !"".equals(this.concern.actionName)) {
			// This is a substring test, not a list lookup. With a code of "SUBMIT,APPROVE" the
			// action "APPROVE" is counted, and so would be any action name that appears inside
			// that text.
			if (cntReq.indexOf(this.concern.actionName) >= 0) {
				// Adds one to the REQUESTS counter kept under the request's concern id, before the
				// action runs. The count therefore grows even when processing later fails.
				CounterStore.getInstance().addDelta(this.request.getConcernId(), "REQUESTS", 1L);
			}
		}
		// Passes this object and the value 50 to the storage layer; its return value becomes the
		// workflow result.
		int result = StorageLocator.getStorage().runAction(this, 50);
		if (result != 0) {
			Log.logWithWriter(logTagParm, "Error " + result + " in process request for cid " + concernParm.getId(),
					0, null);
		}
		return result;
	}

	/**
	 * Returns 0 on success or a negative code. On any path past the anonymous check, the MASTERCID
	 * request attribute is set: the target's id on success, the empty string otherwise. Only a
	 * zero code reaches the commit block.
	 */
	@Override
	public int execute() {
		int 		errorCode=0;
        String   masterCid = "";
		Concern targetConcern=null;

		// Decides whether the resulting concern is copied into the response; read from the
		// incoming document below.
		Boolean   immediateFeedback = false;
		//Temp Use
		DocumentAccess	doc 	= new DocumentAccess(this.request);
		//Main execution try catch
		try {

			//Check anonymous user
			if(this.currentUser.isAnonymous()) {
				// Returns before the MASTERCID attribute is written, because this return leaves
				// the method from inside the try.
				return(-501);
			}

			//Set general flags
			Log.logWithWriter(this.logTag, "Processing concern...",3,null);
            // Only the exact value "1" on the incoming root's immediatefeedback attribute turns
            // feedback on; a missing attribute or any other value leaves it off.
            immediateFeedback = "1".equals(this.concern.document.getRootElement().getAttributeValue("immediatefeedback"));
			//Preparation
			doc.setSettings(this.currentUser);
			// The log tag doubles as the root path handed to every ConcernProcessor call made
			// through doc.
			doc.setRootPath(this.logTag);

			// Prepare action if any
			Element actionElement=null;

			//Retrieve concern,create it or resynchronize it depending on the type
			targetConcern=ConcernStore.loadConcernChecked(this.request,this.concern.getId());

			// Overwrite replaces the stored concern with the incoming one through updateConcern.
			// It skips runSteps, so no action, state change or history step runs. A null action
			// type throws here and ends as -999 in the catch below.
			if(this.concern.actionType.equals("OVERWRITE")) {
				Log.logWithWriter(this.logTag, "Processing concern overwrite...",3,null);
				//Overwrite mode, just replace existing concern
				doc.setPrimaryNode(this.concern);
				this.concern.setNodeId(this.logTag);
				doc.setTargetNode(this.concern);
				// Replaces the stored version, so the write is checked against that version
				if(targetConcern!=null) {
					this.concern.setValue(targetConcern.getValue());
				}

				// updateConcern's code is the final result for overwrite; targetConcern is then
				// pointed at the incoming concern so its id becomes the master cid.
				errorCode=ConcernProcessor.updateConcern(doc.getRootPath(), doc,this.concern.isTemplate());
				targetConcern=this.concern;
			} else {
				// Creation fails with -100 when a concern with this id is already stored.
				// Otherwise a template concern is applied through an admin update, while a regular
				// concern is built fresh from its template.
				if(this.concern.actionType.equals("CREATE")) {
					//Initial creation mode
					Log.logWithWriter(this.logTag, "Processing concern creation...",3,null);
					if(targetConcern==null) {
						// Template concerns are not built from another template; the incoming one
						// is applied by an admin update and then serves as its own target.
						if(this.concern.isTemplate()) {
							doc.setPrimaryNode(this.concern);
							errorCode=ConcernProcessor.runAdminUpdate(doc.getRootPath(), doc);
							doc.setTargetNode(this.concern);
							targetConcern=this.concern;
						} else {
							//This one just return the new made concern
							this.makeAuthor(this.request, this.currentUser);
							// An empty incoming id gets a freshly generated id, while a non-empty
							// one is kept, so the client can choose the new concern's id. The new
							// concern is built from the cached template in the "OPEN" state.
							targetConcern=ConcernProcessor.getCachedTemplate(doc.getRootPath(), this.concern.template, "OPEN", "".equals(this.concern.getId()) ? ConcernProcessor.generateId() : this.concern.getId(), this.request, false);
							// Three outcomes: no concern could be built gives -120, a built
							// concern the user may not create gives -500, and otherwise 0.
							errorCode = targetConcern != null ? (mayCreate(targetConcern) ? 0 : -500) : -120;
						}
					} else {
						errorCode=-100;
					}

				} else if(this.concern.isResync() && !this.concern.isTemplate()) {
					Log.logWithWriter(this.logTag, "Processing concern resynchronization...",3,null);
					if(targetConcern==null) {
						//Create the target concern as it does not exist
						this.makeAuthor(this.request, this.currentUser);
						targetConcern=ConcernProcessor.getCachedTemplate(doc.getRootPath(), this.concern.template, "OPEN", "".equals(this.concern.getId()) ? ConcernProcessor.generateId() : this.concern.getId(), this.request, false);
						errorCode = targetConcern != null ? 0 : -120;
					}
				} else {
					Log.logWithWriter(this.logTag, "Processing concern upate...",3,null);
					// An update of a stored concern keeps code 0 and goes to runSteps. A missing
					// template concern is applied by admin update, and a missing regular concern
					// fails with -110.
					if(targetConcern==null) {
						if(this.concern.isTemplate()) {
							//Target is primary at this stage
							doc.setPrimaryNode(this.concern);
							errorCode=ConcernProcessor.runAdminUpdate(doc.getRootPath(), doc);
							doc.setTargetNode(this.concern);
							targetConcern=this.concern;
						} else {
							//unexistant concern and update relevant concern, then not found error
							errorCode=-110;
						}
					}
				}

				//RUN BEGIN MANIPULATION STEPS PREPARATION
	            Log.logWithWriter(this.logTag, "Processing master concern update...",3,null);
				// Runs only when the branch above succeeded. Regular concerns are merged through
				// runSteps, with the stored concern as target and the incoming one as primary.
				// Template concerns, including those that went through the admin update above, are
				// saved as they came.
				if(errorCode == 0) {
					if(! this.concern.isTemplate()) {
						doc.setTargetNode(targetConcern);
						doc.setPrimaryNode(this.concern);
						errorCode=this.runSteps(doc);
					} else {
						//Replace existing concern or create it
						doc.setPrimaryNode(this.concern);
						this.concern.setNodeId(this.logTag);
						doc.setTargetNode(this.concern);
						errorCode=ConcernProcessor.saveConcern(doc.getRootPath(), doc);
					}
				}
			}
			if(errorCode== 0) {
				// Only a successful run names a master cid; a null id is stored as the empty
				// string.
				masterCid = targetConcern.getId() == null ? "" : targetConcern.getId();
			}
			Log.logWithWriter(this.logTag, "Processing concern... end of preparation",3,null);
		} catch(Throwable internalError) {
			//Top level Error
			this.request.logError(internalError);
			errorCode=-999;
		}
		// Written outside the try, so the request attribute is set even when processing failed. In
		// that case it holds the empty string.
		this.request.setAttribute("MASTERCID", masterCid);
		try { 
			// A failed run is only logged; the commit steps below are skipped.
			if(errorCode != 0) {
				Log.logWithWriter(this.logTag, "E: Error Code " + errorCode + " in request for cid " + this.concern.getId(),2,null);
			} else {
				//DB commit
				Log.logWithWriter(this.logTag, "Processing concern... commiting transaction... ",3,null);
				// The commit step records the document's last-modified value as the current size
				// in the drive preferences of the document's context.
				DrivePreferences.getInstance(doc.getContext()).setCurrentSize(doc.getLastModified());
				Log.logWithWriter(this.logTag, "Processing concern... commiting transaction OK ",3,null);

				if(immediateFeedback) {
					Log.logWithWriter(this.logTag, "Processing concern... updating result message... ",3,null);
					// Adds the target concern's root element to the response, so the sender
					// receives the processed concern.
					this.request.addContent(doc.getTargetNode().document.getRootElement());
					Log.logWithWriter(this.logTag, "Processing concern... updating result message OK",3,null);
				}
				if(! this.concern.isTemplate() && masterCid != null && !"".equals(masterCid)) {
                   Log.logWithWriter(this.logTag, "Processing concern... managing asynchronous updates...",3,null);
				}
			}
		} catch(Throwable readOut) {
			Log.logWithWriter(this.logTag, "E: Internal Error Processing Concern request for cid " + masterCid ,0,null);
			Log.logExceptionFor(readOut,this.logTag);
		}

		return(errorCode);
	}


	/**
	 * The right of the creation action (its enabled roles) is held on the parent folder named by the
	 * template's parentcid formula, shares inherited, or by the user alone at the top; a field of
	 * the request itself grants none (ConcernProcessor.checkAccess passes once a field is merged).
	 */
	private boolean mayCreate(Concern created) {
		Element header = created.document.getRootElement().getChild("header");
		// The template's parentcid element names the parent folder in its get attribute as a path.
		// Every "#ref:" is removed before the path is resolved on the incoming concern, so
		// "#ref:info.main.parent" is looked up as "info.main.parent".
		String path = header.getChild("parentcid") == null ? null : header.getChild("parentcid").getAttributeValue("get");
		Element ref = path == null ? null : this.concern.findElementByPath(this.request, path.replace("#ref:", ""));
		String parent = ref == null ? "" : ref.getTextNormalize();
		// An empty or unresolved parent makes the new concern hold the rights itself. A parent id
		// that loads nothing, or a failed share inheritance, denies creation.
		Concern holder = "".equals(parent) ? created : ConcernStore.loadConcernPlain(this.request, parent);
		if (holder == null || holder.inheritAll(this.request) != 0)
			return false;
		// The first action whose name equals the requested action, or is DEFAULT in any case,
		// decides; a missing enabled attribute means "admin". When no action matches, creation is
		// allowed. A header without an actions child throws here, which execute turns into -999.
		for (Element action : header.getChild("actions").getChildren("action"))
			if (this.concern.actionName.equals(action.getAttributeValue("name")) || "DEFAULT".equalsIgnoreCase(action.getAttributeValue("name")))
				return new RoleVisibility(this.request, holder).isAllowed(action.getAttributeValue("enabled") == null ? "admin" : action.getAttributeValue("enabled"));
		return true;
	}

	private void makeAuthor(XmlResponse requestParm,UserCredentials userParm) {
       // Adds "author" to the user's existing roles through EzcUtils.addItem and logs the change
       // under the request's concern id.
       userParm.setRoles(EzcUtils.addItem(userParm.getRoles(),"author"));
       Log.logWithWriter(requestParm.getConcernId(), "User " + userParm.getUserId() + " has been made author for the creation process", 3, null);
	}

	/**
	 * Runs the final query for the document on its context.
	 * @param doc
	 * @return
	 * 		0 if OK
	 */
	int closeIfSigned(DocumentAccess doc) {
		// The query's code becomes runSteps' final result, although observers are still notified
		// after it returns.
		return doc.getContext().executeQuery(doc);
	}
	
	/**
	 * Runs workflow steps for concern processing.
	 * 
	 * @return  status code
	 */
	protected int runSteps(DocumentAccess doc){
		// -999 is kept only when the first early check fails before any step has set a result.
		int result = -999;

		long newStamp=0;

        Log.logWithWriter(doc.getRootPath(), "Processing concern...STEP PRE-0...", 3, null);

        // Takes the snapshot before any change; STEP 7 compares the target's tree timestamp and
        // extraBk2 against it to decide whether to reset the tree timestamp.
        doc.refreshSnapshot();

		//Save current history as version holder
        doc.setVersionHolder(doc.getTargetNode().getHistory());

		//Create new modification stamp
		newStamp=doc.getTargetNode().getChangeCounter();
		newStamp++;
		doc.setTimestamp(newStamp);

        Log.logWithWriter(doc.getRootPath(), "Processing concern...STEP 0...", 3, null);
		//STEP 0, of Concern refresh
		//Check root timestamp against template timestamp
		// The keeper knows only the templates it watches, once its first pass is done (null before)
		String templateTs = TemplateDateKeeper.lookupTimestamp(doc.targetNode.template);
		// The template-driven refresh runs only when the target is not dirty and its system
		// timestamp sorts before the template's. The comparison is textual, so both timestamps
		// must sort in time order.
		if(!doc.targetNode.dirty && templateTs != null && doc.targetNode.systemTs.compareTo(templateTs) < 0) {
			//Template has changed and target concern should be updated accordingly
			ConcernProcessor.refreshState(doc.getRootPath(), doc);
		}

		Log.logWithWriter(doc.getRootPath(), "Processing concern...STEP 1...", 3, null);
		//STEP 1, of Concern refresh
		if (doc.targetNode.dirty) {
			result = ConcernProcessor.processTabUpdates(doc.getRootPath(), doc,false);
			if(result != 0) {
				return(result);
			}
		}
		
		// Temporarily replace detail element with target header
		Element detailElement=doc.getDetailElement();
		Element headerElement = doc.targetNode.document.getRootElement();
		// A target without a root element stops with -999.
		if(headerElement == null) {
			return(-999);
		} else {
			headerElement = headerElement.getChild("header", doc.targetNode.getNamespace());
		}
		doc.setDetailElement(headerElement);
		ConcernProcessor.recomputeParentCid(doc.getRootPath(), doc);
		doc.setDetailElement(detailElement);

		//Do inherit values now
		result = doc.targetNode.inheritFields(doc.getContext(),true);
		if(result != 0) {
			return(result);
		}

		//Load auxilliary history groups for saved concern
		doc.loadGroups();

		Log.logWithWriter(doc.getRootPath(), "Processing concern...STEP 2...", 3, null);
		//STEP 2
		result = ConcernProcessor.processTabUpdates(doc.getRootPath(), doc,false);
		if(result != 0) {
			return(result);
		}


		//STEP 3 (user action)
		Log.logWithWriter(doc.getRootPath(), "Processing concern...STEP 3...", 3, null);

		// processAction may leave a chained action name in the document's template, which the loop
		// below then plays.
		result = this.processAction(doc);
		if(result != 0) {
			return(result);
		}

		int  loopCount=0;
		// Loop through any custom action on self
		while(!"".equals(doc.getTemplate()) && loopCount < 20) {
			loopCount++;
			Log.logWithWriter(doc.getRootPath(), "Processing concern...looping on STEP 3...", 0,null);
			result = this.processAction(doc);
			if(result != 0) {
				return(result);
			}
		}

		// A template still set after 20 chained passes counts as an endless chain and fails with
		// -999, before any state change or write.
		if(!"".equals(doc.getTemplate())) {
			Log.logWithWriter(doc.getRootPath(), "Processing concern...endless loop in STEP 3 for cid " + doc.getTargetNode().getId(),0,null);
			return(-999);
		}


		// The flag comes from the matched action's nosave attribute. When it is set, the state
		// change, history and write steps are all skipped and 0 is returned.
		if(doc.getResultFlag()) {
			//Early RETURN FOR USER EVENTS
			return(0);
		}

        Log.logWithWriter(doc.getRootPath(), "Processing concern...STEP 4...", 3, null);
		//STEP 4, set the primary node as parent node
        doc.setParentNode(doc.getPrimaryNode());

        Log.logWithWriter(doc.getRootPath(), "Processing concern...STEP 5...", 3, null);
		//STEP 5, update state machine
		result = ConcernProcessor.changeState(doc.getRootPath(), doc);
		if(result != 0) {
			return(result);
		}
		//Forbid any new transition
		doc.revokeAdmin();

		// runCustomCalls marks the document ready after each processor it runs. A document that is
		// not ready returns 0 here without finishing, stamping or writing the target.
		if(! doc.isReady()) {
			return(0);
		}

		//Normalize title and prefix it if another concern already uses it for the reference cid
		if (doc.targetNode.isSmartTemplate()) {
			try {
				// An empty or missing reference cid falls back to the node id, since root items
				// are indexed under it.
				String refcid = doc.targetNode.getFieldTextRaw(doc.getContext(), "info.main.reference.cid");
				// Root items are indexed under the drive (node) id
				if (refcid == null || "".equals(refcid))
					refcid = doc.targetNode.getNodeId();
				Element refElement = doc.targetNode.findElementByPath(doc.getContext(),"info.main.title");
				String title = refElement.getTextTrim();
				String cTitle = Concern.toPath(title);
				if(!cTitle.equals(title)) {
					refElement.setText(cTitle);
					title = cTitle;
				}
				// Looks up a concern with the same title under the reference cid. Finding the
				// target itself does not count, so a re-save of an unchanged title keeps it as is.
				Concern exCons = new IndexCursor().loadConcernByName(doc.getContext(), refcid, title, null, false);
				if (exCons != null && !exCons.getId().equals(doc.targetNode.getId())) {
					// Prefixes the title with today's timestamp, using "-" as separator, so the
					// two concerns no longer share a title.
					refElement.setText(EzcUtils.daysOffsetTimestampWithSeparator(0,false, "-") + title);
				}
			} catch (Exception x) {
				Log.logException(x);
				return -100;
			}
		}

		//STEP 6
		Log.logWithWriter(doc.getRootPath(), "Processing concern...STEP 6...", 3, null);
		// finish runs after the state change and title handling; a non-zero code stops before the
		// target is stamped or written.
		result = ConcernProcessor.finish(doc.getRootPath(), doc);
		if(result != 0) {
			return(result);
		}

		Log.logWithWriter(doc.getRootPath(), "Processing concern...STEP 7...", 3, null);
		//STEP 7, prepare concern object for write
		doc.targetNode.setSystemTs(ConcernProcessor.timestamp(true));
		// Resets the tree timestamp when the tree timestamp or extraBk2 differ from the snapshot
		// taken at the start, or when the target is still dirty.
		if(!doc.getSnapshotNode().treeTs.equals(doc.targetNode.treeTs) || !doc.getSnapshotNode().extraBk2.equals(doc.targetNode.extraBk2) || doc.targetNode.dirty) {
			doc.targetNode.resetTreeTs();
		}
		//Setting always version
		doc.getTargetNode().updateVersionAttrs(doc.getContext(),doc.getVersion());

		// Stamps the inserted lines using the target's modifiedts field and the system timestamp
		// set just above.
		ConcernProcessor.stampInsertedLines(doc.getRootPath(), doc, doc.getTargetNode().getField("modifiedts"), doc.getTargetNode().systemTs);

		// Build history
		result = ConcernProcessor.buildHistory(doc.getRootPath(), doc);
		// A history failure stops before the counter and header are written, so the stored concern
		// keeps its old state.
		if(result != 0) {
			return(result);
		}
		// Puts the version holder, set from the target's history at the start of the steps, back
		// as the target's history after buildHistory has run.
		doc.targetNode.setHistory(doc.getVersionHolder());

		// Final db write
		doc.targetNode.setChangeCounter(newStamp);
		// Writes the header with the incremented change counter; the query run by closeIfSigned
		// follows.
		doc.targetNode.writeHeader();

		result = closeIfSigned(doc);

		Log.logWithWriter(doc.getRootPath(), "Processing concern...STEP 8...", 3, null);
		Log.logWithWriter(doc.getRootPath(), "Processing concern...STEP 9...", 3, null);
		// Observers are notified for every action except "#BLINDREFRESH". In the shown code this
		// is the only place where a blind refresh differs from "#REFRESH", since processAction
		// treats both alike.
		if(!doc.getLabel().equals("#BLINDREFRESH")) {
			ConcernProcessor.notifyObservers(doc.getRootPath(), doc);
		}

		Log.logWithWriter(doc.getRootPath(), "Processing concern...done", 3, null);
		//Return good result
		return(result);
	}
		
		/**
		 * Processes all custom calls.
		 * @param custRoot
		 * 			Parent XML element containing custom tags.
		 * @param playOnlyPlayAllChecked
		 * 			if true, then only processors flagged as playonrtactions are played.
		 * @param isrefresh 
		 * 			if at true, processors flagged as skiponrefresh are skipped to avoid loop
		 * @return
		 * 		Error code
		 */
		@SuppressWarnings("unchecked")
		private int runCustomCalls(DocumentAccess doc,Element custRoot, Boolean playOnlyPlayAllChecked, Boolean isrefresh) {
			
			String customClass;
			String customId;
			String customCallValue;
			
			// Children run in document order. A condition element stores its outcome as a request
			// attribute, so it must come before any custom element whose condition attribute names
			// it. Children named neither "custom" nor "condition" are ignored.
			for (Object ocustCall : custRoot.getChildren()) {
				Element custCall = (Element)ocustCall;
				String playall = custCall.getAttributeValue("playonrtactions");
				String skiponrefresh = custCall.getAttributeValue("skiponrefresh");
				// With playOnlyPlayAllChecked only children whose playonrtactions is exactly "1"
				// run. With isrefresh, children whose skiponrefresh is "1" are skipped. For
				// example, a refresh skips a child with skiponrefresh="1" even when it has
				// playonrtactions="1".
				if ( (playOnlyPlayAllChecked && !"1".equals(playall))  || (isrefresh && "1".equals(skiponrefresh)) ){
					continue;
				}
				customClass = custCall.getAttributeValue("class");
				// Missing class and id attributes become empty strings before they reach
				// ConcernProcessor.runProcessor.
				customClass = customClass == null ? "" : customClass;
				customId = custCall.getAttributeValue("id");
				customId = customId == null ? "" : customId;
				customCallValue = custCall.getTextNormalize();
				if ("custom".equals(custCall.getName())) {
			        String requiredSignature = custCall.getAttributeValue("requiredsignature");
			        requiredSignature = requiredSignature == null ? "" : requiredSignature;
			        String requiredCancelledSignature = custCall.getAttributeValue("requiredcancelledsignature");
					requiredCancelledSignature = requiredCancelledSignature == null ? "" : requiredCancelledSignature;
			        String gateCondition = custCall.getAttributeValue("condition");
					gateCondition = gateCondition == null ? "" : gateCondition;

			        // Check for back-end condition
			        if (("".equals(gateCondition) && doc.matchesInclude(requiredSignature) && doc.matchesExclude(requiredCancelledSignature)) ||
			            (!"".equals(gateCondition) && doc.matchesInclude(requiredSignature) && doc.matchesExclude(requiredCancelledSignature) && this.getElement(doc, gateCondition))) {
				        // The first processor returning non-zero aborts the remaining children and
				        // is passed up to processAction.
				        int result = ConcernProcessor.runProcessor(doc.getRootPath(), doc, customClass, customId, customCallValue);
			            if(result != 0) {
							return(result);
						}
				        // Marks the document ready, which runSteps requires before it finishes and
				        // writes the target.
				        doc.setReady(true);
				     }
			      
				} else if ("condition".equals(custCall.getName())) {
					String id = custCall.getAttributeValue("get");
					String cond =  custCall.getAttributeValue("condition");
					// Evaluates the named condition now, so that later custom elements can test it
					// through getElement.
					this.evaluateCondition(doc, custCall.getAttributeValue("class"), id, cond);
				}
			}
			return 0;
		}

		private void evaluateCondition(DocumentAccess doc, String customClass, String customId, String condition) {
			// Does nothing when the condition name or the processor id is missing or empty; no
			// attribute is then stored for it.
			if (condition == null || "".equals(condition) || customId == null || "".equals(customId)) {
				return ;
			}
    		ImportHandler objectTemp = null;
    		try {
				// The processor is loaded from the class and a prefix derived from the id. A
				// loader error code or a thrown error leaves objectTemp null, so no outcome is
				// stored and later tests of the condition fail.
				PluginLoader pluginLoader=new PluginLoader(doc.getContext(), customClass,ConcernProcessor.getPrefix(customId));
				if(pluginLoader.getErrorCode()==0) {
					objectTemp = pluginLoader.getProcessor();
				}
			} catch (Throwable e) {
				doc.getContext().logError(e);
			}
    		if (objectTemp != null) {
    			// The processor's describeAccess reply is reduced to a flag: exactly "1" stores
    			// "1", and anything else, null included, stores "0".
    			String evaluation = objectTemp.describeAccess(doc, customId, "");
    			Boolean bval = "1".equals(evaluation);
    			// Stored on the request context under "CONDITION:" plus the condition name, so the
    			// outcome lasts for the rest of the request, chained action passes included.
    			doc.getContext().setAttribute("CONDITION:" + condition, bval ? "1" : "0");
    		}
    		return ;
		}

		private Boolean getElement(DocumentAccess doc, String condition) {
	        // Returns true only for a stored "1"; a condition that was never evaluated counts as
	        // false.
	        return "1".equals((String) doc.getContext().getAttribute("CONDITION:" + condition));
		}
	    /**
	     * Handles concern updates with action validation.
	     *
	     * @param doc the document access holding the concern update request
	     *
	     * @return  status
	     */
	    public int processAction(DocumentAccess doc) {
	        int         errorCode = -999;
	        String      savedcustom = "";
	        String      custAnonymous = "", validname = "";
	        String      actionName;
	        Boolean     loop = false;
	        try {
	            // loop if self referencing ?
	            if("".equals(doc.getTemplate())) {
	                // Normal case
	                actionName = doc.primaryNode.actionName;
	                custAnonymous = doc.primaryNode.actionText;
	                loop = false;
	                Log.logWithWriter(doc.getRootPath(), "Processing normal concern action " + actionName, 3,
	                    null);
	            } else {
	                // loop case
	                actionName = doc.getTemplate();
	                Log.logWithWriter(doc.getRootPath(), "Processing LOOP concern action " + actionName, 3,
	                    null);
	                loop = true;
	            }
	            //ALWAYS Reset template in order to avoid infinite chaining
	            doc.setTemplate("");
	            // Prepare action if any, do it on target template
	            Element actionElement = doc.targetNode.document.getRootElement();
	            // Actions are looked up in the target's header, taken from its root in the
	            // target's namespace.
	            actionElement = actionElement.getChild("header", doc.targetNode.getNamespace());
	
	            // An empty action name fails with -620; the template has already been cleared, so
	            // no chain continues.
	            if("".equals(actionName)) {
	                return (-620);
	            }
	
	            String targetState = "";
	
	            // Sets the status with an empty state before any branch is chosen.
	            ConcernProcessor.setStatus(doc.getRootPath(), doc, "",true);
	
	            // Here, check for #CHAT #FILEUPLOAD #WALL special actions. If found then apply specific action
	            if ("#CHAT".equals(actionName) || "#FILEUPLOAD".equals(actionName) || "#WALL".equals(actionName)) {
	                if ("anonymous".equalsIgnoreCase(doc.settings.getUserId())) {
	                    return -501;
	                }
	                Log.logWithWriter(doc.getRootPath(), "Processing chat/fileupload concern action " + actionName,3,null);
	                Element preprocessingElement =
	                        actionElement.getChild("processing", doc.targetNode.getNamespace());
	                if (preprocessingElement != null) {
	                    errorCode = this.runCustomCalls(doc, preprocessingElement, true, false);
	                    if(errorCode != 0) {
	                        return(errorCode);
	                    }
	                }
	                preprocessingElement =
	                        actionElement.getChild("postprocessing", doc.targetNode.getNamespace());
	                if (preprocessingElement != null) {
	                    errorCode = this.runCustomCalls(doc, preprocessingElement, true, false);
	                    if(errorCode != 0) {
	                        return(errorCode);
	                    }
	                }
	                // Feed doc name and source for history saving
	                doc.setLabel(actionName);
	                doc.setName(doc.targetNode.state);
	                ConcernProcessor.setStatus(doc.getRootPath(), doc, "",true);

	                // Wall posts also send a message through the macro expander. Its body lists
	                // the file references of the incoming concern, each followed by "[[br/]]", so
	                // "a.pdf" and "b.pdf" give "a.pdf[[br/]]b.pdf[[br/]]". An XPath error leaves
	                // the list empty or partial and does not stop the send.
	                if ("#WALL".equals(actionName)) {
				        com.evdavo.ezcnet.concern.ConcernMacroExpander mexp =
				               new com.evdavo.ezcnet.concern.ConcernMacroExpander(doc.getContext(), doc.targetNode );
				        String trailer = "";
				        try {
				        	List<Element>  refs = XPathFactory.instance().compile("/concern//ref[@type='files']", Filters.element()).evaluate(doc.primaryNode.document);
				        	for (Element ref : refs) {
				        	   trailer += ref.getTextNormalize() + "[[br/]]";
				        	}
				        } catch (Exception e) {
				        }
				        mexp.setSubject("Booklet wall updated");
				        mexp.setBody("A new message has been posted on the wall of this booklet." +
				                        "[[br/]][[br/]][[SUMMARY/]][[br/]][[br/]]" +
				                          "Message content:[[br/]]" + trailer + "[[br/]][[br/]]" + 
				                          "You may access the booklet by clicking on the link below." +
				                            "[[br/]][[br/]][[CONCERNLINK/]]" );
				        mexp.setGreetings(true);
				        mexp.setTemplateType("WALL");
				        mexp.getDeskBaseUrl();
				        mexp.send();
	                }
	
	                //FULL RETURN
	                return(0);
	            }
	
	            // Check for generic delete processing
	            //..DELETE
	            if("#DELETE".equals(actionName)) {
				if(!ConcernProcessor.checkAccess(doc.getRootPath(), doc,"admin")) {
					return(-501);
				}
	                Log.logWithWriter(doc.getRootPath(), "Processing delete concern action " + actionName, 3,
	                    null);

	                // Feed doc name and source for history saving
	                doc.setLabel(actionName);
	                doc.setName(doc.targetNode.state);
	                ConcernProcessor.addHistoryLine(doc.getRootPath(), doc, actionName, "DELETED", false);

	                // Change state anyway
	                ConcernProcessor.setStatus(doc.getRootPath(), doc, "",false);
	                doc.targetNode.dbState="**DELETED**";
					// Full return within action
	                return(0);
	            }
	
	            //..REFRESH
	            if("#REFRESH".equals(actionName) || "#BLINDREFRESH".equals(actionName) ) {
				if(!ConcernProcessor.checkAccess(doc.getRootPath(), doc,"admin")) {
					return(-501);
				}
	                if(actionElement == null) {
	                    //template error
	                    return (-615);
	                }
	                Log.logWithWriter(doc.getRootPath(), "Processing refresh concern action " + actionName, 3, null);

	               //Process preprocessing stage if any
	                Element preprocessingElement =
	                    actionElement.getChild("processing", doc.targetNode.getNamespace());
	                if(preprocessingElement != null) {
	                    errorCode = this.runCustomCalls(doc, preprocessingElement, false,true);
	                    if(errorCode != 0) {
	                        return(errorCode);
	                    }
	                }
	
	                preprocessingElement = actionElement.getChild("postprocessing", doc.targetNode.getNamespace());
	                if(preprocessingElement != null) {
	                    errorCode = this.runCustomCalls(doc, preprocessingElement, false,true);
	                    if(errorCode != 0) {
	                        return(errorCode);
	                    }
	                }
	
	                // Feed doc name and source for history saving
	                doc.setLabel(actionName);
	                doc.setName(doc.targetNode.state);

	                ConcernProcessor.setStatus(doc.getRootPath(), doc, "",false);
	                doc.targetNode.dbState="";

	                // Full return
	                return(0);
	            }

	            // A target template without a header fails with -615.
	            if(actionElement == null) {
	                //template error
	                return (-615);
	            }
	
	            // The resync flag of the incoming concern selects which actions can match below
	            // and turns the history line into RESYNC.
	            Boolean refresh = doc.getPrimaryNode().isResync();
	            //Normal case for concern, searches if action exists among possible actions (compatible with resync)
	            Element actionsElement = actionElement.getChild("actions", doc.targetNode.getNamespace());
	            String version;
	
	            if(actionsElement != null) {
	                Log.logWithWriter(doc.getRootPath(), "Looking for action... " + actionName, 3, null);
	
	                for(Object field : actionsElement.getChildren("action",doc.targetNode.getNamespace())) {
	                    Element fieldElement = (Element)field;
	                    validname = fieldElement.getAttributeValue("name");

	                    //Explicitely filter out not sync concern in refresh mode
	                    if((refresh == ("1".equals(fieldElement.getAttributeValue("resync"))) && (actionName.equals(validname)|| validname.equalsIgnoreCase("DEFAULT")))) {
	                        Log.logWithWriter(doc.getRootPath(), "Action  " + actionName
	                            + " found in allowed action list, checking rigths...", 3, null);

	                        //Set visibility
	                        String visible = fieldElement.getAttributeValue("visible");
	                        visible = visible == null ? "all" : "".equals(visible) ? "all" : visible;

	                        //Set admin enabling
	                        String enabled = fieldElement.getAttributeValue("enabled");
	                        enabled = enabled == null ? "admin" : "".equals(enabled) ? "admin" : enabled;

	                        //Set who can do the action
	                        String todo = fieldElement.getAttributeValue("todo");
	                        todo = todo == null ? "none" : "".equals(todo) ? "none" : todo;

	                        //Set version increase and new version name
	                        version = fieldElement.getAttributeValue("version");
	                        // A missing version attribute means "0". "1" asks for a version
	                        // increment and "SKIP" for a skip, both passed to incrementVersion.
	                        version = version == null ? "0" : version;

	                        //Check for increment
	                        Boolean incrementPlus = "1".equals(version);
	                        Boolean incrementSkip = "SKIP".equals(version);

	                        if(!ConcernProcessor.checkAccess(doc.getRootPath(), doc,enabled) && !ConcernProcessor.checkAccess(doc.getRootPath(), doc,todo) && !loop) {
	                            //Return Not Authorized action
	                            Log.logWithWriter(doc.getRootPath(), "User not enabled for action", 3, null);
	                            return (-500);
	                        }

	                        //Set ending target state
	                        targetState = fieldElement.getAttributeValue("target");
	                        targetState = targetState == null ? "" : targetState;
	                        String classcall = fieldElement.getAttributeValue("class");

	                        Log.logWithWriter(doc.getRootPath(), "Action  " + actionName + " enabled for user"
	                            + doc.getSettings().getUserId() + ", computing target state for " + targetState, 3,
	                            null);

	                        classcall = classcall == null ? "" : classcall;
	                        // Compute target state
	                        String newState = ConcernProcessor.computeState(doc.getRootPath(), doc, classcall, targetState);
	                        Log.logWithWriter(doc.getRootPath(), "Action target state = " + actionName, 3, null);
	                        if(newState.startsWith("ACTION:")) {
	                            Log.logWithWriter(doc.getRootPath(), "Set LOOP action = " + newState.substring(7), 3, null);
	
	                            // substring(7) drops the seven-character "ACTION:" prefix, so
	                            // "ACTION:NOTIFY" chains "NOTIFY".
	                            doc.setTemplate(newState.substring(7));
	                            targetState = "";
	                        	} else if (!(newState.equals("") || newState.equals("SOURCE")) || !refresh) {
	                        	if (newState.equals("SAME")) {
	                        		targetState = "";
	                                Log.logWithWriter(doc.getRootPath(), "Set SAME target state", 3, null);
	                        	} else {
	                        		targetState = newState;
	                                Log.logWithWriter(doc.getRootPath(), "Set target state = " + targetState, 3, null);
	                        	}
	                        } else {
	                             targetState = doc.getPrimaryNode().actionTarget;
	                             Log.logWithWriter(doc.getRootPath(), "Set SOURCE target state = " + targetState, 3, null);
	                        }

	                        //Set label
	                        String custName = fieldElement.getAttributeValue("label");
	                        custName = custName == null ? "" : custName;
	                        String anonymousFlag = fieldElement.getAttributeValue("anonymous");
	                        anonymousFlag = anonymousFlag == null ? "" : anonymousFlag;

	                        //Set discrete update
	                        String disc = fieldElement.getAttributeValue("nosave");
	                        disc = disc == null ? "0" : disc;
	                        Boolean discrete = "1".equals(disc);
	                        //Set nolog update
	                        String nolog = fieldElement.getAttributeValue("nolog");
	                        nolog = nolog == null ? "0" : nolog;
	                        Boolean logless = "1".equals(nolog);
	                        // nosave="1" sets the result flag, which makes runSteps return right
	                        // after the action, before any state change or write.
	                        doc.setResultFlag(discrete);

	                        //Set don't update original state if empty
	                        String dontstate = fieldElement.getAttributeValue("cancelempty");
	                        dontstate = dontstate == null ? "" : dontstate;

	                        //Set message to write in history line
	                        String custMessage = fieldElement.getAttributeValue("msg");
	                        custMessage = custMessage == null ? "" : custMessage;
	                        // Default is label
	                        custMessage = "".equals(custMessage) ? custName : custMessage;
	                        //Resync case, set version from previous version
	                        if(refresh) {
	                            version = doc.getPrimaryNode().getVersion();
	                            if(!"".equals(version)) {
	                                doc.setVersion(version);
	                            }
	                        } else {
	                            if(!actionName.startsWith("#")) {
	                                doc.incrementVersion(incrementPlus,incrementSkip);
	                            }
	                        }
	                        //Process first preprocessing stage if any
	                        Log.logWithWriter(doc.getRootPath(), "Processing common custom calls...", 3, null);
	
	                        // Processors run in three stages: the header's processing element,
	                        // then the matched action's own children, then postprocessing. The
	                        // first non-zero code aborts before feedback, history and state are
	                        // written.
	                        Element preprocessingElement =
	                            actionElement.getChild("processing", doc.targetNode.getNamespace());
	                        if(preprocessingElement != null) {
	                            errorCode = this.runCustomCalls(doc, preprocessingElement, false,false);
	                            if(errorCode != 0) {
	                                return(errorCode);
	                            }
	                        }
	
	                        Log.logWithWriter(doc.getRootPath(), "Processing action custom calls...", 3, null);
	                        // Process action calls
	                        errorCode = this.runCustomCalls(doc,fieldElement, false,false);
	                        if(errorCode != 0) {
	                            return(errorCode);
	                        }
	
	                        //Process postprocessing stage if any
	                        preprocessingElement = actionElement.getChild("postprocessing", doc.targetNode.getNamespace());
	                        if(preprocessingElement != null) {
	                            errorCode = this.runCustomCalls(doc, preprocessingElement, false,false);
	                            if(errorCode != 0) {
	                                return(errorCode);
	                            }
	                        }
	                        Log.logWithWriter(doc.getRootPath(), "Processing all custom calls OK", 3, null);

	                        //Write back message to sender
	                        String label = fieldElement.getAttributeValue("returnlabel");
	                        label = label == null ? "" : label;
	                        String returnPath = fieldElement.getAttributeValue("returnpath");
	                        returnPath = returnPath == null ? "" : returnPath;
	                        // When returnpath is set, the text read from that path, trimmed, is
	                        // shown to the sender under the returnlabel text.
	                        if (!"".equals(returnPath)) {
	                            Log.logWithWriter(doc.getRootPath(), "Writing feedback...", 3, null);
	                            String message = doc.readJoined(returnPath).trim();
	                            if (doc.getContext() != null) {
	                                doc.getContext().addDisplay(label, message);
	                            }
	                        }

	                        //Finally write location
	                        targetState=targetState==null?"":targetState;
	
	                        // Feed doc name and source for history saving
	                        doc.setLabel(actionName);
	                        doc.setName(doc.targetNode.state);
	                        doc.setSource(custMessage);

                            // The document is locked for every action except those flagged nolog
                            // or starting with "#".
                            if (!logless && !actionName.startsWith("#")) {
	                            doc.setLocked(true);
                            }

	                        Log.logWithWriter(doc.getRootPath(), "Processing History...", 3, null);
	                        //Write history line
	                        if(refresh) {
	                            ConcernProcessor.insertHistoryLine(doc.getRootPath(), custAnonymous, doc, "RESYNC", custMessage, "1".equals(anonymousFlag));
	                        } else {
	                            ConcernProcessor.insertHistoryLine(doc.getRootPath(), custAnonymous, doc,
	                                actionName, custMessage,"1".equals(anonymousFlag));
	                        }
	
	                        //Replace state in doc
	                        Log.logWithWriter(doc.getRootPath(), "Processing State Change...", 3, null);
	                        // Writes the target state; a cancelempty of "1" is passed as the flag
	                        // that controls whether an empty target state updates the stored
	                        // state.
	                        ConcernProcessor.setStatus(doc.getRootPath(), doc, targetState,"1".equals(dontstate));
	
	                        // Resynchronized concerns are marked hidden after their state is set.
	                        if(refresh) {
	                            Log.logWithWriter(doc.getRootPath(), "Marking for resync...", 3, null);
		                            doc.setHidden(true);
	                        }
	                       return(0);
	                    }
	                }
	                // No action matched the name and resync flag, so -700 is returned; a header
	                // without an actions element gives the same code.
	                Log.logWithWriter(doc.getRootPath(), "Action not found in state configuration", 0, null);
	                return (-700);
	            } else {
	                //template error
	                Log.logWithWriter(doc.getRootPath(), "Action not found in state configuration", 0, null);
	                return (-700);
	
	            }
	        } catch(Throwable othererror) {
	           // Any Throwable is logged on the request context and reported as -999.
	           doc.getContext().logError(othererror);
	           errorCode = -999;
	            //Unknow internal error
	        }
	        return(errorCode);
	    }

}
