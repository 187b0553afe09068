/*
 * Represents one row of the privacy screens: an identifier, title, summary, drawable resource and
 * a content type code from AWPrivacyConfig. It is both a Parcelable and a MainItem that createView
 * turns into a PrivacyViewModel. ContentCreator unparcels items and also builds them, and the
 * companion's createContent and createContentWithIdentifier pass straight through to it.
 */
package com.lanrilor.privacy

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.lanrilor.privacy.changeNotification.MainItem
import com.lanrilor.privacy.changeNotification.PrivacyViewModel
import com.lanrilor.privacy.changeNotification.PrivacyViewModelProvider

class AWPrivacyContent() : Parcelable, MainItem {
    var identifier: String = ""
    var title: String = ""
    var summary: String = ""
    /**
     * Stays AWPrivacyConfig.networkType unless a factory method or the Parcel sets another code.
     */
    var contentType: Int = AWPrivacyConfig.networkType
    /**
     * 0 when no drawable is given. It is passed unchanged to the view model as imageId.
     */
    var resId: Int = 0

    companion object {
        @JvmField
        val CREATOR = ContentCreator()

        @JvmStatic
        fun createContent(titleId: String, summaryId: String, resId: Int, contentType: Int): AWPrivacyContent {
            return CREATOR.create(titleId, summaryId, resId, contentType)
        }

        @JvmStatic
        fun createContentWithIdentifier(id: String, titleId: String, summaryId: String, resId: Int, contentType: Int): AWPrivacyContent {
            return CREATOR.createWithIdentifier(id, titleId, summaryId, resId, contentType)
        }
    }

    /**
     * Reads identifier, title, summary, resId and contentType in the order writeToParcel writes
     * them. A null string becomes empty so the non-null fields always hold a value.
     */
    constructor(parcel: Parcel) : this() {
        identifier = parcel.readString().orEmpty()
        title = parcel.readString().orEmpty()
        summary = parcel.readString().orEmpty()
        resId = parcel.readInt()
        contentType = parcel.readInt()
    }

    /**
     * The summary becomes the subtitle and resId the image. contentType and identifier are not
     * passed to the view.
     */
    override fun createView(context: Context): PrivacyViewModel {
        return PrivacyViewModel(title = title, subTitle = summary, imageId = resId)
    }

    /**
     * Falls back to title when identifier is empty. Items made by create have identifier equal to
     * title, so their key is the title, and two such items with the same title share a key.
     */
    override val key: String
        get() = identifier.ifEmpty { title }

    /**
     * Plain items have no nested changes. They always report null and ignore any changes that are
     * set; the field is transient, so JSON leaves it out.
     */
    @Transient
    override var changes: List<PrivacyViewModelProvider>? = null
        set(value) {
            field = null
        }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(identifier)
        parcel.writeString(title)
        parcel.writeString(summary)
        parcel.writeInt(resId)
        parcel.writeInt(contentType)
    }

    override fun describeContents(): Int {
        return 0
    }

    class ContentCreator : Parcelable.Creator<AWPrivacyContent> {
        override fun createFromParcel(parcel: Parcel): AWPrivacyContent {
            return AWPrivacyContent(parcel)
        }

        override fun newArray(size: Int): Array<AWPrivacyContent?> {
            return arrayOfNulls(size)
        }

        /**
         * Copies title into identifier, whereas createWithIdentifier takes the identifier as a
         * separate argument.
         */
        fun create(title: String, summary: String, resId: Int, contentType: Int): AWPrivacyContent {
            val content = AWPrivacyContent()
            content.identifier = title
            content.title = title
            content.summary = summary
            content.resId = resId
            content.contentType = contentType
            return content
        }

        fun createWithIdentifier(id: String, title: String, summary: String, resId: Int, contentType: Int): AWPrivacyContent {
            val content = AWPrivacyContent()
            content.identifier = id
            content.title = title
            content.summary = summary
            content.resId = resId
            content.contentType = contentType
            return content
        }
    }
}
