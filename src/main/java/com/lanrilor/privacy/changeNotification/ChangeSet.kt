/*
 * Carries three optional deltas of added and removed main items across Android's Parcel boundary.
 * writeToParcel writes each delta behind an int presence flag, 1 for present and 0 for null, in
 * the order device management, app permission, data collection. ChangeSetCreator reads the flags
 * back in that same order. Delta repeats the pattern for its own added and removed lists: a flag,
 * a size, then each item as a Parcelable. Every read order must match its write order exactly, or
 * later fields are decoded from the wrong bytes.
 */
package com.lanrilor.privacy.changeNotification

import android.os.Parcel
import android.os.Parcelable

/**
 * A change set contains added and removed
 * sub-items for mutable items between a base
 * and a comparable set.  The key is used to
 * match items between the base and comparable sets
 */
data class ChangeSet(
    val deviceManagementItems: Delta?,
    val appPermissionItems: Delta?,
    val dataCollectionItems: Delta?

) : Parcelable {



    class ChangeSetCreator : Parcelable.Creator<ChangeSet> {
        override fun createFromParcel(parcel: Parcel): ChangeSet {
            // Any nonzero flag counts as present; a 0 means the delta was written as null, and
            // nothing else follows it for this field.
            val deviceManagement: Delta? = if (parcel.readInt() != 0) {
                Delta.CREATOR.createFromParcel(parcel)
            } else null

            val appPermission: Delta? = if (parcel.readInt() != 0) {
                Delta.CREATOR.createFromParcel(parcel)
            } else null

            val dataCollection: Delta? = if (parcel.readInt() != 0) {
                Delta.CREATOR.createFromParcel(parcel)
            } else null

            return ChangeSet(
                deviceManagement,
                appPermission,
                dataCollection)
        }

        override fun newArray(size: Int): Array<ChangeSet?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (deviceManagementItems != null) {
            parcel.writeInt(1)
            // The nested delta is written inline with flags 0, so its bytes come right after this
            // presence flag.
            deviceManagementItems.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (appPermissionItems != null) {
            parcel.writeInt(1)
            appPermissionItems.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (dataCollectionItems != null) {
            parcel.writeInt(1)
            dataCollectionItems.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }

    }

    companion object {
        @JvmField
        val CREATOR = ChangeSetCreator()
    }

    data class Delta(val added: List<MainItem>?, val removed: List<MainItem>?) : Parcelable {

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            if (added != null) {
                parcel.writeInt(1)
                // Example: two added items write 1, 2, then the two parcelables; an empty list
                // writes 1, 0 and reads back as an empty list, not null.
                parcel.writeInt(added.size)
                added.forEach { added -> parcel.writeParcelable(added, flags) }
            } else {
                parcel.writeInt(0)
            }
            if (removed != null) {
                parcel.writeInt(1)
                parcel.writeInt(removed.size)
                removed.forEach { added -> parcel.writeParcelable(added, flags) }
            } else {
                parcel.writeInt(0)
            }
        }

        override fun describeContents(): Int {
            return 0
        }


        class DeltaCreator : Parcelable.Creator<Delta> {
            override fun createFromParcel(parcel: Parcel): Delta {
                val added: MutableList<MainItem>? = if (parcel.readInt() != 0) {
                    val size = parcel.readInt()
                    // Each item is read with Delta's class loader, and the !! throws if a stored
                    // item comes back null.
                    MutableList(size) { i ->
                        parcel.readParcelable<MainItem>(Delta::class.java.classLoader)!!
                    }
                } else null

                val removed: MutableList<MainItem>? = if (parcel.readInt() != 0) {
                    val size = parcel.readInt()
                    MutableList(size) { i ->
                        parcel.readParcelable<MainItem>(Delta::class.java.classLoader)!!
                    }
                } else null

                return Delta(added, removed)
            }

            override fun newArray(size: Int): Array<Delta?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR = DeltaCreator()
        }
    }
}
