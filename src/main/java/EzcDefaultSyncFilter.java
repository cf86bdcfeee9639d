import com.evdavo.ezcnet.EzcCustomSuperClass;
import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.RoleVisibility;
import com.evdavo.ezcnet.MatchTally;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.CodeCache;
import com.evdavo.ezcnet.ImportHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * This filter returns true if the given concern satisfies all specified Synchronization filter criteria
 * Filter criteria are read from the attributes of an element or from a parameter map.
 */
public class EzcDefaultSyncFilter extends EzcCustomSuperClass implements ImportHandler {
	// HashMap containing the matching attributes
	public HashMap attributeMap = null;	// Contains the configured attribute keys and values

	private int matchCounter = 0;
	
	// Diverse properties
	public String concernId = ""; 
	public String templateName = ""; 
	/**
	 * Semicolon-separated concern ids, compared case-insensitively by applyListMatch.
	 */
	public String concernIds = ""; 
	public String state = ""; 
	/**
	 * All from/to pairs are compared as plain strings, so bounds and concern timestamps need a
	 * shared fixed-width format to sort correctly.
	 */
	public String fromCreatedTs = ""; 
	public String toCreatedTs = ""; 
	public String fromModifiedTs = ""; 
	public String toModifiedTs = ""; 
	public String fromPublishedTs = ""; 
	public String toPublishedTs = ""; 
	public String fromClosedTs = ""; 
	public String toClosedTs = ""; 
	public String fromAnalysedTs = "";
	public String toAnalysedTs = ""; 
	public String fromYts = ""; 
	public String toYts = ""; 
	public String fromRts = ""; 
	public String toRts = ""; 
	public String subject = ""; 
	public String customerBk = ""; 
	public String supplierBk = ""; 
	public String managerBk = ""; 
	public String processBk = ""; 
	public String productBk = ""; 
	public String partBk = ""; 
	public String locationBk = ""; 
	public String issuerBk = ""; 
	public String catBk = ""; 
	public String extraBk1 = ""; 
	public String extraBk2 = ""; 
	public String extraBk3 = ""; 
	public String extraBk4 = ""; 
	public String extraBk5 = ""; 
	public String descrBk = "";
	/**
	 * Compared exactly to the concern's traffic light; a "NOT " prefix inverts the test.
	 */
	public String gorFlag = "";
	public Boolean filterTodo = false;
	/**
	 * -1 leaves closed concerns unconstrained, 0 rejects every CLOSED concern, and N > 0 keeps
	 * those modified in the last N days.
	 */
	public int filterClosedDays = -1;
	/**
	 * Space-separated roles, turned into a semicolon list for RoleVisibility.matches; a "NOT "
	 * prefix inverts the result.
	 */
	public String roles = ""; 
	/**
	 * Compared with the first character of the concern priority ("2" when the priority is empty);
	 * a mismatch here is strict and rejects the concern.
	 */
	public String criticity = ""; 
	public String clause = ""; 
	/**
	 * Pairs of field=value, split by Constants.DOUBLE_AMP, each matched as keywords against the
	 * named field's values.
	 */
	public String custom = ""; 
	public boolean restrict=false; 	// Means all specified values must be found
	// Quick search on the searchfieldlist fields
	public boolean quickSearch=false; 
	public boolean matchAll=false; 	// Accept every concern
	/**
	 * Captured once at construction, so the closed window is measured from when this filter was
	 * created, not from when isAllowed runs.
	 */
	private long startTime = (new Date()).getTime();
	/** Window, in milliseconds, of closed concerns to sync. */
	private long closedWindowMillis = 0;
	/** Concerns closed before this cutoff are filtered out. */
	private long closedCutoff = startTime;
	/** When false, concerns whose extraBk1 starts with '#' or '**I18N' always pass. */
	private boolean sessionFlag = false;

	/** Capture the flag from the response; it is used for the template concern check. */
	private void loadSessionFlag(XmlResponse xmlResponse) {
		// Runs at the start of both processElement and configure; shutdown then clears it again.
		sessionFlag = xmlResponse.isEnabled();
	}

	/** First value of a named form field, with the #currentuser token resolved
	 * against the live session, empty when absent. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private String firstParamValue(XmlResponse xmlResponse, Map attributeMap, String key) {
		// The map must hold String arrays; only the first element is used.
		String[] values = (String[])attributeMap.get(key);
		if (values == null)
			return "";
		String value = values[0];
		if (value == null)
			value = "";
		else
			value = expandCurrentUser(xmlResponse, value);
		return value;
	}

	/** Current user name (replace #currentuser by the current user name). */
	private String expandCurrentUser(XmlResponse xmlResponse, String value) {
		if (value == null)
			return null;
		// Replaces every occurrence, e.g. "#currentuser;admin" with user id jdoe becomes
		// "jdoe;admin".
		return value.replaceAll("#currentuser", xmlResponse.getWorkspace().getUserId());
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void processElement(XmlResponse xmlResponse, Element filterInfo, UserCredentials credentials, String additionalInfo) {
		HashMap attributeMap;
		loadSessionFlag(xmlResponse);
		// A null element, or one with no attributes, shuts the filter down so that it accepts
		// every concern.
		if (filterInfo == null) {
			shutdown();
		} else {
			List attrs = filterInfo.getAttributes();
			if (attrs != null && attrs.size() > 0) {
				attributeMap = new HashMap ();
				Attribute a;
				for (int i = 0; i < attrs.size(); i++ ) {
					a = (Attribute)attrs.get(i);
					if (a != null) {
						String key = a.getName();
						String value = a.getValue(); 
						// Attributes with an empty name are skipped; each value is wrapped in a
						// one-element array so configure can read it like a form parameter.
						if (!(key == null || "".equals(key)))
							attributeMap.put(key, new String [] {value});
					}
				}
				configure(xmlResponse, attributeMap);
			} else {
				shutdown();
			}
		}
	}

	@Override
	@SuppressWarnings({ "rawtypes" })
	public void configure (XmlResponse xmlResponse, Map params) {
		loadSessionFlag(xmlResponse);
		if (params == null) {
			shutdown();
			return;
		}
		matchCounter = 0;
		// Clears matchAll so that a filter previously shut down starts filtering again; every key
		// absent from params leaves its field empty.
		matchAll = false;
		concernId = firstParamValue(xmlResponse, params, "cid");
		concernIds = firstParamValue(xmlResponse, params, "cids");
		quickSearch = "1".equals(firstParamValue(xmlResponse, params, "isquick"));
		custom = firstParamValue(xmlResponse, params, "custom");
		templateName = firstParamValue(xmlResponse, params, "template");
		state = firstParamValue(xmlResponse, params, "state");
		subject = firstParamValue(xmlResponse, params, "subject");
		customerBk = firstParamValue(xmlResponse, params, "customerbk");
		supplierBk = firstParamValue(xmlResponse, params, "supplierbk");
		managerBk = firstParamValue(xmlResponse, params, "managerbk");
		processBk = firstParamValue(xmlResponse, params, "processbk");
		productBk = firstParamValue(xmlResponse, params, "productbk");
		partBk = firstParamValue(xmlResponse, params, "partbk");
		locationBk = firstParamValue(xmlResponse, params, "locationbk");
		issuerBk = firstParamValue(xmlResponse, params, "issuerbk");
		descrBk = firstParamValue(xmlResponse, params, "descrbk");
		catBk = firstParamValue(xmlResponse, params, "catbk");
		extraBk1 = firstParamValue(xmlResponse, params, "extrabk1");
		extraBk2 = firstParamValue(xmlResponse, params, "extrabk2");
		extraBk3 = firstParamValue(xmlResponse, params, "extrabk3");
		extraBk4 = firstParamValue(xmlResponse, params, "extrabk4");
		extraBk5 = firstParamValue(xmlResponse, params, "extrabk5");
		gorFlag = firstParamValue(xmlResponse, params, "gorflag");
		fromCreatedTs = firstParamValue(xmlResponse, params, "fromcreatedts");
		fromCreatedTs = fromCreatedTs == null? "" : fromCreatedTs;
		toCreatedTs = firstParamValue(xmlResponse, params, "tocreatedts");
		toCreatedTs = toCreatedTs == null? "" : toCreatedTs;
		fromModifiedTs = firstParamValue(xmlResponse, params, "frommodifiedts");
		fromModifiedTs = fromModifiedTs == null? "" : fromModifiedTs;
		toModifiedTs = firstParamValue(xmlResponse, params, "tomodifiedts");
		toModifiedTs = toModifiedTs == null? "" : toModifiedTs;
		fromPublishedTs = firstParamValue(xmlResponse, params, "frompublishedts");
		fromPublishedTs = fromPublishedTs == null? "" : fromPublishedTs;
		toPublishedTs = firstParamValue(xmlResponse, params, "topublishedts");
		toPublishedTs = toPublishedTs == null? "" : toPublishedTs;
		fromClosedTs = firstParamValue(xmlResponse, params, "fromclosedts");
		fromClosedTs = fromClosedTs == null? "" : fromClosedTs;
		toClosedTs = firstParamValue(xmlResponse, params, "toclosedts");
		toClosedTs = toClosedTs == null? "" : toClosedTs;
		fromAnalysedTs = firstParamValue(xmlResponse, params, "fromanalysedts");
		fromAnalysedTs = fromAnalysedTs == null? "" : fromAnalysedTs;
		toAnalysedTs = firstParamValue(xmlResponse, params, "toanalysedts");
		toAnalysedTs = toAnalysedTs == null? "" : toAnalysedTs;

		fromYts = firstParamValue(xmlResponse, params, "fromyts");
		fromYts = fromYts == null? "" : fromYts;
		toYts = firstParamValue(xmlResponse, params, "toyts");
		toYts = toYts == null? "" : toYts;
		fromRts = firstParamValue(xmlResponse, params, "fromrts");
		fromRts = fromRts == null? "" : fromRts;
		toRts = firstParamValue(xmlResponse, params, "torts");
		toRts = toRts == null? "" : toRts;
		roles = firstParamValue(xmlResponse, params, "roles");
		roles = roles == null? "" : roles;
		criticity = firstParamValue(xmlResponse, params, "criticity");
		criticity = criticity == null? "" : criticity;
		restrict = "1".equals(firstParamValue(xmlResponse, params, "restrict"));
		clause = firstParamValue(xmlResponse, params, "clause");
		clause = clause == null? "" : clause;
		// "What to Do" filter: keep only concerns whose todo role list matches the user's roles.
		filterTodo = "1".equals(firstParamValue(xmlResponse, params, "filtertodo"));
		// "Recently Closed" filter: receive CLOSED concerns modified within the
		// last N days; 0 receives no closed concern. -1 (absent) imposes no constraint.
		filterClosedDays = EzcUtils.parseIntOrDefault (firstParamValue(xmlResponse, params, "filterclosed"), -1);
		if (filterClosedDays >= 0) {
			// Long arithmetic avoids int overflow: 25 days is 2,160,000,000 ms, above the int
			// maximum. With 7 days the window is 604,800,000 ms and the cutoff sits that far
			// before startTime.
			closedWindowMillis = filterClosedDays * 24L * 3600L * 1000L;
			closedCutoff = startTime - closedWindowMillis;
		}
	}

	@Override
	public void shutdown() {
		sessionFlag = false;
		quickSearch = false;
		concernId = "";
		templateName = ""; 
		custom = "";
		state = "";
		fromCreatedTs = "";
		toCreatedTs = "";
		fromModifiedTs = "";
		toModifiedTs = "";
		fromPublishedTs = "";
		toPublishedTs = "";
		fromClosedTs = "";
		toClosedTs = "";
		fromAnalysedTs = "";
		toAnalysedTs = "";
		fromYts = "";
		toYts = "";
		fromRts = "";
		toRts = "";
		subject = "";
		customerBk = "";
		supplierBk = "";
		managerBk = "";
		processBk = "";
		productBk = "";
		partBk = "";
		locationBk = "";
		issuerBk = "";
		catBk = ""; 
		extraBk1 = "";
		extraBk2 = "";
		extraBk3 = "";
		extraBk4 = ""; 
		extraBk5 = ""; 
		descrBk = "";
		gorFlag = "";
		roles = "";
		criticity = "";
		restrict = false; 
		matchAll = true; 
	}

	@Override
	public Boolean isAllowed (XmlResponse xmlResponse, Concern concern, RoleVisibility roleVisibility) {
		MatchTally counter; 
		String searchFieldList,s;
		String[] searchFields;

		if (matchAll)
			return true;
		// Without the session flag, personalized and translated templates always pass
		if (!getSessionFlag()) {
			// personnalized template detect by #*** , also translated template (personalized)
			if (concern.extraBk1 != null 
					&& ( concern.extraBk1.startsWith("#")
							|| concern.extraBk1.startsWith("**I18N")))
				return true; 
		}

		// 'What to Do': keep only concerns whose todo role list matches the user's roles
		if (filterTodo) {
			String todoRoleList = concern.document.getRootElement().getChildTextNormalize("todorolelist");
			if (todoRoleList == null || "".equals(todoRoleList) || !roleVisibility.matches(todoRoleList))
				return false;
		}
		// 'Recently Closed': keep CLOSED concerns whose modification date falls
		// within the configured window; 0 drops every CLOSED concern.
		if (filterClosedDays >= 0 && "CLOSED".equals(concern.state)) {
			// The state must equal "CLOSED" exactly; other states skip this block.
			if (filterClosedDays == 0)
				return false;
			// An empty modification time skips the cutoff test, so such a CLOSED concern goes on
			// to the tally.
			if (filterClosedDays > 0 && concern.modifiedTs != null && !"".equals(concern.modifiedTs)) {
				try {
					// With 7 days, a concern modified 10 days before startTime falls below the
					// cutoff and is rejected; an unparsable date is rejected too.
					if (EzcUtils.parseDate(concern.modifiedTs).getTime() < closedCutoff)
						return false;
				} catch (Throwable e) {
					return false;
				}
			}
		}
		counter = new MatchTally();
		if (quickSearch) {
			// The searchfieldlist code of the concern's template names semicolon-separated fields;
			// each field's values are keyword-matched against the cid parameter, which also takes
			// part in the id test below.
			searchFieldList = CodeCache.getCode(xmlResponse, "searchfieldlist", concern.template, Boolean.valueOf(false));
			if (searchFieldList == null || "".equals(searchFieldList))
				searchFieldList = "";
			searchFields = Constants.SEMICOLON.split (searchFieldList);
			if (searchFields != null) {
				for (int i = 0; i < searchFields.length; i++) {
					searchFieldList = searchFields[i].trim();
					if (!"".equals(searchFieldList)) {
						s = concern.getFieldValues (xmlResponse, searchFieldList);
						// Fields with no value add neither a match nor a mismatch.
						if (!"".equals(s))
							applyTextMatch (s, concernId, counter, false, false);
					}
				}
			}
		} else if (custom !=null && custom!="") {
			String pairs[]=Constants.DOUBLE_AMP.split(custom,0);
			int p;
			if(pairs!=null) {
				for (int j=0; j<pairs.length; j++) {
					// The '=' must be neither first nor last: "subject=pump" gives p = 7, field
					// "subject" and value "pump"; "=pump" or "subject=" is ignored.
					if( (p=pairs[j].indexOf("="))>0 && p<(pairs[j].length()-1) ) {
						s = concern.getFieldValues (xmlResponse, pairs[j].substring(0,p).trim());
						applyTextMatch (s, pairs[j].substring(p+1).trim(), counter, false, false);
					}
				}
			}		
		}
		// Each call below adds to the tally only when its filter value is non-empty.
		applyTextMatch (concern.getId(), concernId, counter, false, false);
		applyListMatch (concern.getId(), concernIds, counter);
		// Template and state are compared exactly, ignoring case, but a mismatch there only counts
		// and does not reject outright.
		applyTextMatch (concern.template, templateName, counter, true, false);
		applyTextMatch (concern.state, state, counter, true, false);
		applyTextMatch (concern.subject, subject, counter, false, false);
		applyTextMatch (concern.customerBk, customerBk, counter, false, false);
		applyTextMatch (concern.supplierBk, supplierBk, counter, false, false);
		applyTextMatch (concern.managerBk, managerBk, counter, false, false);
		applyTextMatch (concern.processBk, processBk, counter, false, false);
		applyTextMatch (concern.productBk, productBk, counter, false, false);
		applyTextMatch (concern.partBk, partBk, counter, false, false);
		applyTextMatch (concern.locationBk, locationBk, counter, false, false);
		applyTextMatch (concern.issuerBk, issuerBk, counter, false, false);
		applyTextMatch (concern.descrBk, descrBk, counter, false, false);
		applyTextMatch (concern.catBk, catBk, counter, false, false);
		applyTextMatch (concern.extraBk1, extraBk1, counter, false, false);
		applyTextMatch (concern.extraBk2, extraBk2, counter, false, false);
		applyTextMatch (concern.extraBk3, extraBk3, counter, false, false);
		applyTextMatch (concern.extraBk4, extraBk4, counter, false, false);
		applyTextMatch (concern.extraBk5, extraBk5, counter, false, false);
		applyTextMatch (concern.priority.length() <= 0? "2" : concern.priority.substring(0, 1), criticity, counter, true, true);
		applyValueCheck (concern, gorFlag, counter);
		applyRolesCheck (roleVisibility, roles, counter);
		applyDateRange (concern.createdTs, fromCreatedTs, toCreatedTs, counter);
		applyDateRange (concern.modifiedTs, fromModifiedTs, toModifiedTs, counter);
		applyDateRange (concern.publishedTs, fromPublishedTs, toPublishedTs, counter);
		applyDateRange (concern.analysedTs, fromAnalysedTs, toAnalysedTs, counter);
		applyDateRange (concern.closedTs, fromClosedTs, toClosedTs, counter);
		applyDateRange (concern.orangeTs, fromYts, toYts, counter);
		applyDateRange (concern.redTs, fromRts, toRts, counter);

		// A failed strict match rejects the concern
		if (counter.strictMismatch) {
			return  false;
		} else if (!counter.filtered) {
			// No field was filtered : return true.
			return  true;
		}
		// restrict means to retrieve all fields of the filter in one concern
		if (restrict) {
			// No false means all values match
			if (counter.mismatches > 0)
				return  false;
			else
				return  true;
		}
		// One of the values must match
		if (counter.matches > 0)
			return  true;
		else
			return  false;
	}

	private void applyRolesCheck(RoleVisibility roleVisibility,	String roles, MatchTally counter) {
		// An empty roles filter leaves the tally unchanged.
		if(roles==null || "".equals(roles))return;
		counter.filtered = true;
		int p = roles.toUpperCase().indexOf("NOT ");
		Boolean r=false;
		if (p>=0) {
			roles=roles.trim().substring(p+4);
			r=true;
		}
		// For "NOT admin manager" the list "admin;manager" is checked and the result inverted, so
		// a user matching those roles counts as a mismatch.
		Boolean o = roleVisibility.matches(roles.replace(" ", ";") );
		if(r) o=!o;
		if(o)counter.matches++; else counter.mismatches++;
	}

	private void applyValueCheck(Concern concern, String gorFlag, MatchTally counter) {
		if(gorFlag==null || "".equals(gorFlag))return;
		counter.filtered = true;
		int p= gorFlag.toUpperCase().indexOf("NOT ");
		Boolean r=false;
		if (p>=0) {
			gorFlag=gorFlag.trim().substring(p+4);
			r=true;
		}
		// Case-sensitive equality; with "NOT x" any traffic light other than x counts as a match.
		boolean o = gorFlag.equals(concern.getTrafficLight());
		if(r) o=!o;
		if(o)counter.matches++; else counter.mismatches++;
	}

	private void applyListMatch(String id, String ids, MatchTally counter) {
		if(ids==null || ids.length()==0)return;
		String[] idArray = ids.split(";");
		// A list made only of separators splits to no entries and is then ignored, like an empty
		// one.
		if(idArray==null || idArray.length==0)return;
		counter.filtered = true;
		// The tally is already marked as filtered, so a concern without an id adds neither a match
		// nor a mismatch here.
		if(id==null || id.length()==0) return;
		boolean found=false;
		for(String f: idArray) {
			// Case-insensitive: the list "A1;b2" matches id "B2".
			if(f!=null && f.toUpperCase().equals(id.toUpperCase())) {
				found=true;
				break;
			}
		}
		if(found)counter.matches++; 
		else counter.mismatches++;
	}

	/**
	 * Both bounds are inclusive. With from "100" and to "200", "150" matches and "250" does not,
	 * but "1000" also matches because it sorts before "200".
	 */
	private void applyDateRange(String current, String from, String to, MatchTally counter) {
		Boolean locked = false;
		Boolean edged = true;
		if (from != null && !"".equals(from) ) {
			locked = true;
			// An empty concern value fails any bound that is set.
			if (current == null || "".equals(current))
				edged = false;
			else if (current.compareTo(from) < 0)
				edged = false;
		}
		if (to != null && !"".equals(to) ) {
			locked = true;
			if (current == null || "".equals(current))
				edged = false;
			else if (current.compareTo(to) > 0)
				edged = false;
		}
		if (locked) {
			counter.filtered = true;
			if (edged)
				counter.matches++;
			else
				counter.mismatches++;
		}
	}

	/**
	 * Compare a custom field and its ranges to a reference
	 * @param current Value of the custom field in the concern
	 * @param match Value + ranges configured in the filter
	 * @param counter A counter to update
	 * @param fastExit true to compare exactly instead of matching keywords
	 * @param ordinalCompare true to compare exactly; a mismatch then rejects the concern
	 */
	private void applyTextMatch(String current, String match, MatchTally counter, Boolean fastExit, Boolean ordinalCompare) {
		Boolean result;
		String s1, s;
		if (match != null && !"".equals(match) ) {
			counter.filtered = true;
			// extract MATCH if any
			Boolean matchStar=false;
			Boolean not=false;
			int p= match.toUpperCase().indexOf("MATCH ");
			if(p==0){
				matchStar=true;
				match=match.trim().substring(p+6);
			}else{
				p=match.toUpperCase().indexOf("NOT ");
				if(p==0){
					not=true;
					match=match.trim().substring(p+4);
				}
			}
			
			// Exact comparison
			if (ordinalCompare || matchStar || fastExit) {
				// fastExit also compares exactly but, unlike MATCH or ordinalCompare, never sets a
				// strict mismatch.
				result = match.equalsIgnoreCase(current);
			} else {
				// perform IN logic evaluation
				String[] arrayString = Constants.PLUS.split (match.toUpperCase());
				Boolean anyWordMatches = false;
				String[] keyWords;
				int q = 0;
				int n = 0;
				if (arrayString != null) {
					for (int i = 0; i < arrayString.length; i++) {
						s1 = arrayString[i].trim();
						if (!"".equals(s1)) {
							n++;
							anyWordMatches = false;
							keyWords = Constants.SPACE.split(s1);
							for (int j = 0; j < keyWords.length; j++) {
								s = keyWords[j].trim();
								if(!"".equals(s))
									if (current != null && current.toUpperCase().indexOf(s) >= 0) 
										anyWordMatches=true;
							}
							if (!anyWordMatches) {
								// Count groups with no matching keyword
								q++;
							}
						}
					}
				}
				// No keyword group means no match
				if (n <= 0)
					result = false;
				else
					result = (q == 0);
			}
			if(not)result=!result;
			if (result)
				counter.matches++;
			else
				counter.mismatches++;
			// Evaluated after the NOT inversion, so only a failed MATCH or ordinal comparison
			// rejects the whole concern.
			if (!result && (matchStar || ordinalCompare))
				counter.strictMismatch=true;
		}
	}

	
	public boolean getSessionFlag() {
		return sessionFlag;
	}

}
