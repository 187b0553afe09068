/*
 * Wraps a Bluetooth device with a name, address and type that can be written to and read from
 * JSON, plus an optional open socket. The static decode and encode methods convert whole lists,
 * logging and skipping any element that fails. The device and socket are transient and are never
 * written to JSON, so objects built from JSON or restored by Java serialization have a null device
 * and no socket.
 */
package com.solrator.identityGuard.mobilesc.sdk.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NamedBluetoothDevice implements Serializable {

	private static final long serialVersionUID = 1994070356033672723L;

	private transient BluetoothDevice device;

	private transient BluetoothSocket socket;

	private String name;
	private String address;
	private int deviceType;

	public NamedBluetoothDevice(BluetoothDevice device, String name, String address, int deviceType) {
		this.device = device;
		this.name = name;
		this.address = address;
		this.deviceType = deviceType;
	}

	/**
	 * Leaves device and socket null, and reads the device type from the key "type".
	 */
	public NamedBluetoothDevice(JSONObject jNamedBluetoothDevice) throws Exception {
		this.name = jNamedBluetoothDevice.getString("name");
		this.address = jNamedBluetoothDevice.getString("address");
		this.deviceType = jNamedBluetoothDevice.getInt("type");
	}

	/**
	 * A null array yields an empty list, and valid elements keep their array order.
	 */
	public static List<NamedBluetoothDevice> decode(JSONArray pairedDevices){
		if(pairedDevices == null){
			return new ArrayList<NamedBluetoothDevice>();
		}

		int len = pairedDevices.length();
		List<NamedBluetoothDevice> list = new ArrayList<NamedBluetoothDevice>(len);
		for(int i=0; i<len; i++){
			try{
				list.add(new NamedBluetoothDevice(pairedDevices.getJSONObject(i)));
			}
			catch(Exception e){
				SdkLog.error("NamedBluetoothDevice", "Unable to decode Paired Devices JSON Array: " + e.toString());
			}
		}
		return list;
	}

	public static JSONArray encode(List<NamedBluetoothDevice> deviceList){
		JSONArray jPairedDevices = new JSONArray();
		if(deviceList != null){
			for(NamedBluetoothDevice nbd: deviceList){
				try {
					jPairedDevices.put(nbd.encode());
				} catch (Exception e) {
					SdkLog.error("NamedBluetoothDevice", "Unable to encode Paired Devices JSON Array: " + e.toString());
				}
			}
		}
		return jPairedDevices;
	}


	/**
	 * Closes and clears the socket stored by setCurrentConnection, ignoring close errors. Later
	 * calls do nothing until a new socket is set. Both methods are synchronized, so they see the
	 * same socket.
	 */
	public synchronized void cancelConnection() {
		if (null != socket) {
			try {
				socket.close();
			} catch (IOException e) {
				// no handling needed
			}
			socket = null;
		}
	}

	public JSONObject encode() throws Exception{
		JSONObject jBtDevice = new JSONObject();
		jBtDevice.put("name", name);
		jBtDevice.put("type", deviceType);
		jBtDevice.put("address", address);

		return jBtDevice;
	}

	/**
	 * Equality uses only the device, and name, address and type are ignored. Any two instances
	 * with a null device, such as those decoded from JSON, are therefore equal, and hashCode
	 * follows the same rule.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof NamedBluetoothDevice))
			return false;
		NamedBluetoothDevice other = (NamedBluetoothDevice) obj;
		if (device == null) {
			if (other.device != null)
				return false;
		} else if (!device.equals(other.device))
			return false;
		return true;
	}

	public String getAddress() {
		return address;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((device == null) ? 0 : device.hashCode());
		return result;
	}

	public synchronized void setCurrentConnection(BluetoothSocket socket) {
		this.socket = socket;
	}

	/**
	 * Gives null when the name passed to the constructor was null.
	 */
	@Override
	public String toString() {
		return getName();
	}




}
