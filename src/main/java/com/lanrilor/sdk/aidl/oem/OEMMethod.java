/*
 * Carries one OEM service method description across a Binder call as a Parcelable. writeToParcel
 * writes the name and then the argument-name array, and the Parcel constructor reads them back in
 * that same order. CREATOR uses that constructor to rebuild instances on the receiving side.
 */
package com.lanrilor.sdk.aidl.oem;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A method the OEM service offers: its name and the names of its arguments, in the order
 * {@link IOEMService#invokeMethod} expects the values.
 */
public class OEMMethod implements Parcelable {

    private final String name;
    private final String[] argumentNames;

    public OEMMethod(String name, String[] argumentNames) {
        this.name = name;
        this.argumentNames = argumentNames;
    }

    /**
     * Reads must follow the order of writeToParcel exactly, or the name and the argument array
     * would be read from the wrong positions.
     */
    protected OEMMethod(Parcel in) {
        name = in.readString();
        argumentNames = in.createStringArray();
    }

    public String getName() {
        return name;
    }

    public String[] getArgumentNames() {
        return argumentNames;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeStringArray(argumentNames);
    }

    @Override
    public int describeContents() {
        // A result of 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    public static final Creator<OEMMethod> CREATOR = new Creator<OEMMethod>() {
        @Override
        public OEMMethod createFromParcel(Parcel in) {
            return new OEMMethod(in);
        }

        @Override
        public OEMMethod[] newArray(int size) {
            return new OEMMethod[size];
        }
    };
}
