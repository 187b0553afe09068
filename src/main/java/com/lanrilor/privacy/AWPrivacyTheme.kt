package com.lanrilor.privacy

import android.os.Parcel
import android.os.Parcelable

/**
 * Feature class to customize the look and feel of SDK
 */
data class AWPrivacyTheme(
    /**
     * This is used to reset the navigation bar's background color
     */
    var navigationBarBackgroundColor: Int? = null,

    /**
     * This is used to reset the navigation bar's title color
     */
    var navigationBarTitleColor: Int? = null,

    /**
     * This is used to reset the button's background color
     */
    var buttonBackgroundColor: Int? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each colour is written as a presence flag (1 or 0), followed by the value only when the flag
     * is 1. Null 0x00FF00 null writes 0, 1, 65280, 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The value is only written when the flag is 1, so a zero colour stays distinct from an
        // unset one.
        if (navigationBarBackgroundColor != null) {
            parcel.writeInt(1)
            parcel.writeInt(navigationBarBackgroundColor!!)
        } else {
            parcel.writeInt(0)
        }

        if (navigationBarTitleColor != null) {
            parcel.writeInt(1)
            parcel.writeInt(navigationBarTitleColor!!)
        } else {
            parcel.writeInt(0)
        }

        if (buttonBackgroundColor != null) {
            parcel.writeInt(1)
            parcel.writeInt(buttonBackgroundColor!!)
        } else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<AWPrivacyTheme> {
        override fun createFromParcel(parcel: Parcel): AWPrivacyTheme {
            // Arguments are evaluated in order, so each flag is read just before its optional
            // value. The three blocks must stay in the same order as in writeToParcel.
            return AWPrivacyTheme(
                parcel.readInt().takeIf { 0 != it }?.let { parcel.readInt() },
                parcel.readInt().takeIf { 0 != it }?.let { parcel.readInt() },
                parcel.readInt().takeIf { 0 != it }?.let { parcel.readInt() }
            )
        }

        override fun newArray(size: Int): Array<AWPrivacyTheme?> {
            return arrayOfNulls(size)
        }
    }
}
