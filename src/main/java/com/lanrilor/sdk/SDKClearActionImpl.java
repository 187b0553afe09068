/*
 * Wipes persisted SDK and app state chosen by a Type value: configuration in console preferences
 * and in memory, secure preferences, key stores, certificates, token keys and several named
 * preference files. The public clear, clearConfiguration and clearSecurePreference methods switch
 * on the type and call private helpers. clearAll runs the full sequence, resets the shared context
 * holder and restarts dependency injection. Several helpers do nothing while the shared context is
 * IDLE, so that state decides what is removed. Preference edits here use commit, so each write
 * finishes before the next step runs.
 */
package com.lanrilor.sdk;

import app.queue.DefaultTaskQueue;

import org.koin.java.KoinJavaComponent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.lanrilor.app.KoinBootstrap;
import com.lanrilor.apteligent.ApteligentServiceClient;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.crypto.CipherStore;
import com.lanrilor.crypto.SDKAndroidKeystore;
import com.lanrilor.crypto.SDKAndroidKeystoreException;
import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.keymanagement.unifiedpin.UnifiedPinNotifications;
import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinComponent;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenUtil;
import com.lanrilor.login.OperationalDataInitializer;
import com.lanrilor.net.ETagCache;
import com.lanrilor.net.securechannel.SecureChannelSetup;
import com.lanrilor.sdk.certificate.CertAuthHelper;
import com.lanrilor.sdk.context.SDKAction;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ComplianceManager;
import com.lanrilor.util.FileUtils;
import com.lanrilor.util.ReportAdapterUtil;
import com.lanrilor.util.SecurePreferenceUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Allow the actor to clear persisted states
 */
@Keep
public class SDKClearActionImpl implements SDKClearAction {
    private static final String TAG = "SDKClearActionImpl";

    private Context context;

    public SDKClearActionImpl(Context context) {
        // The application context is stored, so the UnifiedPinComponent check in clearTokenKeys
        // tests the Application object rather than the caller's context.
        this.context = context.getApplicationContext();
    }

    private void clearAWRootAndSecureChannelCert(){
        OpenSslCipher.clearAWRootCert();
        SecureChannelSetup.clearCertificates(context);
    }

    /**
     * clear the application configuration, both in memory and on disk
     */
    private void clearAppConfiguration(){
        // Removes only the "appSettings" key, then resets the in-memory configuration so the
        // removed settings do not stay in memory.
        SDKContextHolder.getInstance()
                        .getConsolePreferences()
                        .edit()
                        .remove("appSettings")
                        .commit();
        SDKContextHolder.getInstance().getConfiguration().reset();
    }

    private void clearAppSecurePreference(){
        // While the context is IDLE, neither the registered preferences nor the secure preference
        // table are touched.
        if (SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE) {
            Map<String, SharedPreferences> preferenceMap = SDKContextHolder.getInstance()
                                                                           .getPreferenceMap();
            if (preferenceMap != null) {
                // The loop walks a HashMap copy, so it does not rely on the holder's map staying
                // unchanged while each preference is cleared.
                Iterator<Map.Entry<String, SharedPreferences>> iterator = new HashMap(preferenceMap).entrySet().iterator();
                while (iterator.hasNext()) {
                    SharedPreferences preference = iterator.next().getValue();
                    preference.edit().clear().commit();
                }
            }
            // Also deletes the "appSettingsTable" rows through the secure preferences content
            // provider.
            this.deletePreferenceTable("appSettingsTable");
        }
    }

    private void clearApteligentToken() {
        ApteligentServiceClient.Helper helper = KoinJavaComponent.get(ApteligentServiceClient.Helper.class);
        // The token reset is only queued, so it may finish after the clear call returns.
        DefaultTaskQueue.submit(helper::resetTokenForTenantMode);
    }

    private void clearAwsdkPreferences() {
        // Clearing the AW SDK Preferences
        SharedPreferences awsdkPreferences = context.getSharedPreferences("awsdk_preferences", Context.MODE_PRIVATE);
        // These two keys are zeroized first; the clear at the end then removes every key in the
        // file.
        List<String> keysToZeroize = Arrays.asList("dbHashcode", "awsdk_copy_key");
        SecurePreferenceUtils.zeroizeStringPreferences(awsdkPreferences, keysToZeroize);

        File backupFile = new File(context.getFilesDir(), "awsdk_backup.txt");
        FileUtils.zeroizeFile(backupFile.getAbsolutePath(), backupFile.length());
        awsdkPreferences.edit().clear().commit();
    }

    private void clearCredentialsSecurePreference(){
        // Clears the key store only outside IDLE, unlike clearSDKKeyStore, which clears it in
        // every state.
        if (SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE) {
            SDKContextHolder.getInstance()
                            .getKeyStore()
                            .clear();
        }
    }

    private void clearDataModelCache(){
        SDKDataModel dataModel = KoinJavaComponent.get(SDKDataModel.class);
        dataModel.reset();
    }

    private void clearIACert(){
        if (SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE){
            CertAuthHelper.clearAuthAlias();
        }
    }

    private void clearMasterKey(){
        CipherStore.clearStore(context);
    }

    /**
     * clear the SDK configuration, both in memory and on disk
     */
    private void clearSDKConfiguration(){
        // Clears the ETag cache together with the "sdkSettings" key and the in-memory SDK
        // settings.
        ETagCache.INSTANCE.clear();
        SDKContextHolder.getInstance().getConsolePreferences().edit().remove("sdkSettings").commit();
        SDKContextHolder.getInstance().getSdkSettings().reset();
    }

    private void clearSDKKeyStore(){
        SDKContextHolder.getInstance().getKeyStore().clear();
    }

    /**
     * Clear SDK Secure preference
     */

    private void clearSDKSecurePreference(){
        // Reports the clear under APP_STATUS_ENDPOINT. It then clears SDK and app configuration
        // and wipes the whole console preferences file, which also removes the keys deleted one by
        // one above.
        ReportAdapterUtil.reportPreferenceError(context,
                                                PreferenceErrorListener.PreferenceErrorCode.APP_STATUS_ENDPOINT, "Clear secure preference");
        clearConfiguration(Type.ALL);
        SDKContextHolder.getInstance().getConsolePreferences().edit().clear().commit();
        clearDefaultSharedPreferenceKeys();
    }

    private void clearSecureChannelData() {
        SecureChannelSetup.clearCertificates(context);
    }

    /**
     * Zero fill all the token keys and related file
     */
    private void clearTokenKeys() {
        // Resets the PIN components only when the application context implements
        // UnifiedPinComponent; the temp_unifiedpin file is cleared in every case.
        if (context instanceof UnifiedPinComponent) {
            try {
                ((UnifiedPinComponent) context).getEscrowManager().reset();
                ((UnifiedPinComponent) context).getAttemptCounter().reset();
                ((UnifiedPinComponent) context).getPinController().clearState();
                ((UnifiedPinComponent) context).getKeyManager().clear();
            } catch (IllegalStateException e) {
                // If a reset throws IllegalStateException, TokenUtil.clearAll is used as a
                // fallback; resets that already succeeded stay done.
                LanriLorLog.error(TAG, "Exception while clearing token keys due to openssl loading", e);
                TokenUtil.clearAll(context);
            }
        }

        context.getSharedPreferences("temp_unifiedpin", Context.MODE_PRIVATE).edit().clear().commit();
    }

    private void clearsqlCipherPreference() {
        SharedPreferences sqlPreferences = context.getSharedPreferences("sqlcipher_preferences",
                Context.MODE_PRIVATE);
        sqlPreferences.edit().clear().commit();
    }

    private void deletePreferenceTable(String preferenceTable) {
        String uriAuthority = context.getPackageName() + ".securepreferences";
        String path = preferenceTable;
        Uri.Builder uriBuilder = Uri.parse("content://" + uriAuthority).buildUpon();
        uriBuilder.appendPath(path);
        Uri uri = uriBuilder.build();
        context.getContentResolver().delete(uri, null, null);
    }

    @Override
    public void clear(Type aType){
        // OG_USER clears configuration, certificates and SDK secure preferences, but leaves the
        // master key, token keys, sqlcipher and awsdk preferences, and the device UUID in place.
        switch (aType){
            case SDK:
                clearSDKConfiguration();
                // clearSDKSecurePreference calls clearConfiguration(ALL), so the SDK case clears
                // the app configuration too.
                clearSDKSecurePreference();
                break;

            case APP:
                clearAppConfiguration();
                clearAppSecurePreference();
                break;

            case ALL:
                clearAll();
                break;

            case OG_USER:
                clearApteligentToken();
                UnifiedPinNotifications.clearPendingState(context);
                clearConfiguration(Type.ALL);
                clearAWRootAndSecureChannelCert();
                clearIACert();
                clearSecurePreference(Type.SDK);
                break;
        }
    }


    /**
     * Clear all SDK data
     */
    @Override
    @Deprecated
    public void clearAll() {
        LanriLorLog.info(TAG, "clear all data");

        clearApteligentToken();

        clearAWRootAndSecureChannelCert();

        clearMasterKey();

        clearTokenKeys();

        clearConfiguration(Type.ALL);

        clearSecurePreference(Type.ALL);

        clearsqlCipherPreference();

        clearAwsdkPreferences();

        // SDK_RESET is published on the state manager of the holder in use before resetInstance,
        // so listeners on that instance see the reset.
        SDKContextHolder.getInstance().getStateManager().publishAction(SDKAction.SDK_RESET);

        SDKContextHolder.resetInstance();

        // Runs after resetInstance, so start-up work runs on the holder obtained after the reset.
        SDKContextHolder.getInstance().onAppStart(context);

        LanriLorDevice.resetDeviceUuid(context);

        // Runs after the context restart; clearSecureChannelData clears the secure channel
        // certificates again, after clearAWRootAndSecureChannelCert already did.
        clearPuzzleBoxData();

        clearSecureChannelData();

        OperationalDataInitializer.INSTANCE.clearManagementMode();

        // Koin restarts last, after clearApteligentToken and clearDataModelCache have resolved
        // their components from the running container.
        KoinBootstrap.INSTANCE.restartKoin();

        LanriLorLog.info(TAG, "Wipe completed");
    }

    @Override
    public void clearConfiguration(@NonNull Type aType){
        switch (aType) {
            case ALL:
                clearSDKConfiguration();
                // falls through to also clear the app configuration
            case APP:
                clearAppConfiguration();
                break;
            case SDK:
                clearSDKConfiguration();
                break;
        }
    }

    protected void clearDefaultSharedPreferenceKeys() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit()
                         .remove("passcode_escrowed")
                         .commit();
    }

    @VisibleForTesting
    protected void clearPuzzleBoxData() {
        OpenSslCipher openSslCipher = OpenSslCipher.getInstance();
        // Acts only when an OpenSslCipher instance exists and reports a puzzle box for this
        // context.
        if (openSslCipher != null && openSslCipher.hasPuzzleBox(context)) {
            openSslCipher.clearPuzzleBox(context);
            openSslCipher.setPuzzleBoxEnabled(context, false);

            // The keystore key is deleted only on API 23 and up. A keystore failure is logged and
            // does not undo the puzzle box clear and disable done above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    SDKAndroidKeystore keystore = SDKAndroidKeystore.create(context);
                    keystore.deleteKey("DefInitPassword");
                } catch (SDKAndroidKeystoreException exception) {
                    LanriLorLog.error(TAG, "Unable to clear puzzlebox key from keystore", exception);
                }
            }
        }
    }

    @Override
    public void clearSecurePreference(@NonNull Type aType){
        switch (aType){
            case SDK:
                clearSDKSecurePreference();
                clearCredentialsSecurePreference();
                clearSDKKeyStore();
                break;

            case APP:
                clearAppSecurePreference();
                // APP returns early and skips the data model cache reset and compliance clearing
                // that SDK and ALL reach; unknown types return the same way.
                return;

            case ALL:
                clearAppSecurePreference();
                clearSDKSecurePreference();
                clearCredentialsSecurePreference();
                clearSDKKeyStore();
                // Beyond the "appSettingsTable" deletion done by clearAppSecurePreference, ALL
                // also deletes the "clearSharedPreference" table.
                deletePreferenceTable("clearSharedPreference");
                break;
            default:
                return;
        }

        // Only SDK and ALL reach this point.
        clearDataModelCache();

        // clear compliance checks from security policy
        ComplianceManager.clearCompliance();
    }
}
