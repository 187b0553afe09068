/*
 * Holds ten customizable text strings and carries them across Android Parcels. Every field starts
 * empty and is never null. writeToParcel writes the strings in a fixed order, and the Parcel
 * constructor, reached through CREATOR.createFromParcel, reads them back in that same order.
 */
package com.lanrilor.privacy

import android.os.Parcel
import android.os.Parcelable

/**
 * Feature class to customize the look and feel of SDK
 */
class AWPrivacyCustomizations() : Parcelable {
    var headerText = String()

    var footerText = String()

    var positiveLabel = String()

    var negativeLabel = String()

    var message = String()

    var cancelLabel = String()

    var headerMessage = String()

    var emailWrapperText = String()

    var sendMailMessage = String()

    var activityCancelText = String()

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering either side would
     * shift every later value into the wrong field. A null read falls back to an empty string, so
     * fields stay non-null.
     */
    constructor(parcel: Parcel) : this() {
        headerText = parcel.readString() ?: ""
        footerText = parcel.readString() ?: ""
        positiveLabel = parcel.readString() ?: ""
        negativeLabel = parcel.readString() ?: ""
        message = parcel.readString() ?: ""
        cancelLabel = parcel.readString() ?: ""
        headerMessage = parcel.readString() ?: ""
        emailWrapperText = parcel.readString() ?: ""
        sendMailMessage = parcel.readString() ?: ""
        activityCancelText = parcel.readString() ?: ""
    }

    /**
     * No field holds a file descriptor, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The flags argument is ignored.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(headerText)
        parcel.writeString(footerText)
        parcel.writeString(positiveLabel)
        parcel.writeString(negativeLabel)
        parcel.writeString(message)
        parcel.writeString(cancelLabel)
        parcel.writeString(headerMessage)
        parcel.writeString(emailWrapperText)
        parcel.writeString(sendMailMessage)
        parcel.writeString(activityCancelText)
    }

    /**
     * Android locates this creator by the CREATOR name when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<AWPrivacyCustomizations> {
        /**
         * {@inheritDoc}
         */
        override fun createFromParcel(parcel: Parcel): AWPrivacyCustomizations {
            return AWPrivacyCustomizations(parcel)
        }

        /**
         * {@inheritDoc}
         */
        override fun newArray(size: Int): Array<AWPrivacyCustomizations?> {
            // Slots stay null until the caller fills them.
            return arrayOfNulls(size)
        }
    }
}
