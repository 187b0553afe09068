/*
 * Holds the settings for a privacy screen, such as texts, links, content item lists, theme,
 * orientation and flags, and carries them between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor write and read the fields in one shared sequence, so
 * any change to one must be mirrored in the other. The companion builds lists of content items
 * from string and drawable resources. getConfigHash reduces a few of the fields to an upper-case
 * SHA-256 hex string. The deprecated setters and applyCustomizations only assign to the public
 * mutable properties.
 */
package com.lanrilor.privacy

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Parcel
import android.os.Parcelable
import com.lanrilor.privacy.datamodels.AWPrivacyDataModel
import com.lanrilor.sdk.SdkScope
import java.security.MessageDigest
import java.util.Locale

/**
 * Every property is a public var with an initial value, so the no-argument constructor already
 * yields a usable config that callers then adjust field by field.
 */
@SdkScope(scope = 2)
class AWPrivacyConfig() : Parcelable {
    var deviceManagementTitle: String? = null
    var deviceManagementDescription: String? = null
    var deviceManagementLink: String? = null
    var dataCollectionTitle: String? = null
    var privacyRejectShow: Boolean = false
    var dataCollectionDescription: String? = null
    var dataCollectionItems: ArrayList<AWPrivacyContent>? = null
    var dataSharingTitle: String? = null
    var dataSharingDescription: String? = null
    var analyticsEnabled: Boolean = true
    var dataSharingNavigation: String? = null
    var enterprisePolicyLink: String? = null
    var enterprisePolicyTitle: String? = null
    var enterprisePolicyDescription: String? = null
    var aboutPrivacyTitle: String? = null
    var aboutPrivacyDescription: String? = null
    var appPermissionTitle: String? = null
    /**
     * Taken from the default locale when the object is created and never written to the parcel, so
     * an unparcelled copy gets the receiving side's default language instead of the sender's.
     */
    var language = Locale.getDefault().language
    var appPermissionDescription: String? = null
    var appPermissionItems: ArrayList<AWPrivacyContent>? = null
    /**
     * Starts as SCREEN_ORIENTATION_UNSPECIFIED and travels through the parcel as a plain int with
     * no range check.
     */
    var preferredScreenOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    var ignoreConfigurationChanges: Boolean = false
    var privacyTheme: AWPrivacyTheme? = null
    var applicationName: String? = null
    /**
     * Never null: it starts with a fresh instance, and the parcel constructor falls back to a new
     * one when reading yields null.
     */
    var dataModel: AWPrivacyDataModel = AWPrivacyDataModel()
    var enterprisePolicyShow: Boolean = true

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AWPrivacyConfig> = object : Parcelable.Creator<AWPrivacyConfig> {
            // Delegates to the secondary constructor, which reads the fields back in
            // writeToParcel's order.
            override fun createFromParcel(parcel: Parcel): AWPrivacyConfig {
                return AWPrivacyConfig(parcel)
            }

            // Returns an array of nulls of the requested length, as the Parcelable.Creator
            // contract expects.
            override fun newArray(size: Int): Array<AWPrivacyConfig?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * These are plain companion vals rather than const, with values 0 through 6;
         * getDefaultContents tags its items with four of them.
         */
        val deviceHardwareType = 0
        val userInfoType = 1
        val sharingType = 2
        val appInfoType = 3
        val diagnosticsType = 4
        val advertisingType = 5
        val networkType = 6

        /** The content of every app data type, in the order the types are declared. */
        @JvmStatic
        fun defaultContents(context: android.content.Context): ArrayList<AWPrivacyContent> =
            com.lanrilor.privacy.datamodels.AWPrivacyAppDataType.values()
                .mapNotNullTo(ArrayList()) { PrivacyManager.getContentForDataType(context, it) }

        /**
         * Deprecated API -- This will be removed in future versions of SDK.
         */
        @Deprecated(message = "This api is deprecated and will be removed in future versions.", ReplaceWith(""))
        @JvmStatic
        fun resetLegacy() {
            //Nothing is required to be done here.
        }

        /**
         * Builds a new list on each call, so callers may change it freely. Strings resolve through
         * the given context, so they follow that context's locale. The result has four items, and
         * their type tags appear in this order: diagnosticsType 4, appInfoType 3, userInfoType 1,
         * deviceHardwareType 0.
         */
        @JvmStatic
        fun getDefaultContents(context: Context): ArrayList<AWPrivacyContent> {
            val privacyContents: ArrayList<AWPrivacyContent> = ArrayList<AWPrivacyContent>()
            val awPrivacyContent: AWPrivacyContent.ContentCreator = AWPrivacyContent.CREATOR
            privacyContents.add(
                awPrivacyContent.create(
                    context.getString(R.string.gdpr_diagnostics),
                    context.getString(R.string.gdpr_diagnostics_txt),
                    R.drawable.privacy_ic_diagnostics,
                    diagnosticsType
                )
            )
            privacyContents.add(
                awPrivacyContent.create(
                    context.getString(R.string.gdpr_app_information),
                    context.getString(R.string.gdpr_app_information_txt),
                    R.drawable.privacy_ic_apps,
                    appInfoType
                )
            )
            privacyContents.add(
                awPrivacyContent.create(
                    context.getString(R.string.gdpr_user_information),
                    context.getString(R.string.gdpr_user_information_txt),
                    R.drawable.privacy_ic_user,
                    userInfoType
                )
            )
            privacyContents.add(
                awPrivacyContent.create(
                    context.getString(R.string.gdpr_device_hardware),
                    context.getString(R.string.gdpr_device_hardware_txt),
                    R.drawable.privacy_ic_device,
                    deviceHardwareType
                )
            )
            return privacyContents
        }
    }

    /**
     * Reads must follow writeToParcel field for field; one read out of sequence shifts every later
     * value onto the wrong property. Each boolean falls back to the literal after ?: when the
     * custom reader yields null.
     */
    constructor(parcel: Parcel) : this() {
        dataModel = parcel.readParcelable(AWPrivacyDataModel::class.java.classLoader) ?: AWPrivacyDataModel()
        applicationName = parcel.readString()
        privacyRejectShow = parcel.readBooleanCustom() ?: false
        appPermissionTitle = parcel.readString()
        deviceManagementLink = parcel.readString()
        analyticsEnabled = parcel.readBooleanCustom() ?: true
        deviceManagementDescription = parcel.readString()
        dataCollectionDescription = parcel.readString()
        deviceManagementTitle = parcel.readString()
        dataSharingDescription = parcel.readString()
        dataCollectionTitle = parcel.readString()
        appPermissionDescription = parcel.readString()
        enterprisePolicyTitle = parcel.readString()
        // createTypedArrayList returns null when the writer stored a null list, so both item lists
        // can come back null.
        appPermissionItems = parcel.createTypedArrayList(AWPrivacyContent.CREATOR)
        aboutPrivacyDescription = parcel.readString()
        dataCollectionItems = parcel.createTypedArrayList(AWPrivacyContent.CREATOR)
        dataSharingTitle = parcel.readString()
        dataSharingNavigation = parcel.readString()
        enterprisePolicyLink = parcel.readString()
        enterprisePolicyShow = parcel.readBooleanCustom() ?: false
        aboutPrivacyTitle = parcel.readString()
        enterprisePolicyDescription = parcel.readString()
        preferredScreenOrientation = parcel.readInt()
        ignoreConfigurationChanges = parcel.readBooleanCustom() ?: false
        // Read last because it was written last; it may stay null when no theme was written.
        privacyTheme = parcel.readParcelable(AWPrivacyTheme::class.java.classLoader)
    }

    /**
     * A SHA-256 digest is always 32 bytes, so the result is always 64 hex characters, two per
     * byte. For example, byte 0x3C gives "3C".
     */
    private fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(digest.size * 2)
        for (b in digest) {
            // upper-case hex
            sb.append("0123456789ABCDEF"[b.toInt() shr 4 and 0xf])
            sb.append("0123456789ABCDEF"[b.toInt() and 0xf])
        }
        return sb.toString()
    }

    /**
     * Concatenates deviceManagementTitle, enterprisePolicyLink and each item summary with no
     * separators, so "ab" followed by "c" hashes the same as "a" followed by "bc". A null field or
     * list adds nothing, exactly as an empty one does. No other field affects the result.
     */
    fun getConfigHash(): String {
        val builder = StringBuilder()
        builder.append(deviceManagementTitle ?: "")
        builder.append(enterprisePolicyLink ?: "")
        appPermissionItems?.forEach { builder.append(it.summary) }
        dataCollectionItems?.forEach { builder.append(it.summary) }
        // Lowercasing uses the device's default locale, so the same text can hash differently on
        // devices with different locales. The hex output itself is upper-case.
        return sha256Hex(builder.toString().lowercase(Locale.getDefault()))
    }

    @Deprecated(message = "This method is deprecated and will be removed in future versions.",
        ReplaceWith("enterprisePolicyShow")
    )
    /**
     * Only clears enterprisePolicyShow; turning it back on requires setting the property directly.
     */
    fun hideEnterprisePolicy(){
        enterprisePolicyShow = false
    }

    @Deprecated(message = "This method is deprecated and will be removed in future versions.",
        ReplaceWith(
            "aboutPrivacyDescription,dataCollectionDescription,appPermissionDescription,deviceManagementDescription,dataCollectionTitle,appPermissionTitle ,deviceManagementTitle,enterprisePolicyTitle,dataSharingTitle,dataSharingDescription"
        )
    )
    /**
     * Assigns ten properties from the customizations object without any null checks, overwriting
     * whatever they held. All other properties, including the item lists and flags, keep their
     * values.
     */
    fun applyCustomizations(customizations: AWPrivacyCustomizations){
        deviceManagementLink = customizations.headerText
        aboutPrivacyDescription = customizations.footerText
        enterprisePolicyTitle = customizations.positiveLabel
        dataCollectionTitle = customizations.negativeLabel
        dataSharingTitle = customizations.message
        appPermissionDescription = customizations.cancelLabel
        dataSharingDescription = customizations.headerMessage
        aboutPrivacyTitle = customizations.emailWrapperText
        deviceManagementDescription = customizations.sendMailMessage
        dataCollectionDescription = customizations.activityCancelText
    }


    /**
     * Deprecated APIs -- These will be removed in future versions of SDK.
     */
    @Deprecated(message = "This method is deprecated and will be removed in future versions.",
        ReplaceWith("ignoreConfigurationChanges")
    )
    /**
     * Same effect as assigning ignoreConfigurationChanges directly.
     */
    fun setIgnoreConfigChanges(ignoreConfigChanges: Boolean) {
        this.ignoreConfigurationChanges = ignoreConfigChanges
    }

    @Deprecated(message = "This method is deprecated and will be removed in future versions.",
        ReplaceWith(
            "deviceManagementLink,deviceManagementTitle  and deviceManagementDescription "
        )
    )
    fun setDeviceManagementInfo(mdmText: String, mdmUrl: String) {
        deviceManagementTitle = mdmUrl
    }

    @Deprecated(message = "This method is deprecated and will be removed in future versions.",
        ReplaceWith("preferredScreenOrientation")
    )
    /**
     * The value is stored as given and is not checked against the ActivityInfo orientation
     * constants.
     */
    fun setScreenOrientation(screenOrientation: Int) {
        preferredScreenOrientation = screenOrientation
    }

    @Deprecated(message = "This method is deprecated and will be removed in future versions.",
        ReplaceWith("privacyRejectShow")
    )
    /**
     * Writes privacyRejectShow, which is parcelled with the custom boolean helper like the other
     * flags.
     */
    fun setAllowCancel(allowCancel: Boolean) {
        this.privacyRejectShow = allowCancel
    }

    @Deprecated(message = "This method is deprecated and will be removed in future versions.",
        ReplaceWith("dataSharingShow")
    )
    fun setDataSharingShow(featureAnayltics: Boolean) {
        this.analyticsEnabled = featureAnayltics
    }

    @Deprecated(message = "This method is deprecated and will be removed in future versions.",
        ReplaceWith("dataCollectionItems")
    )
    /**
     * Stores the caller's list reference itself, so later changes to that list show up in this
     * config and in getConfigHash.
     */
    fun setDataCollectionContents(appdatainfo: ArrayList<AWPrivacyContent>) {
        dataCollectionItems = appdatainfo
    }

    @Deprecated(message = "This method is deprecated and will be removed in future versions.",
        ReplaceWith("applicationName")
    )
    fun setAppName(name: String) {
        applicationName = name
    }

    @Deprecated(message = "This method is deprecated and will be removed in future versions.",
        ReplaceWith("appPermissionItems")
    )
    /**
     * Stores the caller's list reference, just as setDataCollectionContents does.
     */
    fun setPermissionItems(permissionsinfo: ArrayList<AWPrivacyContent>) {
        appPermissionItems = permissionsinfo
    }

    @Deprecated(message = "This method is deprecated and will be removed in future versions.",
        ReplaceWith("dataSharingNavigation")
    )
    fun setDataSharingPath(path: String) {
        dataSharingNavigation = path
    }

    @Deprecated(message = "This method is deprecated and will be removed in future versions.",
        ReplaceWith("enterprisePolicyDescription and enterprisePolicyLink")
    )
    /**
     * Sets the description and the link together in one call.
     */
    fun setEnterprisePolicyDescriptionAndLink(custPrivacyText: String, custPrivacyUrl: String) {
        enterprisePolicyDescription = custPrivacyText
        enterprisePolicyLink = custPrivacyUrl
    }

    /**
     * Each field's position here fixes where the Parcel constructor must read it. writeTypedList
     * records a null list with a marker that createTypedArrayList turns back into null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(dataModel, flags)
        parcel.writeString(applicationName)
        // Booleans go through readBooleanCustom/writeBooleanCustom, so reads must use the same helper to stay aligned.
        parcel.writeBooleanCustom(privacyRejectShow)
        parcel.writeString(appPermissionTitle)
        parcel.writeString(deviceManagementLink)
        parcel.writeBooleanCustom(analyticsEnabled)
        parcel.writeString(deviceManagementDescription)
        parcel.writeString(dataCollectionDescription)
        parcel.writeString(deviceManagementTitle)
        parcel.writeString(dataSharingDescription)
        parcel.writeString(dataCollectionTitle)
        parcel.writeString(appPermissionDescription)
        parcel.writeString(enterprisePolicyTitle)
        parcel.writeTypedList(appPermissionItems)
        parcel.writeString(aboutPrivacyDescription)
        parcel.writeTypedList(dataCollectionItems)
        parcel.writeString(dataSharingTitle)
        parcel.writeString(dataSharingNavigation)
        parcel.writeString(enterprisePolicyLink)
        parcel.writeBooleanCustom(enterprisePolicyShow)
        parcel.writeString(aboutPrivacyTitle)
        parcel.writeString(enterprisePolicyDescription)
        parcel.writeInt(preferredScreenOrientation)
        parcel.writeBooleanCustom(ignoreConfigurationChanges)
        // writeParcelable accepts a null theme, and the reader then gets null back.
        parcel.writeParcelable(privacyTheme, flags)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }
}
