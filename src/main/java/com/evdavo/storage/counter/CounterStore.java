package com.evdavo.storage.counter;

import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.config.ConfigCodeManager;

/**
 * Usage counters of a concern (ULBYTES, DLBYTES, PRIORTRFBYTES, REQUESTS, ULUNITS, DLUNITS,
 * subscription parameters...). Each is a config code of id "counters" keyed by the counter name,
 * updated with ConfigCode.applyLongDelta (conditional write, retried), so it is stored in SYSTEM
 * at RAW:::[concern]:::codes:::counters:::[name] as &lt;configcode&gt;N&lt;/configcode&gt;.
 */
public class CounterStore {

	private static final CounterStore instance = new CounterStore();

	public static CounterStore getInstance() {
		return instance;
	}

	/**
	 * Adds delta to the counter and returns the new value, or null when the update failed.
	 */
	public Long addDelta(String concernId, String name, long delta) {
		return ConfigCode.applyLongDelta(new XmlResponse(concernId, true), "counters", name, delta);
	}

	/**
	 * The counter as decimal text; "0" when it is absent or not a number.
	 */
	public static String readGlobalCounter(String concernId, String name) {
		ConfigCode code = ConfigCodeManager.getInstance().loadSystemConfig(new XmlResponse(concernId, true), "codes", "counters", name, false);
		String text = code == null || code.xmlText == null ? "" : code.xmlText.trim();
		return Long.toString(EzcUtils.parseLongOrDefault(text, 0L));
	}
}
