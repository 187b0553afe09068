/*
 * Describes one sub entry of a privacy item, read from JSON by Moshi and passed between components
 * as a Parcelable. Its identifier doubles as the summary of the PrivacyViewModelProvider it
 * implements, and PrivacyItem's changes setter relies on this to rebuild sub items.
 */
package com.lanrilor.privacy.datamodels

import android.os.Parcel
import android.os.Parcelable
import com.lanrilor.privacy.changeNotification.PrivacyViewModelProvider
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PrivacySubItem(
    @Json(name = "SubItemName") val identifier: String,
    @Json(name = "Label") override val title: String,
    @Json(name = "Description") override val subTitle: String?,
) : PrivacyViewModelProvider, Parcelable {
    override val summary: String
        get() = identifier

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, p1: Int) {
        parcel.writeString(identifier)
        parcel.writeString(title)
        parcel.writeString(subTitle)
    }

    companion object CREATOR : Parcelable.Creator<PrivacySubItem> {
        /**
         * subTitle may be null and is read back as null. identifier and title are asserted
         * non-null, which matches their non-null types when writeToParcel writes them.
         */
        override fun createFromParcel(parcel: Parcel): PrivacySubItem {
            return PrivacySubItem(
                identifier = parcel.readString()!!,
                title = parcel.readString()!!,
                subTitle = parcel.readString()
            )
        }

        override fun newArray(p0: Int): Array<PrivacySubItem?> {
            return arrayOfNulls(p0)
        }
    }
}
