package com.galnevan.android.mtk.manager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A class holding an error code from the manager service.
 * 
 * <p><b>Note</b> that value <code>0</code> (zero) does not represent an error condition whereas 
 * values &gt; <code>0</code> represents an error condition.
 * 
 *
 */
public class ManagerErrorCode implements Parcelable {

    /** An Android objectcreator object for this class */
	public static final Parcelable.Creator<ManagerErrorCode> CREATOR = new Parcelable.Creator<ManagerErrorCode>() {
	
		public ManagerErrorCode createFromParcel(Parcel source) {
			return new ManagerErrorCode(source);
		}
	
		public ManagerErrorCode[] newArray(int size) {
			return new ManagerErrorCode[size];
		}
	};

	/**
	 * A value of 0 means no error, and values above 0 mean an error.
	 */
	private int errorCode;
	
	/**
	 * Starts at 0, so an object the service never sets reports no error.
	 */
	public ManagerErrorCode() {
		errorCode = 0;
	}
	
	private ManagerErrorCode(Parcel source) {
		readFromParcel(source);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Get the error code value.
     * 
	 * Value <code>0</code> (zero) represents no error, 
	 * while all values > <code>0</code> represents an error condition.
	 * 
	 * @return The current error code value.
	 */
	public int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * Reads the error code value from the Parcel.
	 */
	public void readFromParcel(Parcel in) {
		// Reads one int in place. The proxy uses this to update the caller's own object rather
		// than create a new one.
		errorCode = in.readInt();
	}
	
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	
	/**
	 * Writes the error code value to the Parcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(errorCode);
	}
}
