/*
 * Models one subscription plan loaded from an XML element, which is given directly, parsed from a
 * string, or found by id in the "subscriptions" configuration code. Plan attributes become string
 * fields, and the start and end date children become startDate and endDate. Every other child is
 * kept in params under the uppercased key "NAME;KEY", which toElement splits apart again to
 * rebuild the XML. activate sets the dates and snapshots each param's global counter into init and
 * max entries, and recordUsage later derives usage entries from those entries. isWithinLimit,
 * overage and getLimit read the stored limits back.
 */
package com.evdavo.storage.billing;

import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlParser;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.counter.CounterStore;

import java.io.StringReader;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

public class Subscription2 {
	
	private String id = "";
	private String validity = "";
	private String cost = "";
	private String order = "";
	private String startDate = "";
	private String endDate = "";
	private String blocked = "";
	private String maxSize = "";
	private String maxExtDrives = "";
	private String extSize = "";
	private String maxKeys = "";
	private String maxOwners = "";
	private String maxWriters = "";
	private String maxReaders = "";
	private String maxStdDrives = "";
	private String maxEsafeDrives = "";
	private String enableReaders = "";
	private String enableWriters = "";
	private String enableManualPublishing = "";
	private String enableBranding = "";
	private String enableAuditTrail = "";
	private boolean trial = false;
	/**
	 * Keys are the child element name and its key attribute joined by a semicolon and uppercased,
	 * e.g. a param element with key "disk" is stored as "PARAM;DISK"; values are the element text.
	 */
	private HashMap params = new HashMap();
	/**
	 * Keyed by the uppercased key alone, each value holds the param element's attributes merged
	 * into one string, which toElement splits on semicolons and equals signs to restore them.
	 */
	private HashMap paramAttributes = new HashMap();
	
	public Subscription2(Element node) {
		load(node);
	}
	
	public Subscription2(String s) {
		loadXml(s);
	}
	
	
	// PRIVATE
	
	private void loadXml(String xmlData) {
		// Any parse failure is logged and leaves the fields at their initial values.
		try {
		    Element root = XmlParser.parse(new StringReader(xmlData)).getRootElement();
		    if (root==null) return;
		    load(root);
		} catch (Exception e1) {
			Log.logException(e1);
		}

	}

	
	private void load(Element node) {
		List subnodes = null;
		Element subnode = null;
		
		id = node.getAttributeValue("id");
		validity = node.getAttributeValue("validity");
		cost = node.getAttributeValue("cost");
		order = node.getAttributeValue("order");
		// A missing order defaults to "1"; the other attributes stay null when absent, and
		// toElement writes most of those as empty strings.
		order = (order == null ? "1" : order);
		blocked = node.getAttributeValue("blocked");
		maxSize = node.getAttributeValue("maxsize");
		maxExtDrives = node.getAttributeValue("maxextdrives");
		extSize = node.getAttributeValue("extsize");
		maxKeys = node.getAttributeValue("maxkeys");
		maxOwners = node.getAttributeValue("maxowners");
		maxWriters = node.getAttributeValue("maxwriters");
		maxReaders = node.getAttributeValue("maxreaders");
		maxStdDrives = node.getAttributeValue("maxstddrives");
		maxEsafeDrives = node.getAttributeValue("maxesafedrives");
		enableBranding = node.getAttributeValue("enable_branding");
		enableManualPublishing = node.getAttributeValue("enable_manual_publishing");
		enableReaders = node.getAttributeValue("enable_readers");
		enableWriters = node.getAttributeValue("enable_writers");
		enableAuditTrail = node.getAttributeValue("enable_audit_trail");
		// Only the exact value "1" marks a trial.
		trial = "1".equals(node.getAttributeValue("trial"));

		
		subnodes = node.getChildren();
		for (Iterator j = subnodes.iterator(); j.hasNext(); ) {
			subnode = (Element)j.next();
			String n = subnode.getName();
			String k = subnode.getAttributeValue("key");
			
			// The element name is compared ignoring case, but the key must be exactly "start" or
			// "end".
			if ("date".equalsIgnoreCase(n) && "start".equals(k)) {
				startDate = subnode.getText();
			}
			else if ("date".equalsIgnoreCase(n) && "end".equals(k)) {
				endDate = subnode.getText();
			}
			else if ("param".equalsIgnoreCase(n)) {
				params.put((n + ";" + k).toUpperCase(), subnode.getText());
			
				// -----------------------------------
				// Additional attributes for the params
				// -----------------------------------
				
				String attrs = "";
				List theAttrs = subnode.getAttributes();
				for (Iterator t = theAttrs.iterator(); t.hasNext(); ) {
					Attribute a = (Attribute)t.next();
					attrs = EzcUtils.mergeItems(attrs, a.getName() + "=" + a.getValue());
				}
				// Because these attributes are keyed by k alone, a usage entry with the same key
				// also receives them when toElement writes it.
				paramAttributes.put(k.toUpperCase(), attrs);

			}
			else {
				// Any other child, such as the init, max or usage elements that toElement writes
				// out, is kept under its own element name, so a reload restores it.
				params.put((n + ";" + k).toUpperCase(), subnode.getText());
			}
		}

	}
	
	
	// PUBLIC

	
	
	public String toXmlString() {
		XMLOutputter outputter = new XMLOutputter(); 
		String xml = outputter.outputString(toElement());
		return xml;
	}
	
	
	public Element toElement() {
		Element el = new Element("subscription");
		el.setAttribute("id", id);
		el.setAttribute("validity", validity);
		el.setAttribute("cost", cost);
		el.setAttribute("order", order);
		el.setAttribute("blocked", blocked == null ? "": blocked);
		el.setAttribute("maxsize", maxSize == null ? "": maxSize);
		el.setAttribute("maxextdrives", maxExtDrives == null ? "": maxExtDrives);
		el.setAttribute("extsize", extSize == null ? "": extSize);
		el.setAttribute("maxkeys", maxKeys == null ? "": maxKeys);
		el.setAttribute("maxowners", maxOwners == null ? "": maxOwners);
		el.setAttribute("maxreaders", maxReaders == null ? "": maxReaders);
		el.setAttribute("maxwriters", maxWriters == null ? "": maxWriters);
		el.setAttribute("maxstddrives", maxStdDrives == null ? "": maxStdDrives);
		el.setAttribute("maxesafedrives", maxEsafeDrives == null ? "": maxEsafeDrives);
		el.setAttribute("enable_readers", enableReaders == null ? "": enableReaders);
		el.setAttribute("enable_writers", enableWriters == null ? "": enableWriters);
		el.setAttribute("enable_manual_publishing", enableManualPublishing == null ? "": enableManualPublishing);
		el.setAttribute("enable_branding", enableBranding == null ? "": enableBranding);
		el.setAttribute("enable_audit_trail", enableAuditTrail == null ? "": enableAuditTrail);	
		// Written as "1" or "0", matching the check in load.
		el.setAttribute("trial", trial == true ? "1" : "0");	

		EzcUtils.addChildElement(el, "date", startDate).setAttribute("key", "start");
		EzcUtils.addChildElement(el, "date", endDate).setAttribute("key", "end");
		
		Set s = params.entrySet();
		Element subel = null;
		for (Iterator i = s.iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry)i.next();
			String key = (String)entry.getKey();
			// Splitting the stored key gives back the element name and key attribute; the name is
			// lowercased on output, while the key keeps its uppercase form.
			String[] x = Constants.SEMICOLON.split(key);
			String n = x[0];
			String k = x[1];
			
			subel = new Element(n.toLowerCase());
			subel.setAttribute("key", k);
			subel.setText((String)entry.getValue());
			
			// -----------------------------------
			// Additional attributes for the params
			// -----------------------------------
			if ("param".equalsIgnoreCase(n) || "usage".equalsIgnoreCase(n)) {
				// Param and usage elements for the same key share the attribute list stored from
				// the param element.
				String attrs = (String)paramAttributes.get(k);
				if (attrs != null && !"".equals(attrs)) {
					String tattrs[] = Constants.SEMICOLON.split(attrs);
					for (String b : tattrs) {
						String a[] = Constants.EQUALS.split(b);
						subel.setAttribute(a[0], a[1]);
					}
				}
			}
			
			el.addContent(subel);
		}
		
		return el;
	}
	
	
	private String getRaw(String id) {
		// The id is uppercased, so a lookup matches only keys stored in uppercase, as load stores
		// them.
		String val = (String)params.get(id.toUpperCase());
		return val;
	}
	
	private String getMax(String id) {
		return getRaw("max;" + id);
	}
	
	private String getInit(String id) {
		return getRaw("init;" + id);
	}
	
	private String getParam(String id) {
		return getRaw("param;" + id);
	}
	
	
	public boolean isBlocked() {
		return ("1".equals(blocked));
	}

	
	public boolean isCurrent() {
		String start = startDate, end = endDate;

		// A missing date leaves the range open on that side, using a far-past start or a
		// far-future end.
		if (startDate == null || "".equals(startDate)) start = "19810101000000";
		if (endDate == null || "".equals(endDate)) end = "25000101000000";

		// Only the first eight characters are compared, so the check works by day and includes
		// both end days; plain string comparison orders them because the timestamps are
		// fixed-width digits.
		start = start.substring(0, 8);
		end = end.substring(0, 8);
		
		String now = EzcUtils.currentTimestamp().substring(0, 8);

		if (start.compareTo(now) <= 0 && now.compareTo(end) <= 0) {
			return true;
		}
		else {
			return false;			
		}
	}

	
	/**
	 * At the start of a subscription, a set of additionnal params is created in order
	 * to keep a snapshot of the current consummption. Params created are:
	 * 
	 *     max;<name>  and   init;<name>
	 * 
	 * On can then compute actual consumption of any resource with CurrentValue(name)-init(name)
	 * 
	 * @return always true
	 */
	public boolean activate(String reseller, Subscription2 oldSub) {
		HashMap additionnalParams = new HashMap();
		
		startDate = EzcUtils.currentTimestamp();
		
		if ("INF".equals(validity)) {
			endDate = "25000101000000";
		}
		else try {
			// validity has the form "count;unit", e.g. "3;M" adds three months and "10;D" adds ten
			// days; an unknown unit or an unparsable value falls back to one month, and "INF"
			// gives the far-future end.
			String a[] = Constants.SEMICOLON.split(validity);
			int validityUnit = Integer.parseInt(a[0]);
			if ("M".equals(a[1])) {
				endDate = EzcUtils.addMonths(startDate, validityUnit);
			}
			else if ("D".equals(a[1])) {
				endDate = EzcUtils.addDays(startDate, validityUnit);
			}
			else {
				endDate = EzcUtils.addMonths(startDate, 1);
			}
		}
		catch (Exception e) {
			endDate = EzcUtils.addMonths(startDate, 1);
		}

		
		// -----------------
		// COPY OLD VALUES
		// -----------------
		if (oldSub != null) {
			// When oldSub is given, its dates override the ones just computed, so the period
			// carries over.
			startDate = oldSub.getStartDate();
			endDate = oldSub.getEndDate();
		}
		
		
		
		// COMPUTE STATES
		Set s = params.entrySet();
		for (Iterator i = s.iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry)i.next();
			String key = (String)entry.getKey();
			String[] x = Constants.SEMICOLON.split(key);
			
			String n = x[0];
			String k = x[1];
			
			
			// The current global counter becomes init, and init plus the param value becomes max,
			// e.g. a counter of 120 and a param of 50 give init 120 and max 170; an
			// "**UNLIMITED**" param keeps max unlimited, and a non-numeric counter or value makes
			// BigInteger throw.
			if ("param".equalsIgnoreCase(n)) {
				// params
				
				String init = CounterStore.readGlobalCounter(reseller, k);
                                String current = init;
				String max = null;
				if ("**UNLIMITED**".equalsIgnoreCase((String)entry.getValue())) 
					max = "**UNLIMITED**";
				else
					max = (new BigInteger(init)).add(new BigInteger((String)entry.getValue())).toString();
				
				
				additionnalParams.put("init;" + k, init);
				additionnalParams.put("max;" + k, max);

			} 
                        
		}
		
		// New entries are gathered in a separate map and added after the loop because adding to
		// params while iterating its entry set would break the iterator.
		params.putAll(additionnalParams);
		return true;
	}
	
        /**
         * Subscription must contains already "max" and "init" in order to record usage
         */
	public void recordUsage(XmlResponse counter, String reseller) {
		HashMap additionnalParams = new HashMap();

		Set s = params.entrySet();
		for (Iterator i = s.iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry)i.next();
			String key = (String)entry.getKey();
			String[] x = Constants.SEMICOLON.split(key);
			
			String n = x[0];
			String k = x[1];
			
			
			if ("param".equalsIgnoreCase(n)){
				// Params
                                
                                
				String init = getInit(k);
				String current = CounterStore.readGlobalCounter(reseller, k);
				String max = getMax(k); 
				
                                
                                String use = null;

                                // Usage is the counter growth since activation, and available is
                                // what remains below max, e.g. init 120, current 150 and max 170
                                // store the usage entry as "30;20;50", with the param value 50
                                // last.
                                BigInteger inc = new BigInteger(current).subtract(new BigInteger(init));
								use = inc.toString();

				String available = null;
				if ("**UNLIMITED**".equalsIgnoreCase(max)) 
					available = "**UNLIMITED**";
				else {
					BigInteger rest = (new BigInteger(max)).subtract(new BigInteger(current));
					available = rest.toString();
				}
                               
				additionnalParams.put("usage;" + k, use + ";" + available + ";" + getParam(k));
			} 
		}
                
                
                // External details
                try {
                    // Further usage entries go into the same map; if this step fails, the failure
                    // is logged and the usage computed above is still stored.
                    DriveQuota.fillUsage(counter, reseller, additionnalParams);
                } catch (Exception e) {
                    Log.logException(e);
                }
		params.putAll(additionnalParams);
	}
	
	
	
	
	public boolean isWithinLimit(String property, String usage) {
		String max = getMax(property);
		
		// Usage up to and including max is allowed, e.g. max 170 allows 170 but not 171; a missing
		// or empty max counts as over the limit.
		if ("**UNLIMITED**".equals(max)) {
			return true;
		}
		else if (max != null && !"".equals(max)) {
			BigInteger imax = new BigInteger(max);
			BigInteger iusage = new BigInteger(usage);
			if (iusage.compareTo(imax) <= 0) return true;
			else return false;
		}
		else {
			return false;
		}
	}	
	
	
	public long overage(String property, String usage) {
		String max = getMax(property);
		
		if ("**UNLIMITED**".equals(max)) {
			return 0;
		}
		else if (max != null && !"".equals(max)) {
			BigInteger imax = new BigInteger(max);
			BigInteger iusage = new BigInteger(usage);
			if (iusage.compareTo(imax) <= 0) return 0;
			else return iusage.subtract(imax).longValue();
		}
		else {
			return 0;
		}
	}	
	
	public long getLimit(String property) {
		// Reads the param value itself, not the max entry; a missing value makes Long.parseLong
		// throw NumberFormatException.
		String limit = getParam(property);
		if ("**UNLIMITED**".equals(limit)) {
			return Long.MAX_VALUE;
		}
		else {
			return Long.parseLong(limit);
		}
	}
	
	
	public double getCost() {
		// A null cost is replaced by "0" in the field itself; an unparsable cost is logged and
		// gives 0.
		cost = (cost == null ? "0" : cost);
		double val = 0;
		try {val = Double.parseDouble(cost);} catch (Exception e) {Log.logException(e);}
		
		return val;
	}
	
	public HashMap getParams() {
		// The live map is returned, so changes by the caller alter this subscription and what
		// toElement writes.
		return this.params;
	}
	
	
	static public Subscription2 findById(String id) {
		try {
			Element root = fetchSubscriptionsXml();
			for (Iterator j = root.getChildren().iterator(); j.hasNext(); ) {
				Element el = (Element)j.next();
				// The first child whose id matches ignoring case is returned; a null root raises
				// an exception that is caught and logged, so null means either no match or a
				// failed read.
				if (id.equalsIgnoreCase(el.getAttributeValue("id"))) {
					return new Subscription2(el);
				}
			}
			
		}
		catch (Exception e) {
			Log.logException(e);
		}

		return null;
	}
	
	
	    public static Element fetchSubscriptionsXml() {
		try {

	        XmlResponse res = new XmlResponse("SMARTFOLDERS", true);
		// Reads the "subscriptions" code value as an XML string; any failure is logged and null is
		// returned.
		String s = ConfigCode.getCodeValue(res, "subscriptions", (String)null);
	    	Element root = XmlParser.parse(new StringReader(s)).getRootElement();
	    	if (root==null) return null;
			return root;
		}
		catch (Exception e) {
			Log.logException(e);
		}	
		
		return null;
	}




	public String getId() {
		return id;
	}




	public String getStartDate() {
		return startDate;
	}




	public String getEndDate() {
		return endDate;
	}




	public String getMaxSize() {
		return maxSize;
	}




	public String getMaxExtDrives() {
		return maxExtDrives;
	}




	public String getExtSize() {
		return extSize;
	}




	public String getMaxKeys() {
		return maxKeys;
	}




	public String getMaxOwners() {
		return maxOwners;
	}




	public String getMaxWriters() {
		return maxWriters;
	}




	public String getMaxReaders() {
		return maxReaders;
	}




	public String getMaxStdDrives() {
		return maxStdDrives;
	}




	public String getMaxEsafeDrives() {
		return maxEsafeDrives;
	}




	public String getEnableReaders() {
		return enableReaders;
	}




	public String getEnableWriters() {
		return enableWriters;
	}




	public String getEnableManualPublishing() {
		return enableManualPublishing;
	}




	public String getEnableBranding() {
		return enableBranding;
	}




	public String getEnableAuditTrail() {
		return enableAuditTrail;
	}




	public boolean isTrial() {
		return trial;
	}




	public void setTrial(boolean trial) {
		this.trial = trial;
	}
	
	
	
}
