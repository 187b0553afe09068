/*
 * Holds one privacy entry decoded from JSON by Moshi, shows it to the change-notification layer as
 * a MainItem, and passes it between Android components as a Parcelable. Its key is the identifier
 * and its changes are the collected sub items, so setting changes rebuilds that list. createView
 * looks up labels and an icon through PrivacyWebClipKeys, and falls back to the raw strings or
 * icon 0 when a lookup throws.
 */
package com.lanrilor.privacy.datamodels

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.lanrilor.privacy.PrivacyWebClipKeys
import com.lanrilor.privacy.changeNotification.MainItem
import com.lanrilor.privacy.changeNotification.PrivacyViewModel
import com.lanrilor.privacy.changeNotification.PrivacyViewModelProvider
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PrivacyItem(
    @Json(name = "ItemName") val identifier: String,
    @Json(name = "ItemImageLabel") val title: String,
    @Json(name = "ItemMainImageLabel") val subTitle: String,
    @Json(name = "SubItems") val subItems: List<PrivacySubItem> = listOf(),
    @Json(name = "SubItemsVisible") val subItemsVisible: Boolean,
    @Json(name = "CollectSubItemsList") var collectSubItemsList: List<PrivacySubItem> = listOf(),
    @Json(name = "CannotSeeSubItemsList") val cannotSeeSubItemsList: List<PrivacySubItem> = listOf(),
    @Json(name = "ProtectActionSubItemsList") val protectActionSubItemsList: List<PrivacySubItem> = listOf(),
) : MainItem, Parcelable {
    override val key: String
        get() = identifier

    /**
     * The setter copies each provider into a PrivacySubItem, with the provider's summary as the
     * identifier. PrivacySubItem reports its identifier as its summary, so storing the getter's
     * own result keeps the same values. Null stores an empty list.
     */
    override var changes: List<PrivacyViewModelProvider>?
    get() = collectSubItemsList
    set(value) {
        collectSubItemsList = value?.map { PrivacySubItem(it.summary, it.title, it.subTitle) } ?: listOf()
    }

    // Subtitle label, followed by the labels of the collected sub items when they are visible.
    private fun buildSummary(context: Context): String =
        runCatching {
            // When valueOf throws for a subtitle that names no key, the raw subtitle starts the
            // text instead.
            StringBuilder(PrivacyWebClipKeys.valueOf(subTitle).getLabel(context))
        }.getOrDefault(StringBuilder(subTitle)).run {
            if (subItemsVisible) {
                collectSubItemsList.forEach {
                    // Two line breaks leave a blank line before each collected item, so labels A,
                    // X and Y give A, a blank line, X, a blank line, then Y.
                    appendLine()
                    appendLine()
                    append(runCatching { PrivacyWebClipKeys.valueOf(it.identifier).getLabel(context) }.getOrDefault(it.identifier))
                }
            }
            toString()
        }

    override fun createView(context: Context): PrivacyViewModel = identifier.let { id ->
        PrivacyViewModel(runCatching { PrivacyWebClipKeys.valueOf(id).getLabel(context) }.getOrDefault(id), buildSummary(context), runCatching { PrivacyWebClipKeys.valueOf(id).getIconRes() }.getOrDefault(0)) }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Lists are written as their size followed by their items, and the flag as 1 or 0.
     * createFromParcel reads in this exact order, so a field change must be made in both.
     */
    override fun writeToParcel(parcel: Parcel, p1: Int) {
        parcel.writeString(identifier)
        parcel.writeString(title)
        parcel.writeString(subTitle)
        parcel.writeInt(subItems.size)
        subItems.forEach { it.writeToParcel(parcel, 0) }
        parcel.writeInt(if (subItemsVisible) 1 else 0)
        parcel.writeInt(collectSubItemsList.size)
        collectSubItemsList.forEach { it.writeToParcel(parcel, 0) }
        parcel.writeInt(cannotSeeSubItemsList.size)
        cannotSeeSubItemsList.forEach { it.writeToParcel(parcel, 0) }
        parcel.writeInt(protectActionSubItemsList.size)
        protectActionSubItemsList.forEach { it.writeToParcel(parcel, 0) }
    }

    companion object CREATOR : Parcelable.Creator<PrivacyItem> {
        override fun createFromParcel(parcel: Parcel): PrivacyItem {
            // Each readInt is the count of sub items that follow. The strings are asserted
            // non-null, which holds for parcels made by writeToParcel.
            return PrivacyItem(
                identifier = parcel.readString()!!,
                title = parcel.readString()!!,
                subTitle = parcel.readString()!!,
                subItems = mutableListOf<PrivacySubItem>().apply { repeat(parcel.readInt()) { this.add(PrivacySubItem.createFromParcel(parcel)) } },
                subItemsVisible = parcel.readInt() != 0,
                collectSubItemsList = mutableListOf<PrivacySubItem>().apply { repeat(parcel.readInt()) { this.add(PrivacySubItem.createFromParcel(parcel)) } },
                cannotSeeSubItemsList = mutableListOf<PrivacySubItem>().apply { repeat(parcel.readInt()) { this.add(PrivacySubItem.createFromParcel(parcel)) } },
                protectActionSubItemsList = mutableListOf<PrivacySubItem>().apply { repeat(parcel.readInt()) { this.add(PrivacySubItem.createFromParcel(parcel)) } },
                )
        }

        override fun newArray(p0: Int): Array<PrivacyItem?> {
            return arrayOfNulls(p0)
        }
    }
}
