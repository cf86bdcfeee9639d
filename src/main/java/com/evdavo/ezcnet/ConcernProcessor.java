/*
 * Applies XML command requests and template-driven updates to concern documents held by a
 * DocumentAccess, then stamps them, records history and commits them. processCommands hands each
 * child command, after an anti-loop check in processCommand, to CommandProcessor. Update paths
 * such as saveConcern, updateConcern, changeState and refreshState run checkAccess and
 * processTabUpdates → processRefs → mergeElement, copying ref content from the access's primary
 * node into its target node before finishConcern, the history helpers and commitStatus. Templates
 * come from a static Guava cache keyed "cid/template" and are copied before use. Other static
 * helpers build UTC timestamps and time-based ids, locate elements by tab/refs/ref ids, and
 * delegate replication and config output to plugins.
 */
package com.evdavo.ezcnet;

import com.fasterxml.uuid.EthernetAddress;
import com.fasterxml.uuid.Generators;
import com.fasterxml.uuid.impl.TimeBasedGenerator;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.evdavo.storage.concern.ConcernStore;
import com.evdavo.storage.concern.IndexCursor;
import com.evdavo.storage.drive.DriveManager;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPath;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

/**
 * Holds only static members, so the template cache, the id generator and the compiled XPath
 * expression below are shared by every caller in the JVM.
 */
public class ConcernProcessor {

    public static int counter = 1;
    /**
     * Keyed by "cid/template" strings and filled by ResourceCacheLoader; it is created lazily by
     * initCache, so every reader must call initCache first.
     */
    private static LoadingCache concernCache = null;

    /**
     * Builds the cache only once; entries expire five minutes after their last read, so an
     * untouched template is reloaded through ResourceCacheLoader on its next request.
     */
    private static void initCache() {
        if (concernCache != null) {
            return;
        }
        concernCache = CacheBuilder.newBuilder()
                .expireAfterAccess(5, TimeUnit.MINUTES)
                .build(new ResourceCacheLoader());
    }

    /**
     * Created on the first generateId call from a network interface's hardware address, then
     * reused for every later id.
     */
    private static TimeBasedGenerator uuidGenerator = null;

    /**
     * Returns a 40-character id: the fixed "0000" prefix followed by the 36-character text form of
     * a time-based UUID. processRefs uses it to give replicated ref instances a permanent id.
     */
    public static String generateId() {
        if (uuidGenerator == null) {
            uuidGenerator = Generators.timeBasedGenerator(EthernetAddress.fromInterface());
        }
        return "0000" + uuidGenerator.generate().toString();
    }

    // Process an action Request dispatching all commands one by one
    public static int processCommands(String prefix, Element requestRoot, XmlResponse ctx) {
        // Returns -501 for anonymous users, -999 when anything throws, otherwise the code produced
        // by the command or batch rules below.
        UserCredentials sctx = ctx.getWorkspace();
        int retCode = 0;
        String ret = "";
        try {
            if (sctx.isAnonymous()) {
                return -501;
            }

            // The fouid attribute names the calling desk; it is stored on the response (empty when
            // absent) and removed before dispatch, so neither the batch loop nor processCommand
            // sees it as command data.
            String deskName = requestRoot.getAttributeValue("fouid");
            ctx.setDeskName(deskName == null ? "" : deskName);
            requestRoot.removeAttribute("fouid");

            // A root named concerns or commands, in any case, is a batch whose children run in
            // document order; cookie is a no-op returning 0; any other root is run as a single
            // command.
            if ("concerns".equalsIgnoreCase(requestRoot.getName()) || "commands".equalsIgnoreCase(requestRoot.getName())) {
                String nstopSt = requestRoot.getAttributeValue("nostoponerror");
                // Only the exact value "1" enables continue-on-error. Example: child codes 0, -5,
                // 0, -7 return -5 without it, because the loop stops at -5, and -7 with it, the
                // last failure. With the flag and no failure the result is 0; without it the last
                // command's non-negative code is returned.
                boolean nostopOnError = "1".equals(nstopSt == null ? "" : nstopSt);
                int lastError = 0;
                for (Iterator<Element> c = requestRoot.getChildren().iterator(); c.hasNext();) {
                    Element command = c.next();
                    retCode = processCommand(prefix, command, sctx, ctx);
                    if (retCode < 0 && nostopOnError) {
                        lastError = retCode;
                        continue;
                    } else if (retCode < 0) {
                        break;
                    }
                }
                if (nostopOnError) {
                    retCode = lastError;
                }
            } else if ("cookie".equalsIgnoreCase(requestRoot.getName())) {
                retCode = 0;
            } else {
                retCode = processCommand(prefix, requestRoot, sctx, ctx);
            }
        } catch (Throwable t) {
            ctx.logError(t);
            retCode = -999;
        }
        return retCode;
    }

    /**
     * Returns the command's own code, the classpath loader's code for loadjar, -501 when loadjar
     * comes from someone who is not a trusted admin, or 0 when the anti-loop rule skips the
     * command.
     */
    public static int processCommand(String prefix, Element command, UserCredentials sctx, XmlResponse ctx) {
        int retCode = -999;

        String originalNode = command.getAttributeValue("initialnode");
        String requestNode = command.getAttributeValue("requestingnode");
        // Only the exact value "1" counts as overwrite. The attribute is stripped before dispatch,
        // so CommandProcessor never receives it; it forces processing even when the command
        // already passed through this desk.
        Boolean overwriteRequest = "1".equals(command.getAttributeValue("overwrite"));
        command.removeAttribute("overwrite");
        String currentNode = ctx.getUniqueDeskId();

        // A command is skipped only when this desk has a non-empty id, overwrite is not set, and
        // the id equals the command's initialnode or requestingnode. Example: current desk D1 and
        // initialnode D1 → logged and 0 returned; current desk D1 and nodes D2/D3 → processed.
        if ("".equals(currentNode) || overwriteRequest || !(currentNode.equals(originalNode) || currentNode.equals(requestNode))) {
            Log.logWithWriter(prefix, "Processing command " + command.getName(), 3, null);
            // loadjar never reaches CommandProcessor; it requires a trusted admin and passes the
            // command's normalized text as the classpath entry.
            if ("loadjar".equalsIgnoreCase(command.getName())) {
                if (!UserCredentials.isTrustedAdmin(ctx)) {
                    return -501;
                }
                return ClasspathLoader.addToClasspath(ctx, command.getTextNormalize());
            }
            retCode = CommandProcessor.processCommand(ctx, command);
            Log.logWithWriter(prefix, "End processing command " + command.getName(), 3, null);
        } else {
            Log.logWithWriter(ctx.getConcernId(), "Anti-Loop protection activated; currentNode=" + currentNode + ", originalNode=" + originalNode + ", requestingNode=" + requestNode, 3, null);
            retCode = 0;
        }
        return retCode;
    }

    /*
     Store actions
     */
    /**
     * Apply State to user concern
     *
     * @param prefix used for logging
     * @param concern strict description of concern facts
     * @param ctx user context
     * @return status code
     */
    protected static int applyState(String prefix, Concern concern, XmlResponse ctx) {
        // Starts at -200, so a throw from the store leaves that code; otherwise the store's own
        // code is returned. The node id is set from prefix before storing.
        int retCode = -200;
        concern.setNodeId(prefix);
        try {
            retCode = ConcernStore.storeConcern(ctx, concern, null);
        } catch (Throwable t) {
            ctx.logError(t);
        }
        return retCode;
    }

    /**
     * Apply generic template Admin version to a concern
     *
     * @param prefix used for logging
     * @param concern strict description of concern facts
     * @param ctx user context
     * @return status code
     */
    protected static int applyTemplate(String prefix, Concern concern, XmlResponse ctx) {
        int retCode = -999;
        try {
            // Only concerns whose id contains #TEMPLATE# may be stored this way; any other id
            // returns -600 without storing. A stored template gets a fresh 17-digit millisecond
            // system timestamp from timestamp(true).
            if (concern.getId().indexOf("#TEMPLATE#") < 0) {
                retCode = -600;
            } else {
                concern.setSystemTs(timestamp(true));
                concern.setNodeId(prefix);
                retCode = applyState(prefix, concern, ctx);
            }
        } catch (Throwable t) {
            ctx.logError(t);
        }
        return retCode;
    }

    /**
     * Apply admin generic request
     *
     * @param prefix for logs
     */
    public static int runAdminUpdate(String prefix, DocumentAccess access) {
        int returnStatus = -500;

        // Roles arrive as one semicolon-separated string; only an exact, case-sensitive "admin"
        // entry grants the right. Everyone else gets -500 and nothing is applied.
        String sroles = access.settings.getRoles();
        String roles[] = Constants.SEMICOLON.split(sroles);

        int admin = 0;
        for (int j = 0; j < roles.length; j++) {
            if ("admin".equals(roles[j])) {
                admin = 1;
                break;
            }
        }

        // Admin only -> check for role
        if (admin != 0) {

            // Apply template
            returnStatus = applyTemplate(prefix, access.primaryNode, access.getContext());
            // Only a successful store (0) marks the access ready.
            if (returnStatus == 0) {
                access.setReady(true);
            }
        }
        return returnStatus;
    }

    /**
     * Save concern interface directly used by command Process; assumes the caller holds the concern lock
     */
    public static int saveConcern(String prefix, DocumentAccess remoteAccess) {
        int returnStatus = -999;
        // checkAccess also expands the user's groups from the concern's role refs; callers outside
        // the admin group get -500 before any change is made.
        if (!checkAccess(prefix, remoteAccess, "admin")) {
            return -500;
        }
        // A #DELETE action does not remove the concern: it puts the deleted marker in dbState,
        // which finishConcern then mirrors into the extrabk1 field.
        if ("#DELETE".equals(remoteAccess.primaryNode.actionName)) {
            remoteAccess.targetNode.dbState = "**DELETED**";
        }

        // Prepare header and timestamps
        returnStatus = finishConcern(prefix, remoteAccess, true);
        if (returnStatus != 0) {
            return returnStatus;
        }

        // Apply wider changes
        remoteAccess.targetNode.writeTimestamps();
        remoteAccess.targetNode.setSystemTs(timestamp(true));

        // Add history lines accordingly to actions performed
        remoteAccess.targetNode.applyRules(remoteAccess);

        // The final code is whatever the context's executeQuery reports for this access, shared
        // with updateConcern.
        return commitStatus(remoteAccess);
    }

    /**
     * Update Concern Fields Used to handle Admin SimpleUpdate commands
     *
     * @param resync commit to the database freshly loaded concern
     */
    public static int updateConcern(String prefix, DocumentAccess access, boolean resync) {
        int retCode = -999;
        if (!checkAccess(prefix, access, "admin")) {
            return -500;
        }

        if ("#DELETE".equals(access.primaryNode.actionName)) {
            access.targetNode.dbState = "**DELETED**";
        }

        // Unlike saveConcern, this path skips finishConcern entirely and marks a publish action on
        // the target before stamping it.
        access.targetNode.setPublishAction();

        // Apply wider changes
        access.targetNode.writeTimestamps();
        access.targetNode.setSystemTs(timestamp(true));

        // Add history lines accordingly to actions performed
        access.targetNode.applyRules(access);

        // Runs after applyRules has added its history lines and before the commit.
        access.targetNode.buildSummary(access);

        return commitStatus(access);
    }

    /**
     * Check document versions
     */
    public static boolean checkVersion(String id, String version) {
        // Compares version strings lexically, which orders same-length digit timestamps
        // chronologically. Returns false only when the supplied version sorts before the stored
        // last-modified value; a missing supplied or stored version always passes. Example: "0005"
        // against stored "0007" fails, "0007" or "0009" passes.
        String oversion = "";

        if (version == null || "".equals(version)) {
            return true;
        }

        oversion = ConcernStore.getLastModified(id);
        if (oversion == null || "".equals(oversion)) {
            return true;
        }

        if (version.compareTo(oversion) < 0) {
            return false;
        }

        return true;
    }

    /**
     * With autoLoad, the in-memory TemplateDateKeeper is tried first and the index only as
     * fallback; a template whose dbState is the deleted marker is reported as not found (null).
     */
    public static Concern loadTemplate(String prefix, String tid, XmlResponse ctx, boolean autoLoad) {
        Concern baseTemplate = null;

        if (autoLoad) {
            baseTemplate = TemplateDateKeeper.lookupTemplate(tid);
        }
        if (baseTemplate == null) {
            baseTemplate = IndexCursor.findConcern(ctx, tid);
        }
        if (baseTemplate != null && "**DELETED**".equals(baseTemplate.dbState)) {
            baseTemplate = null;
        }
        return baseTemplate;
    }

    public static void saveConcernUnused(String prefix, DocumentAccess remoteAccess) {
    }

    /*
     Create new concern based on template
     */
    // Get concern template from cache and instantiate a copy of it
    public static Concern getCachedTemplate(String prefix, String cid, String template, String state, XmlResponse ctx, boolean cachedTemplate) {
        // Returns a fresh copy initialized with the given state, or null when no template loads.
        // The cache key joins cid and template with '/', e.g. cid "T1" and template "open" give
        // "T1/open".
        Concern act = null;
        initCache();
        try {
            act = (Concern) concernCache.get(cid + "/" + template);
            // A template stored since it was cached (TemplateDateKeeper) is loaded again
            String storedTs = TemplateDateKeeper.lookupTimestamp(cid);
            // A cached entry is kept when no stored timestamp is known for the cid or when its own
            // system timestamp is not older.
            if (act != null && storedTs != null && act.systemTs.compareTo(storedTs) < 0) {
                concernCache.invalidate(cid + "/" + template);
                act = (Concern) concernCache.get(cid + "/" + template);
            }
            if (act == null) {
                Log.logError("Unable to find load template/state:" + cid + "/" + template);
                return null;
            }
            act = act.copy(); // New object instance
            // Initialization and the node id go onto the copy returned to the caller, not onto the
            // object held by the cache entry.
            act.initFromTemplate(ctx, state);
            act.setNodeId(prefix);
        } catch (Throwable t) {
            // Errors are logged to ctx when one is given and always to the prefix log; act is then
            // returned as it stands, null if the failure happened before it was assigned.
            if (ctx != null) {
                ctx.logError(t);
            }
            Log.logExceptionFor(t, prefix);
        }
        return act;
    }

    /**
     * In-memory preparation of a new template based on an existing one; state is set from supplied values
     */
    public static Concern getNewConcernFromTemplate(String prefix, String tid, String state) {
        Concern act = null;
        int retCode = 0;
        // Builds its own response context with an admin workspace; no caller context takes part in
        // the lookups.
        XmlResponse ctx = new XmlResponse(prefix, true);
        ctx.setWorkspace(UserCredentials.createAdmin());

        try {
            if ("".equals(tid)) {
                Log.logError("W:Trying to load empty template");
                return null;
            }

            act = loadTemplate(prefix, tid, ctx, true);
            if (act == null) {
                Log.logError("E: Template " + tid + " not found for cid " + tid);
                return null;
            }

            // Code -730 from applyState makes a second lookup of a state-specific template named
            // tid/state in lower case, e.g. "T1" with "Open" gives "T1/open"; that template is
            // used without applying the state again. Any other non-zero code returns null.
            retCode = act.applyState(ctx, state);
            if (retCode == -730) {
                act = loadTemplate(prefix, tid + "/" + state.toLowerCase(), ctx, true);
                if (act == null) {
                    Log.logError("E: Template " + tid + " not found for cid " + tid);
                    return null;
                }
                retCode = 0;
            }
            if (retCode == 0) {
                // The state kept on the concern is upper case, e.g. "open" becomes "OPEN".
                act.state = state.toUpperCase();
                return act;
            }
            Log.logError("E:getNewConcernFromTemplate: impossible to build template state, template= " + tid + ", state=" + state);
            return null;
        } catch (Exception e) {
            Log.logError("Error in getBaseNewConcernFromTemplateForState for template=" + tid + ", state=" + state);
            Log.logException(e);
        }
        // Reached only after an exception; act may then be null or the loaded template without its
        // state applied.
        return act;
    }

    /**
     * Let the context apply the status of the access
     */
    protected static int commitStatus(DocumentAccess access) {
        return access.getContext().executeQuery(access);
    }

    /**
     * Process updated data inside data Update a put flag so the tab is refreshed
     */
    public static int processTabUpdates(String prefix, DocumentAccess access, Boolean adminNode) {
        int status = 0;

        try {
            // First pass makes sure the target document has a teamwork tab holding a wall refs
            // with an entries ref of type wall, creating whichever level is missing. Only the
            // first matching tab and the first matching refs are examined.
            boolean teamworkFound = false;
            boolean refsFound = false;
            boolean wallFound = false;

            for (Iterator<Element> itTab = access.targetNode.document.getRootElement().getChildren(
                    "tab", access.targetNode.getNamespace()).iterator(); itTab.hasNext();) {
                Element tabDetail = itTab.next();
                // Lookup the teamwork tab
                if ("teamwork".equals(tabDetail.getAttributeValue("id"))) {
                    teamworkFound = true;
                    // Lookup the wall refs
                    for (Iterator<Element> itRefs = tabDetail.getChildren(
                            "refs", access.targetNode.getNamespace()).iterator(); itRefs.hasNext();) {
                        Element refsDetail = itRefs.next();

                        if ("wall".equals(refsDetail.getAttributeValue("id"))) {
                            refsFound = true;

                            // Search for the entries ref
                            for (Iterator<Element> itRef = refsDetail.getChildren(
                                    "ref", access.targetNode.getNamespace()).iterator(); itRef.hasNext();) {
                                Element refDetail = itRef.next();
                                if ("entries".equals(refDetail.getAttributeValue("id"))) {
                                    wallFound = true;
                                    // Force the ref type to wall
                                    refDetail.setAttribute("type", "wall");
                                    break;
                                }
                            }

                            // Entries wall ref not found -> add the ref
                            if (!wallFound) {
                                Element entriesRef = new Element("ref");
                                entriesRef.setAttribute("id", "entries");
                                entriesRef.setAttribute("type", "wall");
                                refsDetail.addContent(entriesRef);
                            }
                            break;
                        }
                    }

                    // Wall refs not found -> add the new refs
                    if (!refsFound) {
                        Element refs = new Element("refs");
                        refs.setAttribute("id", "wall");
                        tabDetail.addContent(refs);

                        Element entriesRef = new Element("ref");
                        entriesRef.setAttribute("id", "entries");
                        entriesRef.setAttribute("type", "wall");
                        refs.addContent(entriesRef);
                    }
                    break;
                }
            }

            // Teamwork tab not found -> add the new tab
            if (!teamworkFound) {
                Element tab = new Element("tab");
                tab.setAttribute("id", "teamwork");
                Element refs = new Element("refs");
                refs.setAttribute("id", "wall");

                Element entriesRef = new Element("ref");
                entriesRef.setAttribute("id", "entries");
                entriesRef.setAttribute("type", "wall");
                refs.addContent(entriesRef);

                tab.addContent(refs);
                access.targetNode.document.getRootElement().addContent(tab);
            }

            // Second pass: each target tab is paired with the primary tab of the same id and
            // handed to processRefs through the access's detail and info elements; a target tab
            // with no primary counterpart is left unchanged. The first non-zero status stops the
            // loop.
            for (Iterator<Element> itTab = access.targetNode.document.getRootElement().getChildren(
                    "tab", access.targetNode.getNamespace()).iterator(); itTab.hasNext();) {
                Element tabDetail = itTab.next();

                String tid = null;
                tid = tabDetail.getAttributeValue("id");
                // A tab without id aborts with -610 before later tabs are processed; tabs already
                // processed keep their changes.
                if (tid == null || "".equals(tid)) {
                    Log.logWithWriter(access.getRootPath(), "Missing TAB Id at " + tabDetail.toString(), 0, null);
                    return -610;
                }

                // First find corresponding tab in the primary node
                for (Iterator<Element> itInfo = access.primaryNode.document.getRootElement().getChildren(
                        "tab", access.primaryNode.getNamespace()).iterator(); itInfo.hasNext();) {
                    Element infoDetail = itInfo.next();
                    if (tid.equals(infoDetail.getAttributeValue("id"))) {
                        access.setDetailElement(tabDetail);
                        access.setInfoElement(infoDetail);
                        status = processRefs(prefix, access, adminNode);
                        break;
                    }
                }
                if (status != 0) {
                    break;
                }
            }
        } catch (Throwable e) {
            access.getContext().logError(e);
            status = -999;
        }

        // Any non-admin run whose access carries a non-empty subtitle is marked ready afterwards,
        // whatever the merge produced, including when it failed.
        if (!adminNode && !"".equals(access.getSubtitle())) {
            Log.logWithWriter(prefix, "processFieldUpdate: force changed=yes (Request from foreign desk " + access.getSubtitle() + ")", 3, null);
            access.setReady(true);
        }
        return status;
    }

    /**
     * Finds the instances matching the given reference.
     */
    private static int processRefs(String prefix, DocumentAccess access, Boolean adminNode) {
        // Merges every ref instance of the current target tab with its counterpart in the matching
        // primary tab. Returns 0, -999 when the tab pair is not set or anything throws, -611 for a
        // refs without id and -612 for a ref without id.
        int status = 0;

        try {
            if (access.detailElement == null) {
                return -999;
            }
            if (access.infoElement == null) {
                return -999;
            }

            String visible = access.detailElement.getAttributeValue("visible");
            visible = visible == null ? "all" : "".equals(visible) ? "all" : visible;
            String enabled = access.detailElement.getAttributeValue("enabled");
            enabled = enabled == null ? "admin" : "".equals(enabled) ? "admin" : enabled;
            String todo = access.detailElement.getAttributeValue("todo");
            todo = todo == null ? "none" : "".equals(todo) ? "none" : todo;

            for (Iterator<Element> itRefs = access.detailElement.getChildren(
                    "refs", access.targetNode.getNamespace()).iterator(); itRefs.hasNext();) {
                Element refsElement = itRefs.next();
                String id = refsElement.getAttributeValue("id");
                if (id == null) {
                    Log.logWithWriter(access.getRootPath(), "Missing REFS Id at " + refsElement.toString(), 0, null);
                    return -611;
                }
                if ("".equals(id)) {
                    Log.logWithWriter(access.getRootPath(), "Missing REFS Id at " + refsElement.toString(), 0, null);
                    return -611;
                }

                String refsVisible = refsElement.getAttributeValue("visible");
                refsVisible = refsVisible == null ? visible : "".equals(refsVisible) ? visible : refsVisible;
                String refsEnabled = refsElement.getAttributeValue("enabled");
                refsEnabled = refsEnabled == null ? enabled : "".equals(refsEnabled) ? enabled : refsEnabled;
                String refsTodo = refsElement.getAttributeValue("todo");
                refsTodo = refsTodo == null ? todo : "".equals(refsTodo) ? todo : refsTodo;

                // Find the corresponding source refs
                Element infoRefsElement = null;
                for (Iterator<Element> itInfoRef = access.infoElement.getChildren(
                        "refs", access.primaryNode.getNamespace()).iterator(); itInfoRef.hasNext();) {
                    Element infoRefsDetail = itInfoRef.next();
                    if (id.equals(infoRefsDetail.getAttributeValue("id"))) {
                        infoRefsElement = infoRefsDetail;
                        break;
                    }
                }
                // A target refs with no same-id refs in the primary tab is left as it is.
                if (infoRefsElement == null) {
                    continue;
                }

                Boolean canBeUpdated = null;
                // Explode the refs (each ref can be potentially multiple ref
                // instances, depending on type/usage)
                ListIterator<Element> itInstance = refsElement.getChildren(
                        "ref", access.targetNode.getNamespace()).listIterator();

                // Ids of primary refs already merged within this refs; a replicated instance skips
                // any primary ref listed here, so one primary ref feeds at most one replica.
                HashMap usedLabels = new HashMap();
                while (itInstance.hasNext()) {
                    Element instance = itInstance.next();

                    String instanceId = instance.getAttributeValue("id");
                    String rep = instance.getAttributeValue("rep");
                    rep = rep == null ? "" : rep;
                    String idRep = instance.getAttributeValue("idrep");
                    idRep = idRep == null ? "" : idRep;
                    Element found;
                    Element source;
                    if (instanceId == null || "".equals(instanceId)) {
                        Log.logWithWriter(access.getRootPath(), "Missing REF Id at " + instance.toString(), 0, null);
                        return -612;
                    }

                    String instanceVisible = instance.getAttributeValue("visible");
                    instanceVisible = instanceVisible == null ? refsVisible : "".equals(instanceVisible) ? refsVisible : instanceVisible;
                    String instanceEnabled = instance.getAttributeValue("enabled");
                    instanceEnabled = instanceEnabled == null ? refsEnabled : "".equals(instanceEnabled) ? refsEnabled : instanceEnabled;
                    String instanceTodo = instance.getAttributeValue("todo");
                    instanceTodo = instanceTodo == null ? refsTodo : "".equals(instanceTodo) ? refsTodo : instanceTodo;
                    // clear does not inherit and defaults to none; it decides visibility for
                    // ordinary refs.
                    String instanceClear = instance.getAttributeValue("clear");
                    instanceClear = instanceClear == null ? "none" : "".equals(instanceClear) ? "none" : instanceClear;
                    String responsible = instance.getChildText("responsible");
                    responsible = responsible == null ? "" : responsible;
                    String use = instance.getAttributeValue("type");
                    use = use == null ? "" : use;

                    // Check if the user is ok to update the context
                    canBeUpdated = false;
                    Boolean updateContent;
                    Boolean visibleContent;
                    if (use.indexOf("ezcaction") >= 0) {
                        visibleContent = "".equals(responsible) ? false : checkAccess(prefix, access, responsible);
                    } else {
                        visibleContent = checkAccess(prefix, access, instanceClear);
                    }
                    updateContent = checkAccess(prefix, access, instanceEnabled) || checkAccess(prefix, access, instanceTodo);

                    // A ref the user can neither see nor update is skipped and keeps its current
                    // content.
                    if (!updateContent && !visibleContent) {
                        continue;
                    }

                    // Check an updated version of the context is present
                    Iterator<Element> itInfoInstance = infoRefsElement.getChildren(
                            "ref", access.primaryNode.getNamespace()).iterator();

                    // rep="1" marks a template instance: every primary ref whose idrep equals its
                    // id becomes a replica. A primary ref with a blank id or one containing #NEW:
                    // first gets a generated id written back into the primary document; deleted
                    // ones are then skipped.
                    if ("1".equals(rep)) {
                        // The context is replicated
                        Element masterInstance = null;
                        boolean replicated = false;
                        while (itInfoInstance.hasNext()) {
                            found = itInfoInstance.next();
                            String foundIdRep = found.getAttributeValue("idrep");
                            foundIdRep = foundIdRep == null ? "" : foundIdRep;
                            String foundId = found.getAttributeValue("id");
                            foundId = foundId == null ? "" : foundId;
                            if (!instanceId.equals(foundIdRep) || usedLabels.containsKey(foundId)) {
                                continue;
                            }
                            if ("".equals(foundId) || foundId.indexOf("#NEW:") >= 0) {
                                foundId = generateId();
                                found.setAttribute("id", foundId);
                            }
                            if ("**DELETED**".equals(found.getTextNormalize())) {
                                continue;
                            }
                            // The replica is a clone of the template carrying the primary ref's
                            // id, an idrep pointing at the template id, and no rep flag.
                            source = instance.clone();
                            source.setAttribute("id", foundId);
                            source.setAttribute("idrep", instanceId);
                            source.removeAttribute("rep");
                            String retboolean = mergeElement(prefix, access, found, source, adminNode, updateContent, use);
                            usedLabels.put(retboolean, "1");

                            // The first replica replaces the template in the target list and later
                            // ones are inserted after it; ListIterator.add places them before the
                            // cursor, so this loop's next() never revisits them. The saved
                            // template clone is added after the last replica. Example: two
                            // matching primaries give replica1, replica2, template; none leaves
                            // the template untouched.
                            if (!replicated) {
                                masterInstance = instance.clone();
                                itInstance.set(source);
                            } else {
                                itInstance.add(source);
                            }
                            replicated = true;
                        }
                        if (replicated) {
                            // Save the current instance
                            itInstance.add(masterInstance);
                        }

                        // The context is not replicated
                    } else {
                        // A non-replicated ref merges with the first primary ref of the same id;
                        // without one it stays unchanged.
                        while (itInfoInstance.hasNext()) {
                            found = itInfoInstance.next();
                            if (instanceId.equals(found.getAttributeValue("id"))) {
                                usedLabels.put(mergeElement(prefix, access, found, instance, adminNode, updateContent, use), "1");
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            access.getContext().logError(e);
            status = -999;
        }
        return status;
    }

    /**
     * Updates the given instance of a reference.
     *
     * @return id of the target node
     */
    private static String mergeElement(String prefix, DocumentAccess access, Element targetNode, Element updateNode, Boolean force, Boolean updateContent, String use) {
        // Content flows from targetNode, the primary document's ref, into updateNode, the target
        // document's ref, and the access is marked ready whichever branch runs. The first matching
        // rule decides: resync without force, a class plugin, then type files, chat, wall,
        // ezcsignature, a deleted primary ref, ezcaction, and finally a plain field copy.
        access.setReady(true);

        // Custom attachments manager
        String processClass = updateNode.getAttributeValue("class");

        if (access.getPrimaryNode().isResync() && !force) {
            // Resync mode
            if (updateContent) {
                mergeFields(prefix, access, targetNode, updateNode);
            }
        } else if (processClass != null && !"".equals(processClass)) {

            // The class attribute names the plugin; when it cannot load (non-zero error code) no
            // content is merged, but the version and idrep handling below still runs.
            PluginLoader plugin = new PluginLoader(access.getContext(), updateNode, "class", "class", "com.easyconcerns.plugins.defaultfieldupdatemanager");

            if (plugin.getErrorCode() == 0) {
                plugin.getProcessor().applyChanges(access, targetNode, updateNode, force, updateContent, use);
            }

        } else if (use.equals("files")) {
            // Update content
            if (updateContent) {
                mergeChildren(prefix, access.getContext(), targetNode, updateNode);
            }

        } else if (use.equals("chat")) {
            // Update content
            if (updateContent) {
                copyContent(prefix, targetNode, updateNode);
            }
        } else if (use.equals("wall")) {
            // Update content
            if (updateContent) {
                mergeWall(prefix, access, targetNode, updateNode);
            }
        } else if (use.equals("ezcsignature")) {
            applySignature(prefix, access, targetNode, updateNode, force, updateContent);
        } else if ("**DELETED**".equals(targetNode.getTextNormalize())) {
            // Mark the replicated instance as deleted
            if (updateContent) {
                // Only a replica, one with a non-empty idrep, takes the deleted marker; a ref
                // without idrep is left unchanged.
                String idrep = updateNode.getAttributeValue("idrep");
                idrep = idrep == null ? "" : idrep;
                if (!"".equals(idrep)) {
                    updateNode.setText("**DELETED**");
                }
            }
        } else if (use.equals("ezcaction")) {
            mergeAction(prefix, access, targetNode, updateNode, force, updateContent);

        } else {
            // Update field (raw behavior)
            if (updateContent) {
                mergeFields(prefix, access, targetNode, updateNode);
            }
        }
        // Unforced merges tag the ref version **UPDATE**; forced merges copy the primary ref's
        // version, using an empty string when it has none.
        if (!force) {
            updateNode.setAttribute("version", "**UPDATE**");

        } else {
            String oldVersion = targetNode.getAttributeValue("version");
            updateNode.setAttribute("version", oldVersion == null ? "" : oldVersion);
        }

        // Copies the idrep from updateNode onto targetNode when updateNode has one and targetNode
        // has none; an idrep already on targetNode is never overwritten.
        String targetIdRep = updateNode.getAttributeValue("idrep");
        String updateIdRep = targetNode.getAttributeValue("idrep");
        if ((targetIdRep != null && !"".equals(targetIdRep)) && (updateIdRep == null || "".equals(updateIdRep))) {
            targetNode.setAttribute("idrep", targetIdRep);
        }

        String id = targetNode.getAttributeValue("id");

        // The primary ref's id is returned, and processRefs records it as merged.
        return id;
    }

    protected static void mergeAction(String prefix, DocumentAccess access, Element targetNode, Element updateNode, Boolean force, Boolean updateContent) {
        // When the merge is neither forced nor allowed, the incoming action child is dropped
        // first, so no action number is issued and mergeFields copies no action.
        if (!force && !updateContent) {
            targetNode.removeChild("action");
        }

        assignActionNumber(access, targetNode, updateNode, false);

        mergeFields(prefix, access, targetNode, updateNode);
    }

    /**
     * The header's actioncounter holds the last number issued for the concern. Example: counter
     * "0041" gives the ref "0042" and the counter becomes "0042"; a missing counter starts at "0",
     * giving "0001". Numbers are left-padded to four digits and simply grow longer past 9999; an
     * unparseable counter counts as 0.
     */
    public static void assignActionNumber(DocumentAccess access, Element targetNode, Element updateNode, Boolean force) {
        // Update count and assign action number to target document
        String updateNumber = updateNode.getChildTextNormalize("actionnumber");
        String action = targetNode.getChildTextNormalize("action");

        // Replication of action number as requested
        if (!"1".equals(CodeCache.getCode(access.getContext(), "renumberactions", null, false)) && force) {
            updateNumber = targetNode.getChildTextNormalize("actionnumber");
            // Double check that the action counter exists
            Element headerAttached = access.getTargetNode().document.getRootElement().getChild("header");
            Element counterAttached = headerAttached.getChild("actioncounter");

            if (counterAttached == null || "".equals(counterAttached.getTextNormalize())) {
                Element standardHeader = access.getPrimaryNode().document.getRootElement().getChild("header");
                Element counterTmp = standardHeader.getChild("actioncounter");

                if (counterTmp != null && !"".equals(counterTmp.getTextNormalize())) {
                    headerAttached.removeChild("actioncounter");
                    Element newCounter = new Element("actioncounter");
                    newCounter.setText(counterTmp.getTextNormalize());
                    headerAttached.addContent(newCounter);
                }
            }
        }

        // A number is issued only when none is known yet and targetNode carries a non-empty
        // action; an existing number is never replaced.
        if ((updateNumber == null || "".equals(updateNumber)) && (action != null && !"".equals(action))) {
            // An action number does not exists and an action have been performed
            try {
                Element header = access.getTargetNode().document.getRootElement().getChild("header");
                Element counter = header.getChild("actioncounter");

                if (counter == null) {
                    counter = new Element("actioncounter");
                    counter.setText("0");
                    header.addContent(counter);
                }

                int pcounter = EzcUtils.parseIntOrDefault(counter.getTextNormalize(), 0);
                pcounter++;
                String actNumber = "" + pcounter;
                while (actNumber.length() < 4) {
                    actNumber = "0" + actNumber;
                }

                // Earlier actionnumber children on targetNode are removed so exactly one remains.
                targetNode.removeChildren("actionnumber");
                Element number = new Element("actionnumber");
                number.setText(actNumber);
                targetNode.addContent(number);

                counter.setText(actNumber);

            } catch (Throwable t) {
                access.getContext().logError(t);
            }
        }
    }

    protected static void applySignature(String prefix, DocumentAccess access, Element targetNode, Element updateNode, Boolean force, Boolean updateContent) {
        // A forced merge copies the signature as it is; otherwise the primary ref's status child
        // drives the change.
        if (force) {
            mergeFields(prefix, access, targetNode, updateNode);
        } else {
            // Fresh signature skeleton whose five children are filled below and then become
            // updateNode's whole content.
            Element new_signature = new Element("ezcsignature");
            Element signstatus = new Element("status");
            new_signature.addContent(signstatus);
            Element signdate = new Element("date");
            new_signature.addContent(signdate);
            Element signuserId = new Element("userid");
            new_signature.addContent(signuserId);
            Element signuserName = new Element("username");
            new_signature.addContent(signuserName);
            Element signchecked = new Element("checked");
            new_signature.addContent(signchecked);

            String labelstr = updateNode.getAttributeValue("label");
            labelstr = labelstr == null ? "" : labelstr;

            // The history label falls back to the ref id, then to "Field".
            if (labelstr.equals("")) {
                String fieldtmp = updateNode.getAttributeValue("id");
                fieldtmp = fieldtmp == null ? "" : fieldtmp;
                labelstr = "".equals(fieldtmp) ? "Field" : fieldtmp;
            }

            String cid = updateNode.getAttributeValue("id");
            cid = cid == null ? "" : cid;

            String reason = targetNode.getChildText("reason");
            reason = reason == null ? "" : reason;
            String actionstatus = targetNode.getChildText("status");
            actionstatus = actionstatus == null ? "" : actionstatus;

            // SIGN applies only with update rights and records the current user and time. CANCEL
            // blanks the signature without checking update rights and appends the reason to the
            // label, e.g. label Approval with reason Typo gives "Approval (Typo)". Any other
            // status leaves updateNode untouched. Both history lines use the ref id as signature
            // group.
            if (actionstatus.equals("SIGN") && updateContent) {
                String actionuserId = targetNode.getChildText("userid");
                actionuserId = actionuserId == null ? "" : actionuserId;

                signuserId.setText(access.getSettings().getUserId());
                signuserName.setText(access.getSettings().getUsername());
                signdate.setText(currentTimestamp());
                signstatus.setText("SIGNED");
                signchecked.setText("1");
                updateNode.setContent(new_signature.cloneContent());
                addHistoryLineWithGroup(prefix, access, "SIGN", labelstr, false, cid);
                access.addInclude(cid);

            } else if (actionstatus.equals("CANCEL")) {

                signuserId.setText("");
                signuserName.setText("");
                signdate.setText("");
                signstatus.setText("BLANK");
                signchecked.setText("0");
                updateNode.setContent(new_signature.cloneContent());
                String historyLabel = labelstr + ("".equals(reason) ? "" : " (" + reason + ")");
                addHistoryLineWithGroup(prefix, access, "CANCEL SIGN", historyLabel, false, cid);
                access.addExclude(cid);
            }
        }
    }

    /**
     * Copies from targetNode into updateNode. A type containing EZC in any case, but not EZCSLAVE,
     * is merged child by child: missing children are cloned in, a child typed files goes through
     * mergeChildren, chat is appended, anything else replaced. Other types replace updateNode's
     * content as a whole. Example: ezcaction takes the per-child path, ezcslave the plain one.
     */
    public static void mergeFields(String prefix, DocumentAccess access, Element targetNode, Element updateNode) {

        String type = updateNode.getAttributeValue("type");
        type = type == null ? "" : type;

        String muser = updateNode.getAttributeValue("role");
        muser = muser == null ? "" : muser;

        if (type.toUpperCase().indexOf("EZC") >= 0 && type.toUpperCase().indexOf("EZCSLAVE") < 0) {
            List<Element> children = targetNode.getChildren();
            for (Element newNode : children) {
                // Children are paired by element name only, so when several share a name the first
                // one in updateNode receives each of them.
                Element targetChild = updateNode.getChild(newNode.getName());
                if (targetChild == null) {
                    Element replicatedNode = newNode.clone();
                    updateNode.addContent(replicatedNode);
                    continue;
                }
                type = newNode.getAttributeValue("type");
                type = type == null ? "" : type;
                if (type.equals("files")) {
                    mergeChildren(prefix, access.getContext(), newNode, targetChild);
                } else if (type.equals("chat")) {
                    targetChild.addContent(newNode.cloneContent());
                } else {
                    targetChild.setContent(newNode.cloneContent());
                }
            }
            // With a role attribute on updateNode, children carrying their own role or
            // rolefield="1" are re-tagged with that role and their text normalized as an e-mail
            // list.
            if (!"".equals(muser)) {
                children = updateNode.getChildren();
                for (Element targetChild : children) {
                    String utype = targetChild.getAttributeValue("role");
                    utype = utype == null ? "" : utype;
                    String rolefield = targetChild.getAttributeValue("rolefield");
                    rolefield = rolefield == null ? "" : rolefield;

                    if (!"1".equals(rolefield) && "".equals(utype)) {
                        continue;
                    }

                    targetChild.setAttribute("role", muser);
                    targetChild.setText(EzcUtils.normalizeEmailList(targetChild.getTextNormalize()));
                }
            }
        } else {
            // A simple ref with a role takes the primary text normalized as an e-mail list, which
            // replaces any child elements; without a role the content is copied verbatim.
            if (!"".equals(muser)) {
                updateNode.setText(EzcUtils.normalizeEmailList(targetNode.getTextNormalize()));
            } else {
                updateNode.setContent(targetNode.cloneContent());
            }
        }
    }

    /**
     * Merge Wall Entry with another
     */
    private static void mergeWall(String prefix, DocumentAccess access, Element concernEntries, Element contextEntries) {
        // Only the first wallentry of the incoming element is inspected to detect a deletion
        // request.
        Element deletedEntry = concernEntries.getChild("wallentry");
        if (deletedEntry == null) {
            // No wall entry supplied
            return;
        }

        String isDeleted = deletedEntry.getTextNormalize();

        // Detect if it's a wall entry deleted
        if ("**DELETED**".equals(isDeleted)) {
            // A deletion is matched by createdts, and without one nothing happens. Only the first
            // target entry with that timestamp is considered, and it is removed only if
            // canDeleteWallEntry allows it; otherwise the wall stays as it is.
            String createdTs = deletedEntry.getAttributeValue("createdts");

            if (createdTs == null || "".equals(createdTs)) {
                return;
            }

            // Check for the wall entry to delete based on his creation timestamp
            Iterator<Element> it = contextEntries.getChildren("wallentry").iterator();
            while (it.hasNext()) {
                Element wallentry = it.next();
                if (createdTs.equals(wallentry.getAttributeValue("createdts"))) {
                    if (canDeleteWallEntry(prefix, access, wallentry)) {
                        // The user can delete the entry
                        contextEntries.removeContent(wallentry);
                    }
                    break;
                }
            }
        } else {
            // Any other incoming content, including several wall entries, is appended as clones.
            copyContent(prefix, concernEntries, contextEntries);
        }
    }

    /**
     * Check if the user can delete the wall entry
     */
    private static boolean canDeleteWallEntry(String prefix, DocumentAccess access, Element wallEntry) {
        // Checked in order: admins always may; then, when allowdeletebyuser is "1" (the value used
        // when unset), an author whose address matches the current display name; finally members
        // of the allowdeletebyrole group, owner when unset.
        if (access.getContext().getWorkspace().isAdmin()) {
            return true;
        }

        // Read deleting policy
        String allowdeletebyuser = CodeCache.getCode(access.getContext(), "wall", "allowdeletebyuser", false);
        allowdeletebyuser = allowdeletebyuser == null || "".equals(allowdeletebyuser) ? "1" : allowdeletebyuser;

        if ("1".equals(allowdeletebyuser)) {
            // Author can delete it's own message; retrieve the author email
            String author = wallEntry.getAttributeValue("user");
            author = author == null ? "" : author;
            EmailAddress currentEmail = new EmailAddress(access.getContext().getWorkspace().getDisplayName());
            EmailAddress authorEmail = new EmailAddress(author);
            // Authors match on the parsed address or, failing that, on the angle-bracket form; a
            // null address on the current user never matches.
            if (currentEmail.getAddress() != null && currentEmail.getAddress().equals(authorEmail.getAddress())) {
                // The author is the same. The message can be deleted by this user
                return true;
            } else if (currentEmail.getAngleAddress() != null && currentEmail.getAngleAddress().equals(authorEmail.getAngleAddress())) {
                return true;
            }
        }

        String allowdeletebyrole = CodeCache.getCode(access.getContext(), "wall", "allowdeletebyrole", false);
        allowdeletebyrole = allowdeletebyrole == null || "".equals(allowdeletebyrole) ? "owner" : allowdeletebyrole;

        return access.hasGroup(allowdeletebyrole);
    }

    public static void copyContent(String prefix, Element concernEntries, Element contextEntries) {
        // Clones of all content of the first element, text included, are appended to the second;
        // nothing is removed, so repeated calls duplicate entries.
        Collection children = concernEntries.cloneContent();
        contextEntries.addContent(children);
    }

    /**
     * Transform update file section to an update field
     */
    public static void mergeChildren(String prefix, XmlResponse ctx, Element ref, Element updateRef) {
        // OVERWRITE on the destination clears it before the entries are applied. A source child
        // with command DELETE or CHANGE edits the matching destination entry, keyed by userid and
        // id; a child without command is appended; any other command is ignored.
        String clearStatus = updateRef.getAttributeValue("command");
        clearStatus = clearStatus == null ? "" : clearStatus;
        if ("OVERWRITE".equals(clearStatus)) {
            updateRef.removeContent();
        }

        for (Iterator<Element> itEntry = ref.getChildren().iterator(); itEntry.hasNext();) {
            Element intruse = itEntry.next();
            String cmd = intruse.getAttributeValue("command");
            cmd = cmd == null ? "" : cmd;
            if ("DELETE".equals(cmd) || "CHANGE".equals(cmd)) {
                // Look for the file id to remove/replace
                replaceMatching(prefix, ctx, updateRef, intruse, "userid", "id", cmd);
            } else if ("".equals(cmd)) {
                appendEntry(prefix, ctx, updateRef, intruse);
            }
        }
    }

    /**
     * Append an entry (file entries with a sticket are filtered first)
     */
    public static void appendEntry(String prefix, XmlResponse ctx, Element updateRef, Element intruse) {
        // A file element carrying a sticket is appended only after the safe manager validates a
        // clone of it with result 0, and is dropped when there is no context. Other entries are
        // appended as clones, leaving the source in place.
        String sticket = intruse.getAttributeValue("sticket");
        if ("file".equals(intruse.getName()) && (sticket != null && !"".equals(sticket))) {

            if (ctx == null) {
                // Without context the file cannot be filtered
                return;
            }

            Element cloned = intruse.clone();
            // Apply filter to the file entry
            if (ctx.getSafeManager().validateFileElement(cloned) != 0) {
                // Error on filter -> do not add the file
                return;
            }

            updateRef.addContent(cloned);
        } else {
            updateRef.addContent(intruse.clone());
        }
    }

    /**
     * Empty a node from its content
     */
    public static void clearContent(String prefix, Element node) {
        node.removeContent();
    }

    /**
     * Rebuild blink children, replacing (or deleting) the child whose idxFee and idxFie attributes match the target
     */
    public static void replaceMatching(String prefix, XmlResponse ctx, Element blink, Element target, String idxFee, String idxFie, String action) {
        // A target with a sticket is validated first, and a failed check leaves blink unchanged;
        // the check is skipped when there is no context or safe manager.
        String sticket = target.getAttributeValue("sticket");
        if (sticket != null && !"".equals(sticket) && ctx != null && ctx.getSafeManager() != null) {
            Element cloned = target.clone();

            if (ctx.getSafeManager().validateFileElement(cloned) != 0) {
                // Filter failed, abort replace matching
                return;
            }
            target = cloned;
        }
        // Snapshot of the element children taken before clearing; blink is rebuilt from it in
        // order, so only element children survive the rebuild.
        Collection children = blink.clone().getChildren();

        clearContent(prefix, blink);
        String node = target.getAttributeValue(idxFee);
        node = node == null ? "" : node;
        // Matching ignores case and treats missing attributes as empty; with idxFie null only
        // idxFee is compared.
        String nodeTarget = idxFie == null ? "" : target.getAttributeValue(idxFie);
        nodeTarget = nodeTarget == null ? "" : nodeTarget;

        Element child;
        for (Iterator itChild = children.iterator(); itChild.hasNext();) {
            child = (Element) itChild.next();
            // Every matching child is replaced by a target clone, or dropped for DELETE. Example:
            // children (u1,f1), (u1,f2) and a CHANGE target (u1,f2) leave (u1,f1) then the target;
            // a target matching nothing adds nothing.
            String nodeUpdate = child.getAttributeValue(idxFee);
            nodeUpdate = nodeUpdate == null ? "" : nodeUpdate;
            String nodeUpdateTarget = idxFie == null ? "" : child.getAttributeValue(idxFie);
            nodeUpdateTarget = nodeUpdateTarget == null ? "" : nodeUpdateTarget;

            // Replace match with action
            if (node.equalsIgnoreCase(nodeUpdate) && nodeTarget.equalsIgnoreCase(nodeUpdateTarget)) {
                if (!"DELETE".equals(action)) {
                    blink.addContent(target.clone());
                }
            } else {
                blink.addContent(child.clone());
            }
        }
    }

    /**
     * Admin an updater can access if: member of admin for update or member of designer role contains in the node
     */
    public static boolean checkAccess(String prefix, DocumentAccess access, String groups) {

        // For non-admins, role refs of the target concern extend the user's groups: a ref's role
        // is added when the user belongs to the group named by its text or, for a ref with
        // children, by the text of any element carrying a role. Example: a ref role="editor" with
        // text "team-a" grants editor to members of team-a. Then admins pass and others need the
        // requested group.
        if (!access.isAdmin()) {

            // Extract groups directly from the role refs of the concern
            try {
                Document document = access.targetNode.document;
                // A clone of the shared compiled expression is evaluated, so concurrent callers
                // never use the same expression instance.
                List list = roleRefsQuery.clone().evaluate(document);
                List rolelist;
                String role;
                Document descLabel;
                for (Element itChild : (List<Element>) list) {
                    role = itChild.getAttributeValue("role");
                    role = role == null ? "" : role;
                    if (itChild.getChildren().size() <= 0) {
                        if (access.hasGroup(itChild.getTextTrim())) {
                            access.addGroups(role);
                        }
                    } else {
                        descLabel = new Document(itChild.clone());
                        rolelist = XPath.newInstance("//*[@role]").selectNodes(descLabel);
                        for (Element child : (List<Element>) rolelist) {
                            if (access.hasGroup(child.getTextTrim())) {
                                access.addGroups(role);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                access.getContext().logError(t);
            }

            // The groups are marked loaded after the expansion, even when it threw.
            access.setLoaded(true);
        }

        if (access.isAdmin()) {
            return true;
        }

        return access.hasGroup(groups);
    }
    /**
     * Selects role-carrying ref elements under concern/tab/refs; compiled once at class load and
     * cloned on each use.
     */
    private static XPathExpression roleRefsQuery = XPathFactory.instance().compile("/concern/tab/refs/ref[@role]", Filters.element());

    public static void setStatus(String prefix, DocumentAccess access, String msg, boolean activ) {
        access.setDescription(msg);
        access.setActive(activ);
    }

    /**
     * Helper for adding trace lines to History
     */
    public static void addHistoryLine(String prefix, DocumentAccess access, String actionId, String msg, boolean activ) {
        // Uses an empty comment and lets the signature group default to actionId.
        insertHistoryLineWithGroup(prefix, "", access, actionId, msg, activ, null);
    }

    public static void addHistoryLineWithGroup(String prefix, DocumentAccess access, String actionId, String msg, boolean activ, String signatureGroup) {
        insertHistoryLineWithGroup(prefix, "", access, actionId, msg, activ, signatureGroup);
    }

    /**
     * Insert a line to History
     */
    public static void insertHistoryLine(String prefix, String comment, DocumentAccess access, String actionId, String msg, boolean activ) {
        insertHistoryLineWithGroup(prefix, comment, access, actionId, msg, activ, null);
    }

    /**
     * Insert a line to History
     */
    public static void insertHistoryLineWithGroup(String prefix, String comment, DocumentAccess access, String actionId, String msg, boolean activ, String signatureGroup) {
        try {
            // A null signature group falls back to the action id.
            signatureGroup = signatureGroup == null ? actionId : signatureGroup;
            Element docElement = new Element("hline");
            // The new line is also kept on the access as its docElement.
            access.docElement = docElement;
            // An active line carries an empty userid; an inactive one records the desk name.
            docElement.setAttribute("userid", activ ? "" : access.getContext().getDeskName());
            docElement.setAttribute("desk", access.getContext().getDeskNameFromWorkspace());
            docElement.setAttribute("actionid", actionId);
            docElement.setAttribute("msg", msg);
            docElement.setAttribute("comment", comment);
            // The **INSERTTS** placeholder stays until stampInsertedLines replaces it, so all
            // lines added before one stamping share the same timestamp.
            docElement.setAttribute("modifiedts", "**INSERTTS**");
            docElement.setAttribute("signaturegroup", signatureGroup);
            String fileId = access.getAlias();
            if (fileId != null && !"".equals(fileId)) {
                docElement.setAttribute("fileid", fileId);
            }
            String visible = access.getHint();
            if (visible != null && !"".equals(visible)) {
                docElement.setAttribute("visible", visible);
            }
            // The parsed detail element is attached as given, not cloned; JDOM refuses to add an
            // element that already has a parent, and that failure ends up logged.
            Element detail = access.getParsedElement();
            if (detail != null) {
                docElement.addContent(detail);
            }
            String param = access.getCaption();
            if (param != null && !"".equals(param)) {
                Element paramDom = new Element("param");
                paramDom.setText(param);
                docElement.addContent(paramDom);
            }

            // Lines are appended in call order to the access's version holder; any failure while
            // building the line is logged, not thrown.
            access.getVersionHolder().addContent(docElement);
        } catch (Throwable t) {
            access.getContext().logError(t);
        }
    }

    /**
     * Replace temporary timestamp in history line (Optional system TS)
     */
    public static void stampInsertedLines(String prefix, DocumentAccess access, String ts, String sts) {
        // Only lines still carrying the placeholder are touched, so lines stamped earlier keep
        // their time; systemts and version are added only when present.
        if (access.getVersionHolder() != null) {
            List actions = access.getVersionHolder().getChildren();
            Iterator lines = actions.iterator();
            while (lines.hasNext()) {
                Element elt = (Element) lines.next();
                if ("**INSERTTS**".equals(elt.getAttributeValue("modifiedts"))) {
                    elt.setAttribute("modifiedts", ts);
                    if (sts != null) {
                        elt.setAttribute("systemts", sts);
                    }
                    if (access.getVersion() != null) {
                        elt.setAttribute("version", access.getVersion());
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the version holder in the same order. Release lines
     * (CREATE_PUBLISH_AND_ADD_READERS_SILENT, PUBLISH, ACCEPT) and draft lines (CREATE,
     * UPDATECONTENT) of older versions are kept up to the keepreleases and keepdrafts limits,
     * counted from the newest; all other lines are always kept. Files of dropped lines are deleted
     * and the net size change is stored through setLastModified.
     */
    public static int buildHistory(String prefix, DocumentAccess access) {
        int status = 0;
        List removals = new ArrayList();
        HashMap usedLabels = new HashMap();
        HashMap usedfids = new HashMap();

        if (access.getVersionHolder() == null) {
            return 0;
        }
        String currentVersion = access.getVersion();

        Element verHolder = new Element("history");
        verHolder.setAttribute("version", currentVersion);
        List actions = access.getVersionHolder().getChildren();
        long size = 0;
        if (actions == null || actions.size() <= 0) {
            return 0;
        }

        // A missing or unparseable limit gives -1, which is never decremented and never reaches 0,
        // so every version is kept; 0 keeps only lines of the current version.
        int releases = EzcUtils.parseIntOrDefault(CodeCache.getCode(access.getContext(), "drivepref", "keepreleases", false), -1);
        int drafts = EzcUtils.parseIntOrDefault(CodeCache.getCode(access.getContext(), "drivepref", "keepdrafts", false), -1);
        String policy;

        try {
            policy = DriveManager.getPublishPolicy(prefix);
            // Under the auto publish policy, drafts of older versions are never kept; a failure
            // reading the policy leaves the configured limit.
            if ("auto".equals(policy)) {
                drafts = 0;
            }
        } catch (Exception ex) {
        }

        boolean doDelete = false;
        boolean blind = false;

        // DELETE_FINAL drops every release and draft line, current version included; #BLINDREFRESH
        // stops the newest line's file size from being counted.
        if("DELETE_FINAL".equals(access.getLabel())) {
            doDelete = true;
        }
        if("#BLINDREFRESH".equals(access.getLabel())) {
            blind = true;
        }

        // Walks from the newest line to the oldest, inserting each kept line at index 0, so the
        // result keeps the original order while the limits count down from the newest.
        for (int action = actions.size() - 1; action >= 0; action--) {
            Element info = (Element) actions.get(action);
            info = info.clone();

            String id = info.getAttributeValue("actionid");
            String sv = info.getAttributeValue("version");
            sv = sv == null ? "" : sv;

            Element fileDescription = info.getChild("file");
            long siz = fileDescription == null ? 0 : EzcUtils.parseLongOrDefault(fileDescription.getAttributeValue("size"), 0);

            if ("CREATE_PUBLISH_AND_ADD_READERS_SILENT".equals(id)
                    || "PUBLISH".equals(id)
                    || "ACCEPT".equals(id)) {
                // Releases
                if(doDelete) {
                    removals.add(info);
                    continue;
                }

                // Only the newest line, when it belongs to the current version, adds its file
                // size; removed lines subtract theirs later, so size ends as a net change.
                if (action == (actions.size() - 1)) {
                    if (sv.equals(currentVersion) && !blind) {
                        size += siz;
                    }
                }

                // Example with keepreleases 2 and PUBLISH lines for v1, v2, v3, current v3: v3 is
                // kept (2→1), v2 kept (1→0), v1 removed. Current-version lines are kept even at 0
                // and reduce a positive count.
                if (!sv.equals(currentVersion) && releases == 0) {
                    removals.add(info);
                } else {
                    // Keep release version
                    verHolder.addContent(0, info);

                    // Kept versions, and for releases their file ids, are recorded so removed
                    // lines sharing them do not delete files still in use.
                    usedLabels.put(sv, "1");
                    if (fileDescription != null) {
                        usedfids.put(fileDescription.getAttributeValue("id"), "1");
                    }

                    if (releases > 0) {
                        releases--;
                    }
                }
            } else if ("CREATE".equals(id) || "UPDATECONTENT".equals(id)) {

                // Draft
                if(doDelete) {
                    removals.add(info);
                    continue;
                }

                if (action == (actions.size() - 1)) {
                    if (sv.equals(currentVersion) && !blind) {
                        size += siz;
                    }
                }
                if (!sv.equals(currentVersion) && drafts == 0) {
                    removals.add(info);
                } else {
                    // Keep draft version
                    verHolder.addContent(0, info);

                    usedLabels.put(sv, "1");
                    if (drafts > 0) {
                        drafts--;
                    }
                }
            } else {
                // Place all line
                verHolder.addContent(0, info);
            }
        }// End for each documents

        // Keep out of the removal list the entries whose version is still kept
        Iterator itDocument = removals.iterator();
        // Unless deleting finally, a removed line whose version is still kept is spared from file
        // deletion and size subtraction, although it stays out of the new history.
        if(doDelete == false) {
            while (itDocument.hasNext()) {
                Element info = (Element) itDocument.next();
                String tsversion = info.getAttributeValue("version");
                if (tsversion != null && !"".equals(tsversion) && usedLabels.containsKey(tsversion)) {
                    itDocument.remove();
                }
            }
        }

        // Now loop through the removal to collect fids to TRASH
        itDocument = removals.iterator();
        while (itDocument.hasNext()) {
            Element info = (Element) itDocument.next();
            Element fileDescription = info.getChild("file");

            // Compute size
            if (fileDescription != null) {
                // The size is subtracted before the file-id check; the file id is then sent to
                // FidDeleter unless a kept release still uses it.
                size += EzcUtils.parseLongOrDefault(fileDescription.getAttributeValue("size"), 0) * (-1);
                String fid = fileDescription.getAttributeValue("id");
                if (usedfids.containsKey(fid)) {
                    continue;
                }
                FidDeleter.deleteFid(access.getContext(), fid, null);
            }
        }

        access.setVersionHolder(verHolder);
        access.setLastModified(size);

        return status;
    }

    /**
     * Returns the part of the value before the first ':' (the whole value if none, empty for null)
     */
    public static String getPrefix(String value) {
        int terminal;
        if (value == null) {
            return "";
        }

        // Example: "#calc:a:b" gives "#calc", "plain" gives "plain".
        terminal = value.indexOf(":");
        if (terminal < 0) {
            return value;
        }
        return value.substring(0, terminal);
    }

    /**
     * Compute a state expression starting with '#' through its processor; other values are returned as is
     */
    public static String computeState(String prefix, DocumentAccess access, String display, String expression) {
        // Returned when no processor can be loaded; a processor returning null yields an empty
        // string. Example: "#calc:x" selects keyword "#calc" together with display.
        String ret = "ERROR_COMPUTE_STATE";

        if (expression == null || !expression.startsWith("#")) {
            return expression;
        }

        String keyword = getPrefix(expression);
        ImportHandler caller = null;
        PluginLoader plugin;
        try {
            plugin = new PluginLoader(access.getContext(), display, keyword);
            if (plugin.getErrorCode() == 0) {
                caller = plugin.getProcessor();
            }

        } catch (Throwable t) {
            access.getContext().logError(t);
            caller = null;
        }

        if (caller != null) {
            ret = caller.describeAccess(access, expression, access.getName());
            ret = ret == null ? "" : ret;
        }
        return ret;
    }

    /**
     * Transform a cloned template into a specific state
     */
    public static int changeState(String prefix, DocumentAccess access) {
        // Moves the concern to the state held in the access description: the current concern
        // becomes the primary node and a fresh template instance for that state becomes the
        // target, then processTabUpdates copies the data across as admin. Returns 0 when nothing
        // changes, -600 without template, -120 when the template state cannot be built, -999 on
        // error.
        int status = -999;
        String cid = null;
        String oldState = access.getDescription();
        boolean activ = access.isActive();

        try {
            // An empty requested state, or the one already set, is a no-op; only an inactive
            // request marks the access ready.
            if ("".equals(oldState) || oldState.equals(access.targetNode.state)) {
                if (!activ) {
                    access.setReady(true);
                }
                return 0;
            }

            cid = access.targetNode.template;

            if ("".equals(cid)) {
                return -600;
            }
            String createdTs = access.targetNode.getField("createdts");

            access.setPrimaryNode(access.getTargetNode());

            // Arguments follow getCachedTemplate's order: template cid, then the requested state
            // as the template part of the cache key, then the concern id.
            access.setTargetNode(getCachedTemplate(prefix, cid, oldState, access.primaryNode.getId(), access.getContext(), false));
            if (access.targetNode == null) {
                return -120;
            }
            // Consolidate creation timestamp and the stored version the write is checked against
            access.targetNode.state = oldState;
            access.targetNode.setField("createdts", createdTs);
            access.targetNode.setValue(access.primaryNode.getValue());

            // Fake admin mode
            access.grantAdmin();
            access.setReady(true);

            // Run an up to date state using primary data source
            status = processTabUpdates(prefix, access, true);
            access.revokeAdmin();
            return status;
        } catch (Throwable t) {
            access.getContext().logError(t);
            return -999;
        }
    }

    public static int runProcessor(String prefix, DocumentAccess access, String dynamicClass, String dynamicAction, String dynamicParam) {
        PluginLoader loader;
        int retCode = -999;
        try {
            loader = new PluginLoader(access.getContext(), dynamicClass, dynamicAction);
            retCode = loader.getErrorCode();
            if (retCode == 0) {
                retCode = loader.getProcessor().checkPermission(access, dynamicAction, dynamicParam);
            }
        } catch (Throwable t) {
            access.getContext().logError(t);
            retCode = -999;
        }
        return retCode;
    }

    /**
     * Refresh the concern from a newer version of its template
     */
    public static void refreshState(String prefix, DocumentAccess access) {
        // Rebuilds the concern from its template only when the cached template's system timestamp
        // is strictly newer than the concern's; data, timestamps and dbState are carried over, the
        // primary node is restored afterwards and the rebuilt concern stays as target.
        int status = -999;
        Concern act = null;
        String state = null;

        try {
            state = access.getTargetNode().state;
            if (state == null) {
                state = "";
            }
            String createdTs = access.targetNode.createdTs;
            String modifiedTs = access.targetNode.modifiedTs;
            String treeTs = access.targetNode.treeTs;
            String dbState = access.targetNode.dbState;

            if (!state.equalsIgnoreCase("OPEN")) {
                state.toLowerCase();
            }

            // Generate template from template source and apply state transformation code
            act = getCachedTemplate(prefix, access.targetNode.template, state, access.targetNode.getId(), access.getContext(), true);

            // A missing template leaves the access as it is.
            if (act == null) {
                return;
            }
            // Equal or older template timestamps also leave the access untouched.
            if (act.systemTs.compareTo(access.targetNode.systemTs) <= 0) {
                // Concern not modified
                return;
            }
            // Consolidate creation, modification and tree timestamps
            act.createdTs = createdTs;
            act.modifiedTs = modifiedTs;
            act.treeTs = treeTs;
            act.dbState = dbState;
            act.setValue(access.targetNode.getValue());

            Concern oldTarget = access.getPrimaryNode();
            // Fake admin mode
            access.setPrimaryNode(access.getTargetNode());
            access.setTargetNode(act);
            access.grantAdmin();

            // Run an up to date state using primary data source
            processTabUpdates(prefix, access, true);
            access.revokeAdmin();
            access.setPrimaryNode(oldTarget);
            return;
        } catch (Throwable t) {
            access.getContext().logError(t);
        }
    }

    public static void recomputeParentCid(String prefix, DocumentAccess access) {
        // Uses whatever detail element the access currently holds, such as the header set by
        // finishConcern; parentcid changes only when that element declares a processor for it.
        applyFieldProcessor(access, "parentcid");
    }

    /**
     * Post-commit hook: a concern carrying asynchronousprocessing customs is queued as
     * "desk;cid;systemts" on updateconcern (updatedeletedconcern once deleted) for AsyncConcernProcessor
     */
    public static void notifyObservers(String prefix, DocumentAccess access) {
        Concern concern = access.getTargetNode();
        if (concern == null || concern.document.getRootElement().getChild("asynchronousprocessing") == null) {
            return;
        }
        // The engine is woken only when enqueueing returns 0; each entry carries a millisecond
        // timestamp.
        String queueName = concern.isDeleted() ? "updatedeletedconcern" : "updateconcern";
        if (com.evdavo.storage.queue.QueueBase.enqueueTimestamp(access.getContext(), queueName,
                access.getContext().getConcernId() + ";" + concern.getId() + ";" + timestamp(true)) == 0) {
            AsyncConcernProcessor.notifyEngine();
        }
    }

    /*
     Final commit
     */
    /**
     * Save and update remote concern
     *
     * @return int status code
     */
    public static int finish(String prefix, DocumentAccess access) {
        // Non-create mode: a missing header fails with -999 and the public-field processors run.
        return finishConcern(prefix, access, false);
    }

    /**
     * Common save/create handler
     */
    protected static int finishConcern(String prefix, DocumentAccess access, boolean create) {
        // Returns -999 when the document has no root, when a non-create call finds no header, or
        // on any error; otherwise 0.
        int status = -999;
        try {
            Element header;
            Element root = access.targetNode.document.getRootElement();

            if (root != null) {
                header = root.getChild("header", access.targetNode.getNamespace());
                if (header == null) {
                    if (!create) {
                        return -999;
                    }
                } else {
                    // The header becomes the access detail element, from which applyFieldProcessor
                    // reads field definitions.
                    access.setDetailElement(header);
                }

                // createdts is set to now only when blank, so existing creation times survive;
                // modifiedts is refreshed unless the primary action is #BLINDREFRESH.
                String ts = access.targetNode.getField("createdts");
                ts = ts == null ? "" : ts;

                if ("".equals(ts)) {
                    access.targetNode.setField("createdts", currentTimestamp());
                } else {
                    access.targetNode.setField("createdts", ts);
                }

                if (access.primaryNode != null && "#BLINDREFRESH".equals(access.primaryNode.actionName)) {
                    // Nothing to do to protect timestamp
                } else {
                    access.targetNode.setField("modifiedts", currentTimestamp());
                }
                // Custom processors run only outside create mode, where the header is known to
                // exist.
                if (!create) {
                    // Apply custom field processor

                    String publicFields[] = Constants.PUBLIC_FIELDS;
                    for (int fIndex = 0; fIndex < publicFields.length; fIndex++) {
                        applyFieldProcessor(access, publicFields[fIndex]);
                    }
                }

                // Mirror the deletion flag into extrabk1
                if ("**DELETED**".equalsIgnoreCase(access.targetNode.dbState)) {
                    access.targetNode.setField("extrabk1", "**DELETED**");
                } else if ("**DELETED**".equalsIgnoreCase(access.targetNode.getField("extrabk1"))) {
                    access.targetNode.setField("extrabk1", "");
                }
                status = 0;
            }
        } catch (Throwable t) {
            access.getContext().logError(t);
        }
        return status;
    }

    /**
     * Looks for a detail-element child named after the field; its class attribute picks the
     * processor and get holds the expression. A field without such a child keeps its value.
     */
    private static void applyFieldProcessor(DocumentAccess access, String field) {
        Element fieldElement = access.getDetailElement().getChild(field);
        if (fieldElement != null) {
            String name = fieldElement.getAttributeValue("get");
            String type = fieldElement.getAttributeValue("class");
            String oldValue = access.targetNode.getField(field);
            String newValue = computeFieldValue(access, type, name, oldValue);
            access.targetNode.setField(field, newValue);
        }
    }

    /**
     * The plugin is chosen by the class keyword plus the part of the expression before ':'.
     * Results are cut to 250 characters; when no processor loads the error text is stored as the
     * field value.
     */
    private static String computeFieldValue(DocumentAccess access, String keyword, String data, String old) {
        String ret = "*** ERROR: INVALID_PROCESSOR ***";
        ImportHandler imptMod = null;
        PluginLoader plugin;

        try {
            plugin = new PluginLoader(access.getContext(), keyword, getPrefix(data));
            if (plugin.getErrorCode() == 0) {
                imptMod = plugin.getProcessor();
            }

        } catch (Throwable t) {
            access.getContext().logError(t);
            imptMod = null;
        }

        if (imptMod != null) {
            ret = imptMod.describeAccess(access, data, old);
            ret = ret == null ? "" : ret;
            if (ret.length() > 250) {
                ret = ret.substring(0, 250);
            }
        }
        return ret;
    }

    /**
     * Write the replication report through the replication manager plugin
     *
     * @param prefix
     * @param out print writer
     */
    public static void writeReplication(String prefix, PrintWriter out, String client, UserCredentials ctx, String historyLimit, XmlResponse readCtx, Boolean entries, FilterChain2 lastModified, String specificCid,
            int concernType, String what, String deleted, String category, Boolean prepareContext, boolean legacyReplication) {
        // prepareContext selects the hierarchical manager; if no manager loads, an empty concerns
        // element stamped with the current millisecond time is written instead.
        PluginLoader plugin = new PluginLoader(readCtx, prepareContext ? "EzcDefaultHierarchicalReplicationManager" : "EzcDefaultReplicationManager", "defaultreplication");
        if (plugin.getErrorCode() == 0) {
            plugin.getProcessor().writeReport(plugin.resolveName(), out, client, ctx, historyLimit, readCtx, entries, lastModified, specificCid, concernType, what, deleted, category, prepareContext, legacyReplication);
        } else {
            out.print("<concerns systemts=\"" + timestamp(true) + "\"/>");
        }
    }

    public static void writeHierarchicalReplication(String prefix, PrintWriter out, String keyword, UserCredentials ctx, String uid, XmlResponse access, FilterChain2 lastModified, String category, int offset, boolean trace) {
        // Without a loadable manager an empty Atom feed is written.
        PluginLoader plugin = new PluginLoader(access, "EzcDefaultHierarchicalReplicationManager", "hierarchicalreplication");
        if (plugin.getErrorCode() == 0) {
            plugin.getProcessor().writeReportPage(plugin.resolveName(), out, keyword, ctx, uid, access, lastModified, category, offset, trace);
        } else {
            out.print("<feed xmlns=\"http://www.w3.org/2005/Atom\"></feed>");
        }
    }

    /**
     * Returns the ref with id refId inside refs refsId of tab tid, matched ignoring case, or null;
     * with fieldId it returns that child of the ref, creating it when missing and fieldId is
     * non-empty. A null tid, refsId or refId returns null.
     */
    public static Element findElement(String prefix, DocumentAccess access, boolean primary, String tid, String refsId, String refId, String fieldId) {
        Element target = null;

        boolean nullParm = false;
        nullParm |= (tid == null);
        nullParm |= (refsId == null);
        nullParm |= (refId == null);

        if (nullParm) {
            return target;
        }

        String tabId = "tab";
        String checkedTid = tid;

        try {
            // primary true searches the target node's document, false the primary node's.
            Element parentElt = primary ? access.targetNode.document.getRootElement() : access.primaryNode.document.getRootElement();

            // header/keys is a shortcut to a direct child of the header, and fieldId is not
            // applied to its result.
            if ("header".equalsIgnoreCase(tid) && "keys".equalsIgnoreCase(refsId)) {
                Element chlElt = parentElt.getChild("header");
                if (chlElt == null) {
                    return null;
                }
                return chlElt.getChild(refId);
            }

            Element tabElt = null;
            // Lookup the tab element
            if (checkedTid != null) {

                for (Iterator itTab = parentElt.getChildren(tabId).iterator(); itTab.hasNext();) {
                    tabElt = (Element) itTab.next();

                    if (tid.equalsIgnoreCase(tabElt.getAttributeValue("id"))) {
                        break;
                    }
                    tabElt = null;
                }
            } else {
                tabElt = parentElt.getChild(tabId, access.targetNode.getNamespace());
            }

            if (tabElt == null) {
                return target;
            }

            // Lookup the refs element
            Element candidate = null;
            for (Iterator itRefs = tabElt.getChildren("refs").iterator(); itRefs.hasNext();) {
                candidate = (Element) itRefs.next();

                if (refsId.equalsIgnoreCase(candidate.getAttributeValue("id"))) {
                    break;
                }
                candidate = null;
            }

            if (candidate == null) {
                return target;
            }

            // Lookup the ref element
            for (Iterator itRef = candidate.getChildren("ref").iterator(); itRef.hasNext();) {
                candidate = (Element) itRef.next();

                if (refId.equalsIgnoreCase(candidate.getAttributeValue("id"))) {
                    break;
                }
                candidate = null;
            }
            target = candidate;

        } catch (Throwable t) {
            Log.logMessage(access.getContext(), "EzcDeskBotServices: error during findElement():" + t.toString());
        }

        if (target != null && fieldId != null) {
            Element pwd = target.getChild(fieldId);
            // A fieldId of "" that matches no child yields null rather than a new element.
            if (pwd == null && !"".equals(fieldId)) {
                pwd = new Element(fieldId);
                target.addContent(pwd);
            }
            target = pwd;
        }

        return target;
    }

    /**
     * Collects every ref in the chosen tab and refs whose id or idrep equals refId ignoring case,
     * so replicas come back together with plain refs; template instances marked rep="1" are
     * excluded. The list is empty when a parameter is null or nothing matches.
     */
    public static ArrayList findRefs(String prefix, DocumentAccess access, boolean primary, String tid, String refsId, String refId) {
        ArrayList refs = new ArrayList();

        boolean nullParm = false;
        nullParm |= (tid == null);
        nullParm |= (refsId == null);
        nullParm |= (refId == null);

        if (nullParm) {
            return refs;
        }

        String tabId = "tab";
        String checkedTid = tid;

        try {
            // Same document choice as findElement; lookups use the target node's namespace in both
            // cases.
            Element parentElt = primary ? access.targetNode.document.getRootElement() : access.primaryNode.document.getRootElement();

            Element tabElt = null;
            // Lookup the tab element
            if (checkedTid != null) {
                for (Iterator itTab = parentElt.getChildren(
                        tabId, access.targetNode.getNamespace()).iterator(); itTab.hasNext();) {
                    tabElt = (Element) itTab.next();

                    if (tid.equalsIgnoreCase(tabElt.getAttributeValue("id"))) {
                        break;
                    }
                    tabElt = null;
                }
            } else {
                tabElt = parentElt.getChild(tabId, access.targetNode.getNamespace());
            }

            if (tabElt == null) {
                return refs;
            }
            // Lookup the refs element
            Element candidate = null;
            for (Iterator itRefs = tabElt.getChildren(
                    "refs", access.targetNode.getNamespace()).iterator(); itRefs.hasNext();) {
                candidate = (Element) itRefs.next();

                if (refsId.equalsIgnoreCase(candidate.getAttributeValue("id"))) {
                    break;
                }
                candidate = null;
            }

            if (candidate == null) {
                return refs;
            }

            // Lookup the ref element
            Element target = null;
            for (Iterator itRef = candidate.getChildren(
                    "ref", access.targetNode.getNamespace()).iterator(); itRef.hasNext();) {
                target = (Element) itRef.next();

                String id = target.getAttributeValue("id");
                String idRep = target.getAttributeValue("idrep");
                String rep = target.getAttributeValue("rep");

                if ((refId.equalsIgnoreCase(id)
                        || refId.equalsIgnoreCase(idRep))
                        && !"1".equals(rep)) {
                    refs.add(target);
                }

                target = null;
            }

        } catch (Throwable t) {
            access.getContext().logError(t);
        }
        return refs;
    }

    /**
     * Write config data
     */
    public static void writeConfig(String prefix, XmlResponse ctx, String workspace, UserCredentials sctx, PrintWriter out, boolean config, boolean userConfig) {
        try {
            // The config element gets the session attributes ezc1, ezc4 and ezc5 from the
            // credentials before serialization; any failure is logged and rethrown unchecked.
            Element root = loadConfigElement(prefix, ctx, sctx, workspace, config, userConfig);
            Document doc = new Document();
            doc.setRootElement(root);
            root.setAttribute("ezc1", sctx.getSessionKey());
            root.setAttribute("ezc4", sctx.getPlaceholder());
            root.setAttribute("ezc5", sctx.getVersion());
            XMLOutputter serializer = new XMLOutputter();
            serializer.output(doc, out);
        } catch (Throwable t) {
            Log.logExceptionFor(t, ctx.getConcernId());
            throw new RuntimeException(t);
        }
    }

    public static Element getConfigElement(String prefix, XmlResponse ctx, String workspace, boolean config, boolean userConfig) {
        return loadConfigElement(prefix, ctx, ctx.getWorkspace(), workspace, config, userConfig);
    }

    public static Element loadConfigElement(String prefix, XmlResponse ctx, UserCredentials sctx, String workspace, boolean config, boolean userConfig) {
        try {
            // The config builder is loaded by reflection from a class named
            // EzcDefaultConfigServices; if it cannot be loaded or throws, an empty userconfig
            // element is returned after a log entry.
            ImportHandler importer = (ImportHandler) Class.forName("EzcDefaultConfigServices").newInstance();
            return importer.buildElement(ctx, sctx, workspace, config, userConfig);
        } catch (Throwable t) {
            Element retElt = new Element("userconfig");
            Log.logWithWriter(ctx.getConcernId(), "FATAL: No Ezc Default Services found", 0, null);
            return retElt;
        }
    }

// Util method to generate generic timestamp
    public static String currentTimestamp() {
        return buildTimestamp(0, false);
    }

    public static String timestamp(boolean milliseconds) {
        return buildTimestamp(0, milliseconds);
    }

    public static String offsetTimestamp(int offset) {
        return buildTimestamp(offset, false);
    }

    /**
     * Builds a UTC timestamp of 14 digits, year through seconds with each field after the year
     * zero-padded to two digits, optionally followed by 3 millisecond digits, e.g. 7 ms gives the
     * suffix "007". offset shifts the current time by whole days, negative for the past.
     * Equal-length values sort chronologically as strings, which lets compareTo order them.
     */
    public static String buildTimestamp(int offset, boolean milliseconds) {
        int c = 0;
        String atom = "";

        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(new Date());

        // Add X days which can be a negative or positive number
        if (offset != 0) {
            gc.add(Calendar.DATE, offset);
        }

        // Utile pour recuperer initalHour+GMT relativement au fuseau horaire;
        c = gc.get(Calendar.HOUR_OF_DAY);

        // Switching the zone after setTime keeps the same instant and reads its fields in UTC.
        gc.setTimeZone(Constants.UTC);
        c = gc.get(Calendar.YEAR);
        int m = gc.get(Calendar.MONTH) + 1;
        int d = gc.get(Calendar.DATE);
        int h = gc.get(Calendar.HOUR_OF_DAY);
        int mi = gc.get(Calendar.MINUTE);
        int s = gc.get(Calendar.SECOND);
        int ms = gc.get(Calendar.MILLISECOND);

        atom = "" + c
                + ((m < 10) ? "0" : "") + m
                + ((d < 10) ? "0" : "") + d
                + ((h < 10) ? "0" : "") + h
                + ((mi < 10) ? "0" : "") + mi
                + ((s < 10) ? "0" : "") + s;

        if (milliseconds) {
            String milli = Integer.toString(ms);

            while (milli.length() < 3) {
                milli = "0" + milli;
            }

            atom += milli;
        }

        return atom;
    }

    /**
     * Delete a desk folder under ezcdir; returned code: 0 SUCCESS -740 INVALID_CLASSPATH -501 NOT AUTHORIZED -999 FAILURE
     */
    public static int deleteDesk(XmlResponse ctx, String value) {
        int retCode = -999;
        try {
            if (!UserCredentials.isTrustedAdmin(ctx)) {
                return -501;
            }
            // DEFAULT is refused; any other value is resolved through StoredFile and its folder
            // removed recursively.
            if ("DEFAULT".equals(value)) {
                return -740;
            }
            FileUtils.deleteRecursively(new com.evdavo.ezcnet.desk.StoredFile(value).getFile());
            retCode = 0;
        } catch (Throwable t) {
            // On failure the context status is set to -999 as well.
            ctx.logError(t);
            ctx.setStatus(retCode);
        }
        return retCode;
    }
}
