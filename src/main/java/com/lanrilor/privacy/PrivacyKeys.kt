/*
 * Holds string constants that PrivacyManager uses as SharedPreferences keys and Intent extra
 * names, plus other names and a policy link for the privacy screens.
 */
package com.lanrilor.privacy

import androidx.annotation.VisibleForTesting

@VisibleForTesting
internal class PrivacyKeys {
    companion object {
         const val DATA_KEY = "privacydata"
         const val CONFIG_DATA_KEY = "privacyconfigdata"
         /**
          * The stored key strings are the identifiers already persisted on devices, so changing
          * any spelling leaves earlier values unreadable under the new key.
          */
         const val PRIVACY_ACCEPTED_KEY = "privacyaccpted"
         const val DATA_SHARING_OPT_IN_KEY = "datasharingoptinstatus"
         const val DATA_SHARING_DIALOG_SHOWN_KEY = "datasharingdiapresnted"
         const val CONFIG_DATA_HASH_KEY = "configdatahash"
         const val USER_CONSENT_REQUIRED_KEY = "userconsentrequired"
         const val URL_KEY = "url"
         const val WEB_VIEW_HEADER_KEY = "Webviewheader"
         const val PRIVACY_POLICY_URL = "https://www.sdk-vendor.example/help/privacy.html"
         const val PREVIEW_PRIVACY_POLICY_KEY = "PREVIEW_PRIVACY_POLICY"
         const val CONFIG_ACCEPTED_KEY = "PRIVACY_CONFIG_ACCEPTED_CONFIGURATION"
         const val WEBCLIP_JSON_DOWNLOADED_KEY = "PRIVACY_WEBCLIP_JSON_LATEST_DOWNLOADED"
         const val WEBCLIP_JSON_ACCEPTED_KEY = "PRIVACY_WEBCLIP_JSON_ACCEPTED"
         const val AW_CONFIG_ACCEPTED_HASH_KEY = "PRIVAVY_AW_CONFIG_ACCEPTED_HASH"
         const val DEVICE_MANAGEMENT_TITLE_KEY = "DEVICE_MANAGEMENT_DETAILS_TITLE"
         const val DEVICE_MANAGEMENT_ITEM_TYPE_KEY = "DEVICE_MANAGEMENT_ITEM_TYPE"
    }
}
