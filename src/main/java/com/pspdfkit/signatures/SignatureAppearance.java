package com.pspdfkit.signatures;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Appearance of a digital signature on the page. The signers only pass it on to the native layer.
 */
public class SignatureAppearance implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<SignatureAppearance> CREATOR = new Creator<SignatureAppearance>() {
        @Override
        public SignatureAppearance createFromParcel(Parcel source) {
            return new SignatureAppearance();
        }

        @Override
        public SignatureAppearance[] newArray(int size) {
            return new SignatureAppearance[size];
        }
    };
}
