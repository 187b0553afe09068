/*
 * Pairs a device name with an RSSI reading and converts it to and from JSON under the keys name
 * and rssi. The static decode method builds a set from a JSON array and encode writes a set back,
 * each logging and skipping elements that fail. Equality and hash use both name and rssi, so one
 * name seen at two readings forms two set entries.
 */
package com.solrator.identityGuard.mobilesc.sdk.model;

import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProximityDevice implements Serializable{


	private static final long serialVersionUID = 1416576372547869477L;
	String name;
	int rssi;

	public ProximityDevice(String name, int rssi){
		this.name=name;
		this.rssi=rssi;
	}//cnst

	public ProximityDevice(JSONObject jDisconnect) throws Exception {
		this.name = jDisconnect.getString("name");
		this.rssi = jDisconnect.getInt("rssi");
	}



	public String getName() {
		return name;
	}

	public int getRssi() {
		return rssi;
	}

	public JSONObject toJson() throws Exception{
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("rssi", rssi);
		return json;
	}

	/**
	 * A null array gives an empty set, and elements with the same name and rssi collapse into one
	 * entry.
	 */
	public static Set<ProximityDevice> decode(JSONArray disconnectArray){

		if(disconnectArray == null){
			return new HashSet<ProximityDevice>();
		}

		int len = disconnectArray.length();
		Set<ProximityDevice> list = new HashSet<ProximityDevice>(len);
		for(int i=0; i<len; i++){
			try{
				list.add(new ProximityDevice(disconnectArray.getJSONObject(i)));
			}
			catch(Exception e){
				SdkLog.error("ProximityDisconnect", "Unable to decode Proximity Disconnect JSON Array: " + e.toString());
			}
		}
		return list;

	}

	/**
	 * A null set gives an empty array, and the array order follows the set's iteration order.
	 */
	public static JSONArray encode(Set<ProximityDevice> disconnectDevices){
		JSONArray arr = new JSONArray();
		if( disconnectDevices != null ){

			for(ProximityDevice device: disconnectDevices){
				try {
					arr.put(device.toJson());
				} catch (Exception e) {
					SdkLog.error("ProximityDisconnect", "Unable to encode Proximity Disconnect JSON Array: " + e.toString());
				}
			}
		}
		return arr;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Using getClass instead of instanceof means an instance of a subclass never equals a
		// plain ProximityDevice.
		if (o == null || getClass() != o.getClass()) return false;

		ProximityDevice that = (ProximityDevice) o;

		if (rssi != that.rssi) return false;
		return name != null ? name.equals(that.name) : that.name == null;
	}

	@Override
	public int hashCode() {
		int result = name != null ? name.hashCode() : 0;
		// Example: name "a" has hash 97, and with rssi -60 the result is 31*97-60 = 2947.
		result = 31 * result + rssi;
		return result;
	}
}
