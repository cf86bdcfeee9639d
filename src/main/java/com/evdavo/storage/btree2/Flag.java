/*
 * Treats a null, empty, or "1"-leading string as enabled; anything else is disabled.
 */
package com.evdavo.storage.btree2;

public class Flag {
	String value = "";
	
	public Flag() {
		value = "";
	}

	public Flag(String value) {
		this.value = value;
	}
	
	public boolean isEnabled() {
		if (value==null || "".equals(value))
			return true;
		String vv = value.substring(0,1);
		return "1".equals(vv);
	}

}
