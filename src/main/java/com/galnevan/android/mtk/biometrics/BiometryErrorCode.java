/*
 * Wraps one int error code so it can cross processes in a Parcel. writeToParcel writes the int,
 * and CREATOR rebuilds an instance through the Parcel constructor, which reads it back with
 * readFromParcel.
 */
package com.galnevan.android.mtk.biometrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class is used in situations where an error code has to be transferred across processes.
 *
 * Supports Android Parcelable.
 */
public class BiometryErrorCode implements Parcelable {

    /**
     * Stays 0 until setErrorCode or readFromParcel changes it.
     */
    private int errorCode = 0;

    public BiometryErrorCode() {
    }

    private BiometryErrorCode(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void readFromParcel(Parcel in) {
        // Must read exactly what writeToParcel writes, one int in the same position.
        errorCode = in.readInt();
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorCode);
    }

    /**
     * Android finds this unmarshalling hook by its exact public static name CREATOR.
     */
    public static final
    Parcelable.Creator<BiometryErrorCode> CREATOR = new Parcelable.Creator<BiometryErrorCode>() {
        public BiometryErrorCode createFromParcel(Parcel in) {
            return new BiometryErrorCode(in);
        }

        public BiometryErrorCode[] newArray(int size) {
            return new BiometryErrorCode[size];
        }
    };
}
