package com.galnevan.android.mtk.manager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A class defining a connected 
 * device by its device identifier (ID) and type.
 * 
 *
 */
public class PBDeviceType implements Parcelable {

	/**
	 * Defines a bitmask of possible driver types.
	 */
	
	/** Value for a USB device using the smartcard driver */
	public static final int DRIVER_TYPE_SMARTCARD = 0x01;
	/** Value for a USB device using the biometrics driver */
	public static final int DRIVER_TYPE_BIOMETRIC_SENSOR = 0x02;
	/** Value for a USB device using the combo driver */
	public static final int DRIVER_TYPE_SMARTCARD_AND_BIOMETRIC_SENSOR = 0x03;
	/** Value for other USB device types */
	public static final int DRIVER_TYPE_OTHER = 0x04;

    /** An Android objectcreator object for this class */
	public static final Parcelable.Creator<PBDeviceType> CREATOR = new Parcelable.Creator<PBDeviceType>() {
	
		public PBDeviceType createFromParcel(Parcel source) {
			return new PBDeviceType(source);
		}
	
		public PBDeviceType[] newArray(int size) {
			return new PBDeviceType[size];
		}
	};

	/**
	 * These are driver-type bits. The combo value 0x03 is SMARTCARD 0x01 | BIOMETRIC_SENSOR 0x02,
	 * so a combo device matches both (type & 0x01) and (type & 0x02).
	 */
	private int type;
	private int id;
	
    /** Constructor for a connected device object.
     * 
     */
	public PBDeviceType(int type, int id) {
		this.type = type;
		this.id = id;
	}
	
	private PBDeviceType(Parcel source) {
		readFromParcel(source);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public boolean equals(Object object) {
		// instanceof is false for null, so equals(null) returns false.
		if (!(object instanceof PBDeviceType)) {
			return false;
		}
		PBDeviceType other = ((PBDeviceType)object);
		return getType()==other.getType() && getId()==other.getId();
	}
	
	/**
	 * Get the device identifier (ID) of the connected device.
	 * 
	 * @return The device identifier (ID).
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * Get the details about the type of the connected device.
	 * 
	 * @return The details.
	 */
	public int getType() {
		return type;
	}
	
	@Override
	public int hashCode() {
		// The hash uses only id. Objects that are equal share an id, so this is consistent with
		// equals. Equal ids with different types collide but stay unequal.
		return id;
	}

	public void readFromParcel(Parcel in) {
		// Must read in the order writeToParcel writes: type, then id.
		type = in.readInt();
		id = in.readInt();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeInt(id);
	}

}
