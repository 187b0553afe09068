/*
 * Carries one feedback submission both as the Gson request body and as an Android Parcelable
 * passed between components. The outer model and its three nested types each write their fields to
 * a Parcel and rebuild themselves through a constructor that reads the Parcel, with a companion
 * named CREATOR as Parcelable requires. Parcel stores values by position, so each constructor must
 * read in exactly the order writeToParcel writes. The logs and images lists are @Transient, so
 * they travel through parcels but never reach the JSON sent to the backend.
 */
package com.vmware.appsupportkit

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The empty primary constructor gives Gson and the Parcel constructor an instance with empty
 * defaults to fill in.
 */
class FeedbackModel() : Parcelable {
    var subject: String = ""
    /**
     * Only this list of attachments reaches the backend; a non-empty list alone lets
     * submitFeedback send.
     */
    var base64files = ArrayList<Attachment>()
    @SerializedName("sender")
    var senderEmail: String = ""
    var appName: String = ""
    var appVersion: String = ""
    var logId: String = ""
    var platformVersion: String = ""
    var userMessage: String = ""
    @Transient
    var logs = ArrayList<LogFiles>()
    @Transient
    var images = ArrayList<Screenshots>()

    /**
     * A null string in the parcel becomes "", so no field is ever left null after unparcelling.
     */
    constructor(parcel: Parcel) : this() {
        subject = parcel.readString() ?: ""
        // readTypedList fills the existing list; since it starts empty, it ends holding exactly
        // the parcelled items.
        parcel.readTypedList(base64files, Attachment.CREATOR)
        parcel.readTypedList(logs, LogFiles.CREATOR)
        parcel.readTypedList(images, Screenshots.CREATOR)
        senderEmail = parcel.readString() ?: ""
        userMessage = parcel.readString() ?: ""
        appName = parcel.readString() ?: ""
        appVersion = parcel.readString() ?: ""
        logId = parcel.readString() ?: ""
        platformVersion = parcel.readString() ?: ""
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeString(subject)
            // Writes the item count, then each item through its own writeToParcel.
            writeTypedList(base64files)
            writeTypedList(logs)
            writeTypedList(images)
            writeString(senderEmail)
            // userMessage is written before appName, unlike declaration order, to match the order
            // the Parcel constructor reads.
            writeString(userMessage)
            writeString(appName)
            writeString(appVersion)
            writeString(logId)
            writeString(platformVersion)
        }

    }

    /**
     * Naming the companion CREATOR exposes the static field that unparcelling looks up.
     */
    companion object CREATOR : Parcelable.Creator<FeedbackModel> {
        override fun createFromParcel(parcel: Parcel): FeedbackModel {
            return FeedbackModel(parcel)
        }

        override fun newArray(size: Int): Array<FeedbackModel?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * One encoded file with its content type; both fields go into the JSON under these names.
     */
    class Attachment() : Parcelable {
        var contenttype: String = ""
        var base64string: String = ""

        constructor(parcel: Parcel) : this() {
            contenttype = parcel.readString() ?: ""
            base64string = parcel.readString() ?: ""
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.run {
                writeString(contenttype)
                writeString(base64string)
            }
        }

        companion object CREATOR : Parcelable.Creator<Attachment> {
            override fun createFromParcel(parcel: Parcel): Attachment {
                return Attachment(parcel)
            }

            override fun newArray(size: Int): Array<Attachment?> {
                return arrayOfNulls(size)
            }
        }

    }


    /**
     * A log identifier and file path pair carried only through parcels.
     */
    class LogFiles() : Parcelable {
        var logId: String = ""
        var logPath: String = ""

        constructor(parcel: Parcel) : this() {
            logId = parcel.readString() ?: ""
            logPath = parcel.readString() ?: ""
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.run {
                writeString(logId)
                writeString(logPath)
            }
        }

        companion object CREATOR : Parcelable.Creator<LogFiles> {
            override fun createFromParcel(parcel: Parcel): LogFiles {
                return LogFiles(parcel)
            }

            override fun newArray(size: Int): Array<LogFiles?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * A screenshot identifier and path pair that, like LogFiles, never appears in the JSON.
     */
    class Screenshots() : Parcelable {
        var screenShotId: String = ""
        var screenshotPath: String = ""

        constructor(parcel: Parcel) : this() {
            screenShotId = parcel.readString() ?: ""
            screenshotPath = parcel.readString() ?: ""
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The id comes before the path here, matching the Parcel constructor's read order.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.run {
                writeString(screenShotId)
                writeString(screenshotPath)
            }
        }

        companion object CREATOR : Parcelable.Creator<Screenshots> {
            override fun createFromParcel(parcel: Parcel): Screenshots {
                return Screenshots(parcel)
            }

            override fun newArray(size: Int): Array<Screenshots?> {
                return arrayOfNulls(size)
            }
        }
    }
}
