package com.pspdfkit.signatures;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Biometric data (pressure, timing) captured with a hand-written signature. The signers only pass
 * it on to the native layer.
 */
public class BiometricSignatureData implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<BiometricSignatureData> CREATOR = new Creator<BiometricSignatureData>() {
        @Override
        public BiometricSignatureData createFromParcel(Parcel source) {
            return new BiometricSignatureData();
        }

        @Override
        public BiometricSignatureData[] newArray(int size) {
            return new BiometricSignatureData[size];
        }
    };
}
