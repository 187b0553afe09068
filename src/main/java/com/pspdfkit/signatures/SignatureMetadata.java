/*
 * Holds the signer name, reason and location as three nullable strings that are set once in the
 * constructor. It implements Parcelable by writing the three strings in a fixed order, and CREATOR
 * reads them back in that same order through the constructor.
 */
package com.pspdfkit.signatures;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

/**
 * Signer name, reason and location written into a digital signature.
 */
public class SignatureMetadata implements Parcelable {

    @Nullable private final String signerName;
    @Nullable private final String signatureReason;
    @Nullable private final String signatureLocation;

    public SignatureMetadata(@Nullable String signerName, @Nullable String signatureReason, @Nullable String signatureLocation) {
        this.signerName = signerName;
        this.signatureReason = signatureReason;
        this.signatureLocation = signatureLocation;
    }

    @Nullable
    public String getSignerName() {
        return signerName;
    }

    @Nullable
    public String getSignatureReason() {
        return signatureReason;
    }

    @Nullable
    public String getSignatureLocation() {
        return signatureLocation;
    }

    @Override
    public int describeContents() {
        // Returns zero because the object holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel. writeString accepts
        // null, and readString returns it as null.
        dest.writeString(signerName);
        dest.writeString(signatureReason);
        dest.writeString(signatureLocation);
    }

    public static final Creator<SignatureMetadata> CREATOR = new Creator<SignatureMetadata>() {
        @Override
        public SignatureMetadata createFromParcel(Parcel source) {
            // Java evaluates arguments from left to right, so the three reads fill the name,
            // reason and location in the order they were written.
            return new SignatureMetadata(source.readString(), source.readString(), source.readString());
        }

        @Override
        public SignatureMetadata[] newArray(int size) {
            // The array comes back filled with nulls for the caller to fill.
            return new SignatureMetadata[size];
        }
    };
}
