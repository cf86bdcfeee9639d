/*
 * Orders Concern objects by a case-insensitive comparison of one normalized field, named at
 * construction; compare casts both arguments to Concern first.
 */
package com.evdavo.storage.concern;

import com.evdavo.ezcnet.Concern;

import java.util.Comparator;

public class FieldComparator implements Comparator {

	private String keyName = null;

	public FieldComparator(String keyName) {
		this.keyName = keyName ;
	}

	public int compareByField(Concern obj1, Concern obj2) {
		return obj1.getFieldNormalized(keyName).compareToIgnoreCase(obj2.getFieldNormalized(keyName));
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareByField((Concern) o1, (Concern) o2 );
	}
}
