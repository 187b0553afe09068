/*
 * Sorts SmartCredential objects by name using case-sensitive String.compareTo; the raw compare
 * casts both arguments, so passing any other type throws ClassCastException.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import java.util.Comparator;

@SuppressWarnings("rawtypes")
class CredentialNameComparator implements Comparator {
	
@SuppressWarnings({"unused"})
private final SmartCredentialStore store;
	
	CredentialNameComparator(SmartCredentialStore store) {
		this.store = store;
	}
	
	public int compareByName(SmartCredential sc1, SmartCredential sc2) {
		return  sc1.getName().compareTo(sc2.getName());
	}

	@Override
	public int compare(Object a, Object b) {		
		return compareByName((SmartCredential)a,(SmartCredential)b);
	}	
}
