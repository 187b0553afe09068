/*
 * Holds a serial and pin pair read from a JSON object, and turns a JSON array of such objects into
 * a set, logging and skipping any element that cannot be read.
 */
package com.solrator.identityGuard.mobilesc.sdk.model;

import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class IdentityPinMap implements Serializable{

	private static final long serialVersionUID = 5793312487329527042L;
	String serial;
	String pin;

	/**
	 * Throws if either key is missing or not a string; decode catches this and drops that element.
	 */
	public IdentityPinMap(JSONObject di) throws Exception{
		serial=di.getString("serial");
		pin=di.getString("pin");

	}

	public static Set<IdentityPinMap> decode(JSONArray array){
		if(array == null){
			return new HashSet<IdentityPinMap>();
		}

		int len = array.length();
		// Membership uses Object identity because equals is not overridden here, so two entries
		// with the same serial and pin are both kept.
		Set<IdentityPinMap> list = new HashSet<IdentityPinMap>(len);
		for(int i=0; i<len; i++){
			try{
				list.add(new IdentityPinMap(array.getJSONObject(i)));
			}
			catch(Exception e){
				SdkLog.error("IdentityPinMap", "Unable to encode identity pin mapping JSON Array: " + e.toString());
			}
		}
		return list;
	}
}
