/*
 * Holds the SDK's process-wide privacy state and persists consent flags in the SharedPreferences
 * given to init, which must run before anything else. init seeds the default flags and builds the
 * config store and API registry. shouldShowPrivacyScreen uses the stored flags and a configuration
 * diff to decide whether the UI is needed, and records any diff in lastDiff. The launch, intent
 * and preview methods store the config and callback, reset consent when the config hash changed,
 * then target AWPrivacyMainActivity. notifyResult later hands the outcome to the stored callback.
 */
package com.lanrilor.privacy

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.lanrilor.privacy.PrivacyKeys.Companion.CONFIG_DATA_HASH_KEY
import com.lanrilor.privacy.PrivacyKeys.Companion.CONFIG_DATA_KEY
import com.lanrilor.privacy.PrivacyKeys.Companion.DATA_SHARING_DIALOG_SHOWN_KEY
import com.lanrilor.privacy.PrivacyKeys.Companion.DATA_SHARING_OPT_IN_KEY
import com.lanrilor.privacy.PrivacyKeys.Companion.PREVIEW_PRIVACY_POLICY_KEY
import com.lanrilor.privacy.PrivacyKeys.Companion.PRIVACY_ACCEPTED_KEY
import com.lanrilor.privacy.PrivacyKeys.Companion.USER_CONSENT_REQUIRED_KEY
import com.lanrilor.privacy.changeNotification.ChangeNotifier
import com.lanrilor.privacy.changeNotification.ChangeSet
import com.lanrilor.privacy.changeNotification.DiffResult
import com.lanrilor.privacy.datamodels.AWPrivacyAppDataType
import com.lanrilor.privacy.networking.ApiEndpoint
import com.lanrilor.privacy.networking.DefaultApiRegistry
import com.lanrilor.privacy.ui.AWPrivacyMainActivity

/**
 * A singleton, so the fields below are shared by every caller and the last call that sets them
 * wins.
 */
object PrivacyManager {

    /**
     * Accessing this before init throws, so any diff computation needs init to have run first.
     */
    lateinit var privacySettings: PrivacyConfigStore
    internal var apiRegistry: DefaultApiRegistry? = null
    /**
     * Set only when shouldShowPrivacyScreen sees a change, and never cleared here.
     * createConfigIntent sends it as an extra, and resetConsentOnConfigChange leaves the consent
     * flags alone while it is non-null.
     */
    private var lastDiff: ChangeSet? = null

    internal var privacyConfig: AWPrivacyConfig? = null
    /**
     * Only the most recent callback is kept, and notifyResult reports to that one.
     */
    private var privacyCallback: PrivacyResultCallback? = null
    private var sharedPreferenceInstance: SharedPreferences? = null
    internal var endPoint: ApiEndpoint.UrlEndpoint? = null

    /**
     * Function to set sharedPreferences instance. Used to provide predefined prefrencesinstance.
     * SharedPreferences instance used to store all the configurations internally in SDK.
     * @param pref is an instance of SharedPreferences
     */
    fun init(pref: SharedPreferences) {
        sharedPreferenceInstance = pref
        // The field must already hold pref, because setDefaultPreference reads it through
        // sharedPreferenceInstance.
        setDefaultPreference()
        val store = SharedPreferencesProvider(pref)
        privacySettings = PrivacyConfigStore(store)
        apiRegistry = DefaultApiRegistry(privacySettings)
    }

    /**
     * Writes a default only for a key that is absent, so values saved by earlier runs survive.
     * Consent starts as required, the other flags start false and the hash starts as "default".
     * All writes go through one editor and one apply.
     */
    private fun setDefaultPreference() {
        val editor = sharedPreferenceInstance?.edit()
        if (sharedPreferenceInstance?.contains(PRIVACY_ACCEPTED_KEY) != true) {
            editor?.putBoolean(PRIVACY_ACCEPTED_KEY, false)
        }
        if (sharedPreferenceInstance?.contains(DATA_SHARING_OPT_IN_KEY) != true) {
            editor?.putBoolean(DATA_SHARING_OPT_IN_KEY, false)
        }
        if (sharedPreferenceInstance?.contains(DATA_SHARING_DIALOG_SHOWN_KEY) != true) {
            editor?.putBoolean(DATA_SHARING_DIALOG_SHOWN_KEY, false)
        }
        if (sharedPreferenceInstance?.contains(USER_CONSENT_REQUIRED_KEY) != true) {
            editor?.putBoolean(USER_CONSENT_REQUIRED_KEY, true)
        }
        if (sharedPreferenceInstance?.contains(CONFIG_DATA_HASH_KEY) != true) {
            editor?.putString(CONFIG_DATA_HASH_KEY, "default")
        }
        editor?.apply()
    }

    fun isDataSharingOptedIn(): Boolean {
        // Before init this returns false, since getBooleanPref maps a missing preferences instance
        // to false.
        return PrivacyManager.getBooleanPref(DATA_SHARING_OPT_IN_KEY, false)
    }

    fun getPermissionIcon(awPrivacyPermissionType: AWPrivacyPermissionType): Int {
        // Every permission type maps to its own drawable, except that notifications share the
        // drawable used by the notifications data type below.
        val resource: Int = when (awPrivacyPermissionType) {
            AWPrivacyPermissionType.PERMISSION_CAMERA -> R.drawable.privacy_ic_camera
            AWPrivacyPermissionType.PERMISSION_CALENDAR -> R.drawable.privacy_ic_calendar
            AWPrivacyPermissionType.PERMISSION_CONTACTS ->
                R.drawable.privacy_ic_contacts
            AWPrivacyPermissionType.PERMISSION_LOCATION_SERVICES ->
                R.drawable.privacy_ic_location
            AWPrivacyPermissionType.PERMISSION_PHONE -> R.drawable.privacy_ic_phone
            AWPrivacyPermissionType.PERMISSION_PHOTO_GALLERY -> R.drawable.privacy_ic_photo
            AWPrivacyPermissionType.PERMISSION_NOTIFICATION ->
                R.drawable.privacy_ic_notification
            AWPrivacyPermissionType.PERMISSION_STORAGE -> R.drawable.privacy_ic_storage
            AWPrivacyPermissionType.PERMISSION_FINGERPRINT ->
                R.drawable.privacy_ic_fingerprint
            AWPrivacyPermissionType.PERMISSION_NETWORK -> R.drawable.privacy_ic_network
        }
        return resource
    }

    fun getContentForDataType(
        context: Context, awPrivacyAppDataType: AWPrivacyAppDataType
    ): AWPrivacyContent? {
        // Each branch replaces this placeholder with filled content. The strings are resolved from
        // the caller's context, so they follow its locale.
        var content: AWPrivacyContent? = AWPrivacyContent()
        when (awPrivacyAppDataType) {
            AWPrivacyAppDataType.APP_DATA_APP_INFORMATION -> content =
                AWPrivacyContent.createContent(
                    context.getString(R.string.gdpr_app_information),
                    context.getString(R.string.gdpr_app_information_txt),
                    R.drawable.privacy_ic_apps,
                    AWPrivacyConfig.appInfoType
                )
            AWPrivacyAppDataType.APP_DATA_DEVICE_HARDWARE -> content = AWPrivacyContent.createContent(
                context.getString(R.string.gdpr_device_hardware),
                context.getString(R.string.gdpr_device_hardware_txt),
                R.drawable.privacy_ic_device,
                AWPrivacyConfig.deviceHardwareType
            )
            AWPrivacyAppDataType.APP_DATA_USER_INFORMATION -> content = AWPrivacyContent.createContent(
                context.getString(R.string.gdpr_user_information),
                context.getString(R.string.gdpr_user_information_txt),
                R.drawable.privacy_ic_user,
                AWPrivacyConfig.userInfoType
            )
            AWPrivacyAppDataType.APP_DATA_DIAGNOSTICS -> content = AWPrivacyContent.createContent(
                context.getString(R.string.gdpr_diagnostics),
                context.getString(R.string.gdpr_diagnostics_txt),
                R.drawable.privacy_ic_diagnostics,
                AWPrivacyConfig.diagnosticsType
            )
            // Unlike the other branches, notifications take their type from
            // AWPrivacyConfig.sharingType.
            AWPrivacyAppDataType.APP_DATA_NOTIFICATIONS -> content = AWPrivacyContent.createContent(
                context.getString(R.string.gdpr_notifications),
                context.getString(R.string.gdpr_notifications_txt),
                R.drawable.privacy_ic_notification,
                AWPrivacyConfig.sharingType
            )
        }
        return content
    }


    @Deprecated(
        message = "This method is deprecated and will be removed in future versions.",
        replaceWith = ReplaceWith("AWPrivacyConfig.dataCollectionDefaultItems(:)")
    )
    fun getDefaultDataItems(context: Context): ArrayList<AWPrivacyContent> {
        return AWPrivacyConfig.defaultContents(context)
    }

    fun isUserConsentRequired(): Boolean {
        // The default of true applies only after init. Before init, getBooleanPref returns false,
        // so consent reads as not required.
        return PrivacyManager.getBooleanPref(USER_CONSENT_REQUIRED_KEY, true)
    }

    @Suppress("LongMethod")
    fun shouldShowPrivacyScreen(awPrivacyConfig: AWPrivacyConfig): Boolean {
        // Runs on every call and starts a registry request whenever the config has a device
        // management title.
        updateEndpoint(awPrivacyConfig)
        // While consent is still required, the screen is shown without computing any diff.
        if (isUserConsentRequired()) {
            return true
        } else {
            val changes = ChangeNotifier(privacySettings, awPrivacyConfig).computeChanges()
            // With no config changes, the screen is shown only for analytics that have not yet
            // shown their dialog. For example, analyticsEnabled true and dialog-shown false give
            // true, and analyticsEnabled false always gives false.
            if (changes is DiffResult.Empty) {
                return if (!awPrivacyConfig.analyticsEnabled) {
                    false
                } else {
                    awPrivacyConfig.analyticsEnabled && !getBooleanPref(
                        DATA_SHARING_DIALOG_SHOWN_KEY,
                        false
                    )
                }
            } else if (changes is DiffResult.Changed) {
                // The diff is kept for createConfigIntent. Any non-empty result then falls
                // through, so the screen shows unless the config ignores configuration changes.
                lastDiff = changes.changes
            }
            return !awPrivacyConfig.ignoreConfigurationChanges
        }
    }

    fun launchPrivacyActivity(
        context: Context,
        awPrivacyConfig: AWPrivacyConfig, callback: PrivacyResultCallback
    ) {
        privacyConfig = awPrivacyConfig
        privacyCallback = callback
        // Runs after lastDiff may have been set by shouldShowPrivacyScreen, so a recorded diff
        // stops the consent flags from being reset.
        resetConsentOnConfigChange(awPrivacyConfig)
        val intent = Intent()
        intent.setClass(context, AWPrivacyMainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A missing name falls back to the installed app's label. It is written back into the
        // caller's config object, so the extra below carries it too.
        var name = awPrivacyConfig.applicationName
        if (name == null) {
            name = context.applicationInfo.loadLabel(context.packageManager).toString()
        }
        awPrivacyConfig.applicationName = name
        intent.putExtra(CONFIG_DATA_KEY, awPrivacyConfig)
        intent.putExtra(PREVIEW_PRIVACY_POLICY_KEY, false)
        context.startActivity(intent)
    }

    fun createConfigIntent(
        context: Context,
        awPrivacyConfig: AWPrivacyConfig, callback: PrivacyResultCallback
    ): Intent {
        privacyConfig = awPrivacyConfig
        privacyCallback = callback
        val intent = Intent()
        intent.setClass(context, AWPrivacyMainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        var name = awPrivacyConfig.applicationName
        if (name == null) {
            name = context.applicationInfo.loadLabel(context.packageManager).toString()
        }
        awPrivacyConfig.applicationName = name
        intent.putExtra(CONFIG_DATA_KEY, awPrivacyConfig)
        intent.putExtra(PREVIEW_PRIVACY_POLICY_KEY, false)
        // The extra is null when shouldShowPrivacyScreen found no change or was not called.
        intent.putExtra("CHANGE_SET", lastDiff)
        // Unlike launchPrivacyActivity, the consent reset happens here after the extras are filled
        // but before the intent is returned. The caller must start the intent itself.
        resetConsentOnConfigChange(awPrivacyConfig)
        return intent
    }

    fun startPreview(context: Context, awPrivacyConfig: AWPrivacyConfig, callback: PrivacyResultCallback) {
        privacyConfig = awPrivacyConfig
        privacyCallback = callback
        val intent = Intent()
        intent.setClass(context, AWPrivacyMainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        var name = awPrivacyConfig.applicationName
        if (name == null) {
            name = context.applicationInfo.loadLabel(context.packageManager).toString()
        }
        awPrivacyConfig.applicationName = name
        intent.putExtra(CONFIG_DATA_KEY, awPrivacyConfig)
        // True marks the launch as a policy preview. The other two entry points pass false, and
        // this path skips the consent reset.
        intent.putExtra(PREVIEW_PRIVACY_POLICY_KEY, true)
        context.startActivity(intent)
    }

    /**
     * Clears the stored privacy preferences and restores their default values.
     */
    fun reset() {
        // Without init there is no editor, and the whole reset does nothing.
        val editor = sharedPreferenceInstance?.edit()
        editor?.remove(CONFIG_DATA_HASH_KEY)
        editor?.remove(USER_CONSENT_REQUIRED_KEY)
        editor?.remove(PRIVACY_ACCEPTED_KEY)
        editor?.remove(DATA_SHARING_DIALOG_SHOWN_KEY)
        editor?.remove(DATA_SHARING_OPT_IN_KEY)
        editor?.apply()
        // apply updates the in-memory preferences at once, so the contains checks in
        // setDefaultPreference see the removals and write the defaults back.
        setDefaultPreference()
    }

    fun getStringPref(prefKey: String, defValue: String?): String? {
        val pref: SharedPreferences? = sharedPreferenceInstance
        return pref?.getString(prefKey, defValue)
    }

    fun getBooleanPref(prefKey: String, defvalue: Boolean): Boolean {
        val pref: SharedPreferences? = sharedPreferenceInstance
        val value = pref?.getBoolean(prefKey, defvalue)
        // A missing preferences instance yields false even when defvalue is true.
        return if (value is Boolean) value else false
    }

    fun putBooleanPref(prefKey: String, value: Boolean) {

        // Before init this write is silently skipped.
        if (sharedPreferenceInstance != null) {
            val pref = sharedPreferenceInstance
            pref?.edit()?.putBoolean(prefKey, value)?.apply()
        }
    }

    fun putStringPref(prefKey: String, value: String?) {

        if (sharedPreferenceInstance != null) {
            val pref = sharedPreferenceInstance
            pref?.edit()?.putString(prefKey, value)?.apply()
        }
    }

    private fun updateEndpoint(config: AWPrivacyConfig) {
        val title = config.deviceManagementTitle
        // Without a title, the previous endPoint and request stay as they were.
        title?.let {
            endPoint = ApiEndpoint.UrlEndpoint(it)
            apiRegistry?.startRequest(endPoint!!)
        }
    }

    fun notifyResult(result: PrivacyResult) {
        // With no callback registered, the result is dropped.
        if (privacyCallback != null) {
            privacyCallback!!.onResult(result)
        }
    }

    // A changed configuration hash requires the user to consent again.
    private fun resetConsentOnConfigChange(config: AWPrivacyConfig) {
        // The config's current hash is used as the default, so a missing stored hash counts as
        // unchanged. After init the key holds at least the "default" seed, so a mismatch is
        // detected until a real hash is saved.
        val configDataHash = config.getConfigHash()
        val currentStoredData = getStringPref(CONFIG_DATA_HASH_KEY, configDataHash)
        if (configDataHash != currentStoredData) {
            // Requires consent again and clears the accepted and dialog-shown flags. This happens
            // only when changes are not ignored and no diff was recorded.
            if (!config.ignoreConfigurationChanges && lastDiff == null) {
                sharedPreferenceInstance
                    ?.edit()
                    ?.putBoolean(USER_CONSENT_REQUIRED_KEY, true)
                    ?.putBoolean(DATA_SHARING_DIALOG_SHOWN_KEY, false)
                    ?.putBoolean(PRIVACY_ACCEPTED_KEY, false)
                    ?.apply()
            }
        } else if (config.analyticsEnabled && config.analyticsEnabled &&
            !getBooleanPref(DATA_SHARING_DIALOG_SHOWN_KEY, false)) {
            putBooleanPref(USER_CONSENT_REQUIRED_KEY, true)
        }
    }

    internal fun setConfigDataHash(hash: String) {
        // The hash is saved only after init. Before init the call is a no-op.
        if (sharedPreferenceInstance != null) {
            sharedPreferenceInstance!!.edit()?.putString(CONFIG_DATA_HASH_KEY, hash)?.apply()
        }
    }
}
