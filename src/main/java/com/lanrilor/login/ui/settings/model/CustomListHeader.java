/*
 * A settings header that offers a choice from a list of display entries paired with stored values,
 * and shows the chosen entry's text as its summary. The selection is held as a value string and
 * mapped back to a position by searching entryValues; that position then indexes entries, so both
 * arrays are expected to line up. Parceling appends the two arrays and the selected value after
 * the base header fields, in the same order for writing and reading.
 */
package com.lanrilor.login.ui.settings.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CustomListHeader extends CustomHeader {
    /**
     * Used to make instances from a Parcel.
     */
    public static final Parcelable.Creator<CustomListHeader> CREATOR =
            new Parcelable.Creator<CustomListHeader>() {
                @Override
                public CustomListHeader createFromParcel(Parcel in) {
                    return new CustomListHeader(in);
                }

                @Override
                public CustomListHeader[] newArray(int size) {
                    return new CustomListHeader[size];
                }
            };
    public String[] entries;
    public String[] entryValues;
    public String selectedValue;

    public CustomListHeader() {
    }

    CustomListHeader(Parcel in) {
        readFromParcel(in);
    }

    @Nullable
    @Override
    public CharSequence getSummary(@NonNull Resources res) {
        // Falls back to the base summary when nothing is selected, the selected value is not among
        // entryValues, or entries is null.
        final int valueIndex = getSelectedIndex();
        if (valueIndex >= 0 && entries != null) {
            return entries[valueIndex];
        } else {
            return super.getSummary(res);
        }
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // writeStringArray writes -1 for a null array, so -1 leaves the field as it was, null on a
        // fresh instance; otherwise the length is followed by that many strings.
        int count = in.readInt();
        if (count != -1) {
            entries = new String[count];
            for (int i = 0; i < count; i++) {
                entries[i] = in.readString();
            }
        }
        count = in.readInt();
        if (count != -1) {
            entryValues = new String[count];
            for (int i = 0; i < count; i++) {
                entryValues[i] = in.readString();
            }
        }
        selectedValue = in.readString();
    }

    /**
     * Scans from the end, so with duplicates the last match wins: values {"a","b","a"} with
     * selection "a" give 2. Returns -1 when either field is null or nothing matches.
     */
    public int getSelectedIndex() {
        if (selectedValue != null && entryValues != null)
            for (int i = entryValues.length - 1; i >= 0; i--)
                if (entryValues[i].equals(selectedValue))
                    return i;
        return -1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields must be written first, because readFromParcel reads them before the arrays.
        super.writeToParcel(dest, flags);
        dest.writeStringArray(entries);
        dest.writeStringArray(entryValues);
        dest.writeString(selectedValue);
    }
}
