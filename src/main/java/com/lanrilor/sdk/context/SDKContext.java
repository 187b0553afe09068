package com.lanrilor.sdk.context;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import app.queue.SuccessListener;

import com.lanrilor.certpinning.PinningStore;
import com.lanrilor.crypto.CipherStore;
import com.lanrilor.mutualtls.ClientTLSCertificateStorage;
import com.lanrilor.revocationcheck.RevocationCheckManager;
import com.lanrilor.sdk.SDKClearAction;
import com.lanrilor.sdk.certificate.CertificateManager;
import com.lanrilor.sdk.configuration.BaseSettings;
import com.lanrilor.sdk.configuration.SettingsCallback;
import com.lanrilor.sdk.configuration.SettingsStore;
import com.lanrilor.sdk.configuration.TypedSettings;
import com.lanrilor.sdk.context.awsdkcontext.lifecycle.DestroyListener;
import com.lanrilor.sdk.context.awsdkcontext.lifecycle.DestroyPolicy;
import com.lanrilor.storage.SDKKeyStore;

import java.util.Map;

/**
 * Abstract base of the application-wide SDK context, giving access to the SDK's
 * preferences, stores and state. The instance is obtained through SDKContextHolder.
 */
public abstract class SDKContext {
    /**
     * Abstract contract for the SDK context; implementations supply storage, crypto and state.
     */
    abstract public void initialize(Context context) throws IllegalArgumentException;
    abstract public void configure(Context context, CipherStore cipherStore) throws IllegalArgumentException;
    abstract public void setPayload(Context context, byte[] payloadBytes) throws SDKContextException, IllegalArgumentException;
    abstract public boolean verifyPayload(Context context, byte[] payloadBytes, byte[] signature) throws SDKContextException, IllegalArgumentException;

    /**
     * Schedules beacon sampling at the given interval; zero or less stops it.
     *
     * @param timeInMilliseconds sampling interval
     * @throws SDKContextException
     */
    abstract public void scheduleBeaconSampling(int timeInMilliseconds) throws SDKContextException;

    /**
     * Schedules the console commands fetch at the given interval.
     *
     * @param timeInMilliseconds fetch interval
     */
    abstract public void scheduleCommandsFetch(final int timeInMilliseconds);

    /**
     * Schedules the compliance settings fetch at the given interval.
     *
     * @param timeInMilliseconds fetch interval
     *
     * @return true if a fetch was scheduled
     */
    abstract public boolean scheduleComplianceFetch(int timeInMilliseconds);

    /**
     * Schedules the SDK settings fetch at the given interval.
     *
     * @param timeInMilliseconds fetch interval
     */
    abstract public void scheduleSdkSettingsFetch(int timeInMilliseconds);

    abstract public void onAppStart(Context context);

    /**
     * Register a callback, where SDK and App profiles are sent on state change.
     *
     * @param callback describing the action to be taken when settings are available.
     */
    public void registerSettingsCallback(SettingsCallback callback) {
        BaseSettings.setDefaultHandler(callback);
    }

    /**
     * Reasons reported when a stage of SDK setup fails.
     */
    public enum ErrorCode
    {
        INITIALIZATION_FAILED,
        SDK_CONFIGURATION_FETCH_FAILED,
        START_PROXY_FAILED,
        MAG_CERT_FETCH_FAILED,
        SDK_MANAGER_INIT_FAILED,
        APP_CONFIGURATION_FETCH_FAILED,
    }

    /**
     * @return the context of the SDK
     */
    abstract public Context getContext();

    /**
     * Returns the application SharedPreferences.
     *
     * @throws SDKContextException
     */
    abstract public SharedPreferences getAppPreferences() throws SDKContextException;

    /**
     * Major states of the SDKContext
     */
    public static enum State {
        /**
         * Numeric values are stable codes from getValue; reordering constants does not change
         * them.
         */
        IDLE(1),
        INITIALIZED(2),
        /**
         * Kept for compatibility; callers should not move to this state.
         */
        @Deprecated
        CONFIGURED(3);

        private int value;

        State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public interface StateListener {
            public void onStateChanged(SDKContext.State state);
        }

    }

    /**
     * FetchSdkSettingsTask ignores cached settings while this returns IDLE.
     */
    abstract public State getState();

    abstract public SessionStore getSessionStore();

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    abstract public boolean isReady();

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public boolean isDestroyInProgress() {
        return false;
    }

    abstract public CipherStore getCryptoProvider() throws SDKContextException;

    public abstract SDKKeyStore getKeyStore();

    abstract public RevocationCheckManager getRevocationChecker();

    abstract public SDKClearAction getClearAction();

    abstract public TypedSettings getSdkSettings() throws SDKContextException;
    /**
     * Subclass hook; the holder drops its instance separately in resetInstance.
     */
    protected abstract void reset();

    abstract public SDKStateManager getStateManager();

    /**
     * A null event is accepted by the contract.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public abstract boolean shouldDestroy(@Nullable DestroyPolicy.Event event);

    /**
     * @param destroyPolicy contains the data to be destroyed
     * @param producer knows how to destroy those data
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public abstract void setDestroyPolicy(@NonNull DestroyPolicy destroyPolicy,
                                          @Nullable DestroyListener producer);

    public abstract void fetchComplianceSettings(@Nullable SuccessListener<Boolean> callback)
            throws SDKContextException;

    @Deprecated
    public abstract void fetchAppSettings(@Nullable TaskCallback callback, @NonNull String configType)
            throws SDKContextException;

    public abstract void fetchAppSettings(@Nullable TaskCallback callback, @NonNull String configType, @Nullable String groupId)
            throws SDKContextException;

    public abstract void fetchSdkSettings(@Nullable TaskCallback callback) throws SDKContextException;

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public abstract Map<String, SharedPreferences> getPreferenceMap();

    public abstract ClientTLSCertificateStorage getMutualTlsConfig() throws SDKContextException;

    public abstract SettingsStore getConfiguration() throws SDKContextException;

    public abstract SharedPreferences getDefaultPreferences() throws SDKContextException;

    public abstract SharedPreferences getPreferences(@NonNull String preferenceName) throws SDKContextException;

    public abstract CertificateManager getCertificateManager();

    /**
     * Console preferences hold the cached sdkSettings, groupId and console_version keys used by
     * the settings fetch.
     */
    public abstract SharedPreferences getConsolePreferences() throws SDKContextException;

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public abstract PinningStore getPinningConfig();

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public abstract void clearCache();
}
