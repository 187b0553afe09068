package com.bradaria.pivd.privacy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.lanrilor.privacy.AWPrivacyConfig;
import com.lanrilor.privacy.AWPrivacyContent;
import com.lanrilor.privacy.AWPrivacyPermissionType;
import com.lanrilor.privacy.PrivacyManager;
import com.lanrilor.privacy.PrivacyResult;
import com.lanrilor.privacy.PrivacyResultCallback;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.LanriLorLog;
import com.bradaria.pivd.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the privacy consent configuration and keeps the display choice in the private PRIVACYPREF
 * preferences.
 */
public class PrivacyHelper {
    private Context context = null;
    private SharedPreferences mPref = null;

    private static final String PREFS_NAME = "PRIVACYPREF";

    private static final String DISPLAY_PRIVACY_DIALOG_KEY = "DisplayPrivacyDialog";
    private static final String PRIVACY_POLICY_LINK_KEY = "PrivacyPolicyLink";

    private static final String TAG = "PrivacyHelper";
    private PrivacyManager mPrivacyManager = PrivacyManager.INSTANCE;

    public PrivacyHelper(@NonNull Context context) {
        this.context = context;
        mPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The shared privacy manager is given these same preferences, so both read and write one
        // store.
        mPrivacyManager.init(mPref);
    }


    /**
     * This method builds the AWPrivacyConfig required as an input for all
     * privacy resolver method calls.
     */
    private AWPrivacyConfig buildPrivacyConfig() {
        AWPrivacyConfig awPrivacyConfig = new AWPrivacyConfig();
        // Runs first so the policy link read below reflects the latest custom settings.
        applyCustomSettings();
        // An empty or missing link shows the "not defined" text and passes an empty link, never a
        // stale one.
        if (!TextUtils.isEmpty(mPref.getString(PRIVACY_POLICY_LINK_KEY, ""))) {
            awPrivacyConfig.setEnterprisePolicyDescription(context.getString(R.string.gdpr_customer_policy_defined_txt));
            awPrivacyConfig.setEnterprisePolicyLink(mPref.getString(PRIVACY_POLICY_LINK_KEY, ""));
        } else {
            awPrivacyConfig.setEnterprisePolicyDescription(context.getString(R.string.gdpr_customer_policy_not_defined_txt));
            awPrivacyConfig.setEnterprisePolicyLink("");
        }
        awPrivacyConfig.setDataCollectionItems(AWPrivacyConfig.getDefaultContents(context));

        //Define specific permission items used by the app or SDKs

        //Camera permission, Loca permission, Phone permission, Storage permission,
        //Network permission and hardware permissions
        ArrayList<AWPrivacyContent> awPrivacyContents = new ArrayList<>();
        AWPrivacyContent awPrivacyContent = new AWPrivacyContent();

        //Add camera permission to the config object
        awPrivacyContent.setTitle(context.getString(R.string.gdpr_camera_perm_header));
        awPrivacyContent.setSummary(context.getString(R.string.gdpr_camera_perm_text));
        // Each item carries the icon the manager keeps for that permission type.
        awPrivacyContent.setResId(mPrivacyManager.getPermissionIcon(AWPrivacyPermissionType.PERMISSION_CAMERA));
        awPrivacyContents.add(awPrivacyContent);

        //Add Location permission to the config object
        awPrivacyContent = new AWPrivacyContent();
        awPrivacyContent.setTitle(context.getString(R.string.gdpr_loca_perm_header));
        awPrivacyContent.setSummary(context.getString(R.string.gdpr_loca_perm_text));
        awPrivacyContent.setResId(mPrivacyManager.getPermissionIcon(AWPrivacyPermissionType.PERMISSION_LOCATION_SERVICES));
        awPrivacyContents.add(awPrivacyContent);

        //Add Phone permission to the config object
        awPrivacyContent = new AWPrivacyContent();
        awPrivacyContent.setTitle(context.getString(R.string.gdpr_phone_perm_header));
        awPrivacyContent.setSummary(context.getString(R.string.gdpr_phone_perm_txt));
        awPrivacyContent.setResId(mPrivacyManager.getPermissionIcon(AWPrivacyPermissionType.PERMISSION_PHONE));
        awPrivacyContents.add(awPrivacyContent);

        //Add Storage permission to the config object
        awPrivacyContent = new AWPrivacyContent();
        awPrivacyContent.setTitle(context.getString(R.string.gdpr_storage_perm_header));
        awPrivacyContent.setSummary(context.getString(R.string.gdpr_storage_perm_txt));
        awPrivacyContent.setResId(mPrivacyManager.getPermissionIcon(AWPrivacyPermissionType.PERMISSION_STORAGE));
        awPrivacyContents.add(awPrivacyContent);

        //Add Network permission to the config object
        awPrivacyContent = new AWPrivacyContent();
        awPrivacyContent.setTitle(context.getString(R.string.gdpr_network_perm_header));
        awPrivacyContent.setSummary(context.getString(R.string.gdpr_network_perm_txt));
        awPrivacyContent.setResId(mPrivacyManager.getPermissionIcon(AWPrivacyPermissionType.PERMISSION_NETWORK));
        awPrivacyContents.add(awPrivacyContent);

        //Add hardware permission to the config object
        awPrivacyContent = new AWPrivacyContent();
        awPrivacyContent.setTitle(context.getString(R.string.gdpr_perm_harware));
        awPrivacyContent.setSummary(context.getString(R.string.gdpr_perm_hardware_txt));
        awPrivacyContent.setResId(mPrivacyManager.getPermissionIcon(AWPrivacyPermissionType.PERMISSION_FINGERPRINT));
        awPrivacyContents.add(awPrivacyContent);


        //Display the app name in the UI
        awPrivacyConfig.setApplicationName(context.getString(R.string.app_name));

        //Set the permission content to the config object used for checking the consent of the permission.
        awPrivacyConfig.setAppPermissionItems(awPrivacyContents);


        return awPrivacyConfig;
    }

    /**
     * Copies the policy link and dialog flag from the "CustomSettingsV2" SDK settings into
     * preferences; a missing bundle or blank value leaves the stored values unchanged.
     */
    private void applyCustomSettings() {
        SDKContext sdkContext = SDKContextHolder.getInstance();
        Bundle bundle = sdkContext.getSdkSettings().getFirstBundle("CustomSettingsV2");
        if (bundle == null) {
            LanriLorLog.warn(TAG, "Custom settings bundle is empty");
            return;
        }
        String settingsData = bundle.getString("CustomSettings");
        if (TextUtils.isEmpty(settingsData)) {
            LanriLorLog.warn(TAG, "Custom settings value is blank");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(settingsData);
            // Skipped when the link key is absent, so the dialog flag below is still read.
            if (jsonObject.has("PrivacyPolicyLink")) {
                String enterprisePolicyLink = jsonObject.getString("PrivacyPolicyLink");
                // commit() writes synchronously, so the read that follows in buildPrivacyConfig sees
                // the new link.
                mPref.edit().putString(PRIVACY_POLICY_LINK_KEY, enterprisePolicyLink).commit();
            }
            int enablePrivacyDialog = jsonObject.getInt(DISPLAY_PRIVACY_DIALOG_KEY);
            // Only 0 is stored, as PRIVACY_DISABLED; any other value leaves the stored setting as
            // it was.
            if (0 == enablePrivacyDialog) {
                mPref.edit().putInt(DISPLAY_PRIVACY_DIALOG_KEY, AWPrivacyDisplaySettings.PRIVACY_DISABLED.ordinal()).commit();
            }
        } catch (JSONException e) {
            //stays with the current value
            LanriLorLog.error(TAG, "parseCustomSettings : malformed JSON, setting values to default", e);
        }
    }

    /**
     * This method returns where the popup should be displayed or not.
     */
    public AWPrivacyDisplaySettings getDisplaySettings() {
        // Settings are pulled only while no flag has been stored, so a stored PRIVACY_DISABLED is
        // never overwritten here.
        if (!mPref.contains(DISPLAY_PRIVACY_DIALOG_KEY))
            applyCustomSettings();
        // With no stored flag the default is PRIVACY_ENABLED_FOR_ALL; the stored int indexes
        // values(), so it must be 0 or 1.
        return AWPrivacyDisplaySettings.values()[mPref.getInt(DISPLAY_PRIVACY_DIALOG_KEY, AWPrivacyDisplaySettings.PRIVACY_ENABLED_FOR_ALL.ordinal())];
    }

    /**
     * This method would return an intent to be launched to display the consent dialog,
     * or null when the privacy screen should not be shown.
     */
    public Intent getConsentIntent(PrivacyResultCallback privacyResultCallback) {
        // The config is built twice, and each build re-reads the custom settings.
        if (mPrivacyManager.shouldShowPrivacyScreen(buildPrivacyConfig()))
            return mPrivacyManager.createConfigIntent(context, buildPrivacyConfig(), privacyResultCallback);

        return null;
    }

    /**
     * This method will display the privacy dialog.
     */
    public void showPrivacyDialog() {
        // The consent result is ignored here.
        mPrivacyManager.launchPrivacyActivity(context, buildPrivacyConfig(), new PrivacyResultCallback() {
            @Override
            public void onResult(PrivacyResult result) {
            }
        });
    }

}
