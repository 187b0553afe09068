/*
 * Names each privacy-notice item and turns it into display resources: getIconRes gives a drawable
 * id and getLabel reads a localized string through the supplied Context. The two mappings are
 * independent pure lookups with no shared state, so they can be called in any order. Only 16 of
 * the 45 keys have an icon, so callers get 0 for the rest, while every key has a label.
 */
package com.lanrilor.privacy

import android.content.Context

/**
 * The entries are PascalCase rather than the UPPER_CASE the naming inspection expects, and this
 * annotation silences that warning for the whole enum.
 */
@Suppress("EnumEntryName")
enum class PrivacyWebClipKeys {
    /**
     * Declaration order sets each entry's ordinal and the order of values(). Each entry name also
     * matches the name of its string resource in getLabel, so renaming an entry means renaming or
     * remapping that resource as well.
     */
    ResetPasswordPrivacyNotice,
    LockDevice,
    RemoteControlAccess,
    FileManagerAccess,
    FullWipe,
    UnEnrollDevicePrivacyNotice,
    SendNotificationsPrivacyNotice,
    PhotosPrivacyNotice,
    PersonalEmailPrivacyNotice,
    TextMessagesPrivacyNotice,
    PersonalApplicationDescription,
    DevicePhoneNumber,
    CarrierCountryCode,
    SMSUsage,
    CallUsage,
    CellularDataUsage,
    RoamingStatus,
    TelecomPrivacyNotice,
    GPS,
    BluetoothData,
    UsbData,
    Location,
    SystemLogs,
    WorkAppsPrivacyNotice,
    UserDetailsPrivacyNotice,
    HowWeCanProtectYou,
    WhatWeCannotSee,
    WhatWeCollect,
    UserDetailsPrivacyNoticeMessageLabel,
    WorkAppsPrivacyNoticeMessageLabel,
    SystemLogDeviceMessageLabelAny,
    LocationIsCollected,
    TelecomPrivacyNoticeMessageLabel,
    PersonalAppsCollected,
    PersonalAppsNotCollected,
    TextMessagesPrivacyNoticeMessageLabel,
    PersonalEmailPrivacyNoticeMessageLabel,
    PhotosPrivacyNoticeMessageLabel,
    SendNotificationDescriptionPrivacyNotice,
    UnEnrollDevicePrivacyNoticeDescription,
    FullWipeMessageLabelAny,
    FileManagerAccessMessageLabelAny,
    RemoteControlAccessMessageLabelAny,
    ClearPasscodeLockDeviceMessageLabelAny,
    /**
     * The semicolon ends the entry list so that member functions can follow; Kotlin requires it
     * once an enum has a body.
     */
    WeCanRemotelyResetYourPasswordInEventItIsForgotten;

    // Returns 0 for keys that have no icon.
    fun getIconRes(): Int = when (this) {
        // Sixteen keys map to drawables here, and the remaining 29, such as DevicePhoneNumber or
        // the message-label keys, fall to the else branch. Because of that default, a newly added
        // entry compiles without an icon and yields 0.
        ResetPasswordPrivacyNotice -> R.drawable.privacy_ic_undo
        LockDevice -> R.drawable.privacy_ic_device_lock
        RemoteControlAccess -> R.drawable.privacy_ic_remote
        FileManagerAccess -> R.drawable.privacy_ic_files
        FullWipe -> R.drawable.privacy_ic_wipe
        UnEnrollDevicePrivacyNotice -> R.drawable.privacy_ic_unenrolled
        SendNotificationsPrivacyNotice -> R.drawable.privacy_ic_notification
        PhotosPrivacyNotice -> R.drawable.privacy_ic_photo
        PersonalEmailPrivacyNotice -> R.drawable.privacy_ic_mail
        TextMessagesPrivacyNotice -> R.drawable.privacy_ic_message
        PersonalApplicationDescription -> R.drawable.privacy_ic_apps
        TelecomPrivacyNotice -> R.drawable.privacy_ic_telecom
        Location -> R.drawable.privacy_ic_location
        SystemLogs -> R.drawable.privacy_ic_notes
        // This key shares privacy_ic_apps with PersonalApplicationDescription, so an icon id alone
        // cannot identify the key it came from.
        WorkAppsPrivacyNotice -> R.drawable.privacy_ic_apps
        UserDetailsPrivacyNotice -> R.drawable.privacy_ic_contacts
        else -> 0
    }

    /**
     * Resolves the key's text through context.getString, so the result follows that Context's
     * locale and configuration. The when has no else and must stay exhaustive: adding an enum
     * entry fails compilation until a branch is added here.
     */
    fun getLabel(context: Context): String {
        return when (this) {
            // Each branch names an R.string field directly, so a missing resource shows up as a
            // compile error rather than as a failed lookup at run time.
            ResetPasswordPrivacyNotice -> context.getString(R.string.ResetPasswordPrivacyNotice)
            LockDevice -> context.getString(R.string.LockDevice)
            RemoteControlAccess -> context.getString(R.string.RemoteControlAccess)
            FileManagerAccess -> context.getString(R.string.FileManagerAccess)
            FullWipe -> context.getString(R.string.FullWipe)
            UnEnrollDevicePrivacyNotice -> context.getString(R.string.UnEnrollDevicePrivacyNotice)
            SendNotificationsPrivacyNotice -> context.getString(R.string.SendNotificationsPrivacyNotice)
            PhotosPrivacyNotice -> context.getString(R.string.PhotosPrivacyNotice)
            PersonalEmailPrivacyNotice -> context.getString(R.string.PersonalEmailPrivacyNotice)
            TextMessagesPrivacyNotice -> context.getString(R.string.TextMessagesPrivacyNotice)
            PersonalApplicationDescription -> context.getString(R.string.PersonalApplicationDescription)
            DevicePhoneNumber -> context.getString(R.string.DevicePhoneNumber)
            CarrierCountryCode -> context.getString(R.string.CarrierCountryCode)
            SMSUsage -> context.getString(R.string.SMSUsage)
            CallUsage -> context.getString(R.string.CallUsage)
            CellularDataUsage -> context.getString(R.string.CellularDataUsage)
            RoamingStatus -> context.getString(R.string.RoamingStatus)
            TelecomPrivacyNotice -> context.getString(R.string.TelecomPrivacyNotice)
            GPS -> context.getString(R.string.GPS)
            BluetoothData -> context.getString(R.string.BluetoothData)
            UsbData -> context.getString(R.string.UsbData)
            Location -> context.getString(R.string.Location)
            SystemLogs -> context.getString(R.string.SystemLogs)
            WorkAppsPrivacyNotice -> context.getString(R.string.WorkAppsPrivacyNotice)
            UserDetailsPrivacyNotice -> context.getString(R.string.UserDetailsPrivacyNotice)
            HowWeCanProtectYou -> context.getString(R.string.HowWeCanProtectYou)
            WhatWeCannotSee -> context.getString(R.string.WhatWeCannotSee)
            WhatWeCollect -> context.getString(R.string.WhatWeCollect)
            UserDetailsPrivacyNoticeMessageLabel -> context.getString(R.string.UserDetailsPrivacyNoticeMessageLabel)
            WorkAppsPrivacyNoticeMessageLabel -> context.getString(R.string.WorkAppsPrivacyNoticeMessageLabel)
            SystemLogDeviceMessageLabelAny -> context.getString(R.string.SystemLogDeviceMessageLabelAny)
            LocationIsCollected -> context.getString(R.string.LocationIsCollected)
            TelecomPrivacyNoticeMessageLabel -> context.getString(R.string.TelecomPrivacyNoticeMessageLabel)
            PersonalAppsCollected -> context.getString(R.string.PersonalAppsCollected)
            PersonalAppsNotCollected -> context.getString(R.string.PersonalAppsNotCollected)
            TextMessagesPrivacyNoticeMessageLabel -> context.getString(R.string.TextMessagesPrivacyNoticeMessageLabel)
            PersonalEmailPrivacyNoticeMessageLabel -> context.getString(R.string.PersonalEmailPrivacyNoticeMessageLabel)
            PhotosPrivacyNoticeMessageLabel -> context.getString(R.string.PhotosPrivacyNoticeMessageLabel)
            SendNotificationDescriptionPrivacyNotice -> context.getString(R.string.SendNotificationDescriptionPrivacyNotice)
            UnEnrollDevicePrivacyNoticeDescription -> context.getString(R.string.UnEnrollDevicePrivacyNoticeDescription)
            FullWipeMessageLabelAny -> context.getString(R.string.FullWipeMessageLabelAny)
            FileManagerAccessMessageLabelAny -> context.getString(R.string.FileManagerAccessMessageLabelAny)
            RemoteControlAccessMessageLabelAny -> context.getString(R.string.RemoteControlAccessMessageLabelAny)
            ClearPasscodeLockDeviceMessageLabelAny -> context.getString(R.string.ClearPasscodeLockDeviceMessageLabelAny)
            // With this last entry the branches cover all 45 keys, which is what lets the when
            // return a String without a default branch.
            WeCanRemotelyResetYourPasswordInEventItIsForgotten -> context.getString(R.string.WeCanRemotelyResetYourPasswordInEventItIsForgotten)
        }
    }
}
