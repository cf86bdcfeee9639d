/*
 * A serializable triple of strings, compared on all three fields.
 */
package com.evdavo.ezcnet;

import java.io.Serializable;

public class Triple implements Serializable {
	public String first="";
	public String second="";
	public String third="";   
    public Triple() {}
    /**
     * Null arguments become ""; the public fields can still be set to null directly, and getFirst
     * and getSecond map null back to "".
     */
    public Triple(String theFirst, String theSecond, String theThird) {
    	first = theFirst==null ? "" :theFirst;
    	second = theSecond==null ? "" :theSecond;
    	third = theThird==null ? "" :theThird;    	
    }    
    public String getFirst() {
    	return first==null ? "" : first;
   }
    public String getSecond() {
    	return second==null ? "" : second;
    }
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((second == null) ? 0 : second.hashCode());
		result = prime * result + ((first == null) ? 0 : first.hashCode());
		result = prime * result + ((third == null) ? 0 : third.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Triple))
			return false;
		Triple other = (Triple) obj;
		if (second == null) {
			if (other.second != null)
				return false;
		} else if (!second.equals(other.second))
			return false;
		if (first == null) {
			if (other.first != null)
				return false;
		} else if (!first.equals(other.first))
			return false;
		if (third == null) {
			if (other.third != null)
				return false;
		} else if (!third.equals(other.third))
			return false;
		return true;
	}
}
