/*
 * A serializable, package-private map from String to String that starts with room for 16 entries.
 */
package com.solrator.identityGuard.mobilesc.sdk.model;

import java.io.Serializable;
import java.util.HashMap;

class AttributeMap extends HashMap<String, String> implements Serializable{
	private static final long serialVersionUID = 4731918335813173942L;
	
	AttributeMap(){
		super(16);
	}//cnst
	
}
