/*
 * Serializable value key of four strings that works as a hash map key, because equals and hashCode
 * both use all four fields. The four-argument constructor turns each null into an empty string, so
 * for such a key isEmpty is true only when every part is empty.
 */
package com.evdavo.ezcnet;

import java.io.Serializable;

public class   FourPartKey implements Serializable {

    public  FourPartKey(String first, String second, String third, String fourth) {
    	this.first=first==null?"":first;
    	this.second=second==null?"":second;
    	this.third=third==null?"":third;
    	this.fourth=fourth==null?"":fourth;
    }

    public Boolean isEmpty() {
    	if ("".equals(first) && "".equals(second) && "".equals(third) && "".equals(fourth))
    		return true;
    	return false;
    }
	
    public  FourPartKey() {
    	// Constructed with default values
    }
	
    public String getFirst() {
        // The null check matters because the fields are public and can be set to null after
        // construction; getSecond has no such guard.
        return first==null?"":first;
    }

    public String getSecond() {
        return second;
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Mixes the fields in the order third, fourth, second, first; equals compares the same
		// four fields, so equal keys get equal hashes.
		result = prime * result + ((third == null) ? 0 : third.hashCode());
		result = prime * result + ((fourth == null) ? 0 : fourth.hashCode());
		result = prime * result + ((second == null) ? 0 : second.hashCode());
		result = prime * result + ((first == null) ? 0 : first.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means a subclass instance never equals a plain FourPartKey.
		if (getClass() != obj.getClass())
			return false;
		 FourPartKey other = ( FourPartKey) obj;
		if (third == null) {
			if (other.third != null)
				return false;
		} else if (!third.equals(other.third))
			return false;
		if (fourth == null) {
			if (other.fourth != null)
				return false;
		} else if (!fourth.equals(other.fourth))
			return false;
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
		return true;
	}
 
    public String    first="";
    public String    second="";
    public String    third="";
    public String    fourth="";
 	 
}
