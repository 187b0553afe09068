/*
 * A Parcelable holder for one privacy section: texts, two AWPrivacyContent lists, flags, a display
 * order and optional customizations. A Parcel carries no field names, so the Parcel constructor
 * and writeToParcel must read and write fields in exactly the same order. Both use the same order,
 * which differs from the declaration order: collectSummary comes before protectSummary. Adding a
 * field means adding it at the same position in both methods.
 */
package com.lanrilor.privacy.datamodels

import android.os.Parcel
import android.os.Parcelable
import com.lanrilor.privacy.AWPrivacyContent
import com.lanrilor.privacy.AWPrivacyCustomizations
import com.lanrilor.privacy.readBooleanCustom
import com.lanrilor.privacy.writeBooleanCustom

class AWPrivacyDataModel() : Parcelable {

    var title: String = ""
    var subTitle: String = ""
    var cannotSeeItems = arrayListOf<AWPrivacyContent>()
    var collectedItems = arrayListOf<AWPrivacyContent>()
    var protectSummary = ""
    var collectSummary = ""

    var isActive = true
    var hasOwnership = false
    var hasUserInfo = false
    var hasNotifications = false
    var hasDiagnostics = false

    var collectDetail = ""
    var protectDetail = ""
    /**
     * Default of -1 when no order has been assigned.
     */
    var displayOrder = -1
    var customizations: AWPrivacyCustomizations? = null;

    /**
     * Reads fields in the same order that writeToParcel writes them. A null string from readString
     * falls back to empty text.
     */
    constructor(parcel: Parcel) : this() {
        title = parcel.readString() ?: ""
        subTitle = parcel.readString() ?: ""
        // readTypedList fills the lists created by the field initializers, so those initializers
        // must run first, which the this() call ensures.
        parcel.readTypedList(cannotSeeItems, AWPrivacyContent.CREATOR)
        parcel.readTypedList(collectedItems, AWPrivacyContent.CREATOR)
        collectSummary = parcel.readString() ?: ""
        protectSummary = parcel.readString() ?: ""
        // Each fallback applies when readBooleanCustom yields null and matches the field's
        // declared default.
        isActive = parcel.readBooleanCustom() ?: true
        hasOwnership = parcel.readBooleanCustom() ?: false
        hasNotifications = parcel.readBooleanCustom() ?: false
        hasDiagnostics = parcel.readBooleanCustom() ?: false
        hasUserInfo = parcel.readBooleanCustom() ?: false
        collectDetail = parcel.readString() ?: ""
        protectDetail = parcel.readString() ?: ""
        displayOrder = parcel.readInt()
        // The class loader of the CREATOR's class is passed to readParcelable to load the
        // customizations object. A null customizations value round-trips as null.
        customizations = parcel.readParcelable(AWPrivacyCustomizations.CREATOR.javaClass.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(subTitle)
        parcel.writeTypedList(cannotSeeItems)
        parcel.writeTypedList(collectedItems)
        parcel.writeString(collectSummary)
        parcel.writeString(protectSummary)
        parcel.writeBooleanCustom(isActive)
        parcel.writeBooleanCustom(hasOwnership)
        parcel.writeBooleanCustom(hasNotifications)
        parcel.writeBooleanCustom(hasDiagnostics)
        parcel.writeBooleanCustom(hasUserInfo)
        parcel.writeString(collectDetail)
        parcel.writeString(protectDetail)
        parcel.writeInt(displayOrder)
        parcel.writeParcelable(customizations, flags)
    }

    /**
     * Returns 0 because no special contents such as file descriptors are declared.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static field that Android's Parcelable mechanism
     * looks up.
     */
    companion object CREATOR : Parcelable.Creator<AWPrivacyDataModel> {

        override fun createFromParcel(parcel: Parcel): AWPrivacyDataModel {
            return AWPrivacyDataModel(parcel)
        }

        override fun newArray(size: Int): Array<AWPrivacyDataModel?> {
            return arrayOfNulls<AWPrivacyDataModel>(size)
        }
    }
}
