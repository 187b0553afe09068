package com.pspdfkit.configuration.activity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/*
 * Stand-in for the configuration of the PDF kit's PdfActivity (its renderer UI, not rebuilt):
 * only the type the activity listeners take.
 */
public class PdfActivityConfiguration implements Parcelable {

    /** Made again from a parcel: it holds nothing. */
    public static final Creator<PdfActivityConfiguration> CREATOR = new Creator<PdfActivityConfiguration>() {
        @Override
        public PdfActivityConfiguration createFromParcel(Parcel in) {
            return new PdfActivityConfiguration();
        }

        @Override
        public PdfActivityConfiguration[] newArray(int size) {
            return new PdfActivityConfiguration[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /** It holds nothing, so nothing is written. */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
    }
}
