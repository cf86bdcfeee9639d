/*
 * A serializable pair of strings, compared by both key and value.
 */
package com.evdavo.ezcnet;

import java.io.Serializable;

public class KeyValue2 implements Serializable {
	
	public String key="";
	public String value="";
    public KeyValue2() {}
    /**
     * Maps null to "", while the setters store null as given and the getters map it back to "".
     */
    public KeyValue2(String theKey, String theValue) {
    	key = theKey==null ? "" :theKey;
    	value = theValue==null ? "" :theValue;    	
    }
 
    public String getKey() {
    	return key==null ? "" :key;
  }
    
    public void setKey(String key) {
        this.key = key;
    }
    
    public String getValue() {
    	return value==null ? "" :value;
   }
    public void setValue(String value) {
        this.value = value;
    }
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		KeyValue2 other = (KeyValue2) obj;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return true;
	}
   
    
}
