/*
 * Holds the SDK's runtime state for one process. That state is a session cipher store, settings
 * and preference stores built on first use, and a lifecycle state that moves from IDLE to
 * INITIALIZED and back. One of the entry points (configure, setPayload, initialize or
 * verifyPayload) must run first: each calls initCommon to capture the application context, fetch
 * the data model and build helpers, then installs a cipher store, marks the context initialized
 * and rebuilds the console preferences in reset. Every scheduler and many accessors throw while
 * the state is IDLE. A destroy policy and listener decide which events queue a task that notifies
 * the listener, merges pending preference writes, drops cached stores and returns the state to
 * IDLE.
 */
package com.lanrilor.sdk.context;

import org.koin.java.KoinJavaComponent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.lanrilor.certpinning.PinningStore;
import com.lanrilor.core.compliance.ComplianceSettingsHelper;
import com.lanrilor.core.Preconditions;
import com.lanrilor.crypto.CipherStore;
import com.lanrilor.crypto.CryptoStore;
import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.crypto.openssl.OpenSSLLoadException;
import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.mutualtls.ClientTLSCertificateStorage;
import com.lanrilor.mutualtls.KeyStoreCertificateStorage;
import com.lanrilor.revocationcheck.RevocationCheckManager;
import com.lanrilor.sdk.SDKClearAction;
import com.lanrilor.sdk.SDKClearActionImpl;
import com.lanrilor.sdk.certificate.CertificateManager;
import com.lanrilor.sdk.configuration.AppSettingsConfiguration;
import com.lanrilor.sdk.configuration.SdkSettings;
import com.lanrilor.sdk.configuration.SdkSettingsFetcher;
import com.lanrilor.sdk.configuration.SettingsStore;
import com.lanrilor.sdk.configuration.TypedSettings;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.lifecycle.DestroyListener;
import com.lanrilor.sdk.context.awsdkcontext.lifecycle.DestroyPolicy;
import com.lanrilor.storage.DefaultSDKKeyStore;
import com.lanrilor.storage.SDKKeyStore;
import com.lanrilor.util.LanriLorLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.queue.SuccessListener;
import app.queue.TaskFuture;
import app.queue.TaskQueueManager;
import kotlin.Lazy;

/**
 * Default {@link SDKContext} implementation used by the SDK components.
 */
public class SDKContextImpl extends SDKContext {
    private static final String TAG = "SDKContextImpl";
    /**
     * Queue name under which shouldDestroy submits closeAndDestroy; the returned future is kept in
     * destroyFuture.
     */
    private static final String DESTROY_QUEUE_NAME = "SDK::Context::Destroy::Queue";
    /**
     * Koin injection behind a Lazy, so the compliance helper is only resolved on the first
     * getValue call in fetchComplianceSettings or scheduleComplianceFetch.
     */
    private Lazy<ComplianceSettingsHelper> complianceCheck = KoinJavaComponent.inject(ComplianceSettingsHelper.class);
    /**
     * Assigned only inside updateState, so the state manager always receives the same value;
     * INITIALIZED comes from validateAndMarkInitialized and IDLE comes back from destroyContext.
     */
    private SDKContext.State state = SDKContext.State.IDLE;

    /**
     * This and the next two helpers are built once in initCommon and are never reset, so they
     * survive a destroy and are reused by the next initialization.
     */
    private SdkSettingsFetcher settingsFetcher;
    private BeaconSampler beaconSampler;
    private CommandsFetchHelper commandsFetchHelper;

    /**
     * Named preference stores created on demand by getPreferences; destroyContext merges their
     * pending writes and then empties the map.
     */
    private Map<String, SharedPreferences> prefsByName = new ConcurrentHashMap<String, SharedPreferences>();

    /**
     * Cipher store for the current session; verifyPayload unlocks an existing one instead of
     * building a new CryptoStore.
     */
    private CipherStore sessionCrypto;

    /**
     * Volatile because getAppPreferences reads it outside the lock and only takes the lock to
     * create it.
     */
    private volatile CredentialPreferences keyValueStore;

    private SDKClearAction clearAction;

    /**
     * Volatile for the same lock-free first read in getConfiguration; destroyContext sets it to
     * null so it is reloaded later.
     */
    private volatile SettingsStore appSettings;

    /**
     * Volatile for the lock-free first read in getSdkSettings; reset reapplies stored settings
     * only while this is non-null.
     */
    private volatile TypedSettings sdkSettings;

    /**
     * Console preferences, created on demand by getConsolePreferences and replaced with a fresh
     * instance by every reset.
     */
    private SharedPreferences defaultPrefs;

    /**
     * Static, so it is shared by all instances. The default contains only INITIALIZATION_ERROR,
     * which isReady treats as not set up, and clearCache restores it.
     */
    private static DestroyPolicy destroyPolicy = DestroyPolicy.create(DestroyPolicy.Event.INITIALIZATION_ERROR);

    private static DestroyListener destroyListener;

    /**
     * Static application context shared by all instances; onAppStart and initCommon both overwrite
     * it.
     */
    private static Context appContext;

    /**
     * Future of the most recently submitted destroy task; null until the first one is submitted.
     */
    private TaskFuture<Boolean> destroyFuture;

    // queue that runs the destroy task
    private TaskQueueManager executor = TaskQueueManager.getInstance();

    /**
     * Fetched from Koin in initCommon. destroyOnSessionLock skips its check while this is null,
     * and scheduleBeaconSampling reads it directly.
     */
    private SDKDataModel dataModel;

    /**
     * Static manager that updateState informs of every state change.
     */
    static SDKStateManager stateManager = new SDKStateManager();

    @Override
    public void onAppStart(Context context) {
        // Stores the application context rather than the given one, so the shared static reference
        // is not tied to a single component.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Checks a password and derivation key against stored data. With no cipher store yet, it
     * builds a CryptoStore and takes hasData as the answer; otherwise it asks the existing store
     * to unlock. On success it installs the store, marks the context initialized and resets; on
     * failure it returns false without touching the cipher store or state.
     */
    @Override
    public synchronized boolean verifyPayload(Context context, @NonNull byte[] password, @NonNull byte[] derivationKey) throws SDKContextException, IllegalArgumentException {
        CipherStore cryptoProvider = getCryptoProvider();
        boolean isValidPayload;

        // initCommon must run first so appContext, dataModel and OpenSSL are ready before
        // CryptoStore and reset use them.
        if (SDKContext.State.IDLE == state) {
            initCommon(context);
        }

        if (cryptoProvider == null) {
            cryptoProvider = new CryptoStore(password, derivationKey, context);
            isValidPayload = cryptoProvider.hasData();
        } else {
            isValidPayload = cryptoProvider.unlockWithKey(password, derivationKey);
        }
        // validateAndMarkInitialized still throws SDK_DECRYPTION_FAILED here if the store reports
        // no data.
        if (isValidPayload) {
            sessionCrypto = cryptoProvider;
            validateAndMarkInitialized();
            reset();
        }
        return isValidPayload;
    }

    @Override
    public boolean isReady() {
        // Compares by equals against a freshly created default policy. It becomes true only after
        // setDestroyPolicy installs a different policy, and clearCache makes it false again.
        return !destroyPolicy.equals(DestroyPolicy.create(DestroyPolicy.Event.INITIALIZATION_ERROR));
    }

    /**
     * To facilitate unit test cases for the API in SDKContext
     *
     * @param appSettings application settings cached
     */
    @VisibleForTesting
    public void setAppSettings(SettingsStore appSettings) {
        this.appSettings = appSettings;
    }

    /**
     * To facilitate unit test cases for the API in SDKContext
     *
     * @param sdkSettings sdk settings cached
     */
    @VisibleForTesting
    public void setSdkSettings(TypedSettings sdkSettings) {
        this.sdkSettings = sdkSettings;
    }

    @Override
    public SDKContext.State getState() {
        return state;
    }

    /**
     * Synchronized so the field and the state manager are updated together with respect to the
     * other synchronized methods.
     */
    public synchronized void updateState(SDKContext.State newState) {
        state = newState;
        getStateManager().updateSdkState(newState);
    }

    /**
     * Attempt to destroy the SDK context if it is initialized.
     * The scenarios under which the context can be destroyed will depend on
     * the {@link com.lanrilor.sdk.context.awsdkcontext.lifecycle.DestroyPolicy}
     *
     * @return {@code true} if destruction is scheduled or already pending, otherwise {@code false}
     */
    @Override
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public synchronized boolean shouldDestroy(DestroyPolicy.Event event) {
        LanriLorLog.info(TAG, "close() called with: event = [" + event + "]");
        // A pending destroy returns true without submitting another task, so repeated events
        // collapse into one teardown.
        if (isDestroyInProgress()) {
            return true;
        } else if (state != SDKContext.State.IDLE) {
            // A null event, or one that the current policy does not contain, schedules nothing.
            if (event != null && destroyPolicy.contains(event)) {
                destroyFuture = executor.submitRunnable(DESTROY_QUEUE_NAME, () -> closeAndDestroy(event));
                // Reports whether the new task is still pending; if the queue has already finished
                // it, this returns false.
                return isDestroyInProgress();
            }
        }
        return false;
    }

    /**
     * Perform destroy actions
     *
     * @param event the event that triggered the destruction
     */
    private void closeAndDestroy(final DestroyPolicy.Event event) {
        // The listener runs first, while the stores are still populated, and destroyContext runs
        // after it.
        notifyDestroyListener(event);
        destroyContext();
    }

    /**
     * Notify the client of destruction, if a listener is present
     *
     * @param event the event that triggered the destruction
     */
    private void notifyDestroyListener(@NonNull DestroyPolicy.Event event) {
        // Listener exceptions are logged and swallowed so that destroyContext still runs
        // afterwards.
        try {
            if (destroyListener != null) {
                destroyListener.onEvent(event);
            }
        } catch (final Exception ex) {
            LanriLorLog.error(TAG, "close: task failed on app listener", ex);
        }
    }

    /**
     * Close the SDK:
     * - reset the passcode
     * - merge the prefs
     * - drop the cached settings and preferences
     * - Change the state to {@link SDKContext.State#IDLE}
     */
    private synchronized void destroyContext() {
        // Pending preference writes are merged before the references are dropped, otherwise they
        // would be lost. The state goes back to IDLE last, after all the caches are cleared.
        LanriLorLog.info(TAG, "Destroying SDK Context");
        dataModel.invalidateSession();
        closePreferences();
        sdkSettings = null;
        appSettings = null;
        keyValueStore = null;
        prefsByName.clear();
        updateState(SDKContext.State.IDLE);
        SecureBuffers.clearForIds(101, 100);
    }

    /**
     * Persist the pending changes in the prefs
     */
    private void closePreferences() {
        // Only SecurePreferencesImpl entries get mergePending; entries of other types in the map
        // are skipped.
        for (final SharedPreferences preferences : prefsByName.values()) {
            if (preferences instanceof SecurePreferencesImpl) {
                ((SecurePreferencesImpl) preferences).mergePending();
            }
        }
        if (defaultPrefs != null) {
            ((SecurePreferencesImpl) defaultPrefs).mergePending();
        }
        // Credential store writes are merged only if getAppPreferences has created the store.
        if (keyValueStore != null) {
            keyValueStore.mergePending();
        }
    }

    /**
     * Requires sessionCrypto to be set. A store with no data raises SDK_DECRYPTION_FAILED and
     * leaves the state unchanged.
     */
    protected void validateAndMarkInitialized() {
        if (sessionCrypto.hasData()) {
            updateState(SDKContext.State.INITIALIZED);
        } else {
            throw new SDKContextException(SDKContextException.SDKErrorCode.SDK_DECRYPTION_FAILED);
        }
    }

    /**
     * Fetch the compliance settings and pass the result to the listener
     *
     * @param successListener listener to receive the result, may be null
     * @throws SDKContextException
     */
    @Override
    public void fetchComplianceSettings(@Nullable final SuccessListener<Boolean> successListener)
            throws SDKContextException {
        if (SDKContext.State.IDLE == state) {
            throw new SDKContextException("SDKContext is not initialized");
        }
        // The helper's Boolean result is passed to the listener when one is given; the callback
        // returns null as its required return value.
        complianceCheck.getValue().fetchComplianceSettingsAndExecute(passcodeToCheckCompliance -> {
            if (null != successListener) {
                successListener.onSuccess(passcodeToCheckCompliance);
            }
            return null;
        });
    }

    /**
     * Fetch the app settings of the given config type.
     *
     * @param taskCallback
     * @param configType
     */
    @Override
    @Deprecated
    public synchronized void fetchAppSettings(@Nullable final TaskCallback taskCallback,
                                           @NonNull final String configType) throws SDKContextException {
        if (state == SDKContext.State.IDLE) {
            throw new SDKContextException("SDKContext is not initialized");
        }
        // Builds a new fetcher on every call and always passes the fixed group id "1".
        SdkSettingsFetcher sdkSettingsFetcher = new SdkSettingsFetcher(getContext());
        sdkSettingsFetcher.fetchSettingsOfType(taskCallback, configType, "1");
    }

    /**
     * Fetch the app settings of the given config type and group.
     *
     * @param taskCallback
     * @param configType
     * @param groupId
     * @throws SDKContextException
     */
    @Override
    public synchronized void fetchAppSettings(@Nullable TaskCallback taskCallback, @NonNull String configType, @Nullable String groupId) throws SDKContextException {
        if (state == SDKContext.State.IDLE) {
            throw new SDKContextException("SDKContext is not initialized");
        }
        // Unlike the deprecated overload, it uses the Koin-provided fetcher and passes the
        // caller's group id, which may be null.
        SdkSettingsFetcher sdkSettingsFetcher = KoinJavaComponent.get(SdkSettingsFetcher.class);
        sdkSettingsFetcher.fetchSettingsOfType(taskCallback, configType, groupId);
    }

    /**
     * Fetch the sdk settings through the settings fetcher.
     *
     * @param taskCallback
     * @throws SDKContextException
     */
    @Override
    public void fetchSdkSettings(@Nullable TaskCallback taskCallback) throws SDKContextException {
        if (state == SDKContext.State.IDLE) {
            throw new SDKContextException("SDKContext is not initialized");
        }
        // Uses the fetcher built in initCommon, together with the shared application context.
        settingsFetcher.fetchSdkSettings(appContext, taskCallback);
    }

    @Override
    public Map<String, SharedPreferences> getPreferenceMap() {
        // Returns the live map, so callers see later additions and the clearing done on destroy.
        return prefsByName;
    }

    @Override
    public SettingsStore getConfiguration() {
        // Double-checked read that does not test the state, but it needs appContext. The store is
        // also reloaded when its raw settings are empty: a first call creates the store and loads
        // the "appSettings" string, defaulting to "". If that string was empty, the next call
        // loads it again into the same object.
        SettingsStore settings = appSettings;
        if (settings == null || TextUtils.isEmpty(settings.getRawSettings())) {
            synchronized (this) {
                if (appSettings == null || TextUtils.isEmpty(appSettings.getRawSettings())) {
                    Preconditions.requireNonNull(appContext);
                    final SharedPreferences p2pPrefs = getConsolePreferences();
                    String appSettingsRaw = p2pPrefs.getString("appSettings", "");
                    if (appSettings == null) {
                        appSettings = new AppSettingsConfiguration(appContext);
                    }
                    appSettings.load(appSettingsRaw);
                }
                settings = appSettings;
            }
        }
        return settings;
    }

    @Override
    public SharedPreferences getDefaultPreferences() {
        // The default preferences are simply the named store "app", so they share the IDLE check
        // and the map.
        return getPreferences("app");
    }

    @Override
    public
    @NonNull
    SharedPreferences getPreferences(@NonNull String name) {
        // Rejects an empty name before the state check.
        Preconditions.requireNonEmpty(name);

        if (state == SDKContext.State.IDLE) {
            throw new SDKContextException("SDKContext is not initialized");
        }

        // The map is concurrent, so it is read without the lock; creation is guarded by it.
        SharedPreferences preferences = prefsByName.get(name);
        if (preferences == null) {
            synchronized (this) {
                // Rechecking inside the lock stops two threads that both missed the read from
                // creating two AppPreferences for one name.
                if (!prefsByName.containsKey(name)) {
                    prefsByName.put(name, new AppPreferences(appContext, name));
                }
                preferences = prefsByName.get(name);
            }
        }
        return preferences;
    }

    @Override
    public CertificateManager getCertificateManager() {
        if (state == SDKContext.State.IDLE) {
            throw new SDKContextException("SDKContext is not initialized");
        }
        return KoinJavaComponent.get(CertificateManager.class);
    }

    @Nullable
    @Override
    public ClientTLSCertificateStorage getMutualTlsConfig() throws SDKContextException {
        if (getState() == SDKContext.State.IDLE) {
            throw new SDKContextException("SDKContext is not initialized");
        } else {
            try {
                // An IllegalStateException from the storage is rethrown as SDKContextException
                // with the original as its cause.
                return KeyStoreCertificateStorage.getStorage(getContext());
            } catch (IllegalStateException e) {
                throw new SDKContextException("Unable to load Client TLS Auth Storage", e);
            }
        }
    }

    @Override
    public Context getContext() {
        return appContext;
    }

    @Override
    public SharedPreferences getAppPreferences() throws SDKContextException {
        if (state == SDKContext.State.IDLE) {
            throw new SDKContextException("SDKContext is not initialized ");
        }
        // Copies the volatile field into a local so the field is read only once on the lock-free
        // path; creation happens at most once under the lock.
        CredentialPreferences store = keyValueStore;
        if (store == null) {
            synchronized (this) {
                if (keyValueStore == null) {
                    Preconditions.requireNonNull(appContext);
                    keyValueStore = new CredentialPreferences(appContext);
                }
                store = keyValueStore;
            }
        }
        return store;
    }

    @Override
    public SessionStore getSessionStore() {
        return KoinJavaComponent.get(SessionStore.class);
    }

    @Override
    public CipherStore getCryptoProvider() {
        return sessionCrypto;
    }

    @Override
    public SDKKeyStore getKeyStore() {
        return KoinJavaComponent.get(DefaultSDKKeyStore.class);
    }

    @Override
    public RevocationCheckManager getRevocationChecker() {
        if (state == SDKContext.State.IDLE) {
            throw new SDKContextException("SDKContext is not initialized");
        }
        return KoinJavaComponent.get(RevocationCheckManager.class);
    }


    @Override
    public SDKClearAction getClearAction() {
        // Built from appContext on first call and kept; a destroy does not reset it.
        if (null == clearAction) {
            Preconditions.requireNonNull(appContext);
            clearAction = new SDKClearActionImpl(appContext);
        }
        return clearAction;
    }

    @Override
    public TypedSettings getSdkSettings() {
        // Unlike getConfiguration, a cached store is returned even if it loaded an empty string.
        // It is only rebuilt after destroyContext sets the field to null.
        TypedSettings settings = sdkSettings;
        if (settings == null) {
            synchronized (this) {
                if (sdkSettings == null) {
                    Preconditions.requireNonNull(appContext);
                    final SharedPreferences p2pPrefs = getConsolePreferences();
                    String sdkSettingsRaw = p2pPrefs.getString("sdkSettings", "");
                    sdkSettings = new SdkSettings(appContext);
                    sdkSettings.load(sdkSettingsRaw);
                }
                settings = sdkSettings;
            }
        }
        return settings;
    }

    @Override
    public SharedPreferences getConsolePreferences() {
        // Built from appContext on first use; reset replaces it unconditionally on every
        // initialization.
        if (defaultPrefs == null) {
            synchronized (this) {
                if (defaultPrefs == null) {
                    Preconditions.requireNonNull(appContext);
                    defaultPrefs = new P2pSharedPreferences(appContext);
                    return defaultPrefs;
                }
            }
        }
        return defaultPrefs;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @Override
    public synchronized PinningStore getPinningConfig() {
        return KoinJavaComponent.get(PinningStore.class);
    }

    @Override
    public SDKStateManager getStateManager() {
        return stateManager;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @Override
    public synchronized void setDestroyPolicy(@NonNull DestroyPolicy policy, @Nullable DestroyListener listener) {
        String log = "enableDestroySDK() called with: policy = [" + policy + "]";
        this.destroyPolicy = policy;
        this.destroyListener = listener;
        destroyOnSessionLock();
    }

    /**
     * Request a destroy for a session lock when the data model's state allows it
     */
    private void destroyOnSessionLock() {
        // Destroys only when first-time initialization is done, the auth type is not disabled and
        // the session is no longer valid. It needs dataModel, which is set by initCommon.
        if (destroyPolicy != null && dataModel != null) {
            // Calls shouldDestroy with SESSION_LOCK, which still requires that event to be in the
            // policy and the state not to be IDLE.
            if (dataModel.isFirstTimeInitialized() && !dataModel.isAuthTypeDisabled() && !dataModel.hasValidSession()) {
                shouldDestroy(DestroyPolicy.Event.SESSION_LOCK);
            }
        }
    }



    /**
     * Configure the context with the given crypto provider.
     *
     * @param context           application context to be used
     * @param crypto            crypto provider to be used
     * @throws IllegalArgumentException
     */
    @Override
    public void configure(Context context, CipherStore crypto) throws IllegalArgumentException {
        // Null arguments are ignored silently instead of throwing.
        if (context == null || crypto == null) {
            return;
        }
        synchronized (this) {
            // A context that is already initialized ignores configure, so the given cipher store
            // replaces nothing.
            if (SDKContext.State.IDLE != state) {
                return;
            }
            initCommon(context);
            sessionCrypto = crypto;
            validateAndMarkInitialized();
        }
        // reset runs outside the lock, after the state is already INITIALIZED.
        reset();
    }

    /**
     * Initialize the context with a crypto provider created from the payload password.
     *
     * @param context         application context
     * @param payloadPassword password used to create the crypto provider
     * @throws SDKContextException
     * @throws IllegalArgumentException
     */
    @Override
    public void setPayload(Context context, byte[] payloadPassword) throws SDKContextException, IllegalArgumentException {
        // Unlocked IDLE check, followed by a recheck under the lock, so concurrent callers
        // initialize only once; a call on an initialized context does nothing.
        if (SDKContext.State.IDLE == state) {
            synchronized (this) {
                if (SDKContext.State.IDLE != state) {
                    return;
                }
                initCommon(context);
                sessionCrypto = new CryptoStore(context, payloadPassword);
                validateAndMarkInitialized();
            }
            reset();
        }
    }

    /**
     * Same guarded pattern as setPayload, but uses the cipher store that CryptoStore.getInstance
     * returns for the context.
     */
    @Override
    public void initialize(Context context) throws IllegalArgumentException {
        if (SDKContext.State.IDLE == state) {
            synchronized (this) {
                if (SDKContext.State.IDLE != state) {
                    return;
                }
                initCommon(context);
                sessionCrypto = CryptoStore.getInstance(context);
                validateAndMarkInitialized();
            }
            reset();
        }
    }

    /**
     * appContext and dataModel are refreshed on every call, while the three helpers are built only
     * if missing. OpenSSL loading runs each time and throws unchecked on failure.
     */
    private void initCommon(Context context) throws IllegalArgumentException {
        appContext = context.getApplicationContext();
        dataModel = KoinJavaComponent.get(SDKDataModel.class);
        if (null == settingsFetcher) {
            settingsFetcher = new SdkSettingsFetcher(appContext);
        }
        if (null == beaconSampler) {
            beaconSampler = new BeaconSampler(appContext);
        }
        if (null == commandsFetchHelper) {
            commandsFetchHelper = new CommandsFetchHelper(appContext);
        }

        loadOpenSsl(context);
    }

    /**
     * The checked OpenSSLLoadException is wrapped in a RuntimeException, so a failed load aborts
     * the entry point that is initializing.
     */
    private void loadOpenSsl(Context context) {
        try {
            OpenSslCipher.loadLibrary(context);
        } catch (final OpenSSLLoadException olex) {
            throw new RuntimeException(olex);
        }
    }

    /**
     * Whether a destroy task is still pending
     */
    @Override
    public boolean isDestroyInProgress() {
        // A null future means no destroy has been submitted; a finished future means none is
        // pending.
        return destroyFuture != null && !destroyFuture.isDone();
    }


    /**
     * Replace the console preferences and reapply the stored sdk settings.
     */
    @Override
    public void reset() {
        // Always installs a fresh console preferences instance. Cached SDK settings are then
        // re-read from its "sdkSettings" string and applied; after a destroy the cache is null, so
        // this step is skipped until getSdkSettings loads the cache again.
        setDefaultPrefs(new P2pSharedPreferences(appContext));
        if (sdkSettings != null) {
            SharedPreferences p2pPrefs = getConsolePreferences();
            String sdkSettingsRaw = p2pPrefs.getString("sdkSettings", "");
            getSdkSettings().applySettings(sdkSettingsRaw);
        }
    }

    @VisibleForTesting
    public synchronized void setDefaultPrefs(SharedPreferences p2pSharedPreferences) {
        defaultPrefs = p2pSharedPreferences;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @Override
    public synchronized void clearCache() {
        // Restores the default listener and policy, which makes isReady return false again.
        destroyListener = null;
        destroyPolicy = DestroyPolicy.create(DestroyPolicy.Event.INITIALIZATION_ERROR);
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public void setDataModel(SDKDataModel dataModel) {
        this.dataModel = dataModel;
    }

    @Override
    public void scheduleCommandsFetch(int timeInMilliseconds) throws SDKContextException {
        if (state == SDKContext.State.IDLE) {
            throw new SDKContextException("SDKContext is not configured");
        }
        // Intervals of zero or less are ignored, so a running fetch schedule is not stopped here.
        if (timeInMilliseconds > 0) {
            String log = "scheduling commands fetch with interval in milliseconds: " + timeInMilliseconds;
            commandsFetchHelper.scheduleCommandsFetch(timeInMilliseconds);
        }
    }

    @Override
    public void scheduleBeaconSampling(int timeInMilliseconds) throws SDKContextException {
        String log = "scheduleBeaconSampling() called with: timeInMilliseconds = [" + timeInMilliseconds + "]";
        // Requires first-time initialization as well as a context. A positive interval schedules
        // sampling on the main thread, posting there when needed; zero or less stops it.
        if (state == SDKContext.State.IDLE || !dataModel.isFirstTimeInitialized()) {
            throw new SDKContextException("SDKContext is not initialized or enrollment is incomplete.");
        }
        if (timeInMilliseconds > 0) {
            String log2 = "scheduling beacon sampling with interval in milliseconds: " + timeInMilliseconds;
            // When called off the main thread, the work is posted and this method returns before
            // sampling is actually scheduled.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                beaconSampler.scheduleSampling(timeInMilliseconds);
            } else {
                new Handler(Looper.getMainLooper()).post(() -> scheduleBeaconOnMainThread(timeInMilliseconds));
            }
        } else {
            beaconSampler.stopSampling();
        }
    }

    private void scheduleBeaconOnMainThread(int timeInMilliseconds) {
        beaconSampler.scheduleSampling(timeInMilliseconds);
    }

    /**
     * Returns the helper's result, or false without calling it when the interval is zero or less.
     */
    @Override
    public boolean scheduleComplianceFetch(int timeInMilliseconds) {
        if (state == SDKContext.State.IDLE) {
            throw new SDKContextException("SDKContext is not configured");
        }
        boolean foundFlag = false;
        if (timeInMilliseconds > 0) {
            String log = "scheduling compliance check with interval in milliseconds: " + timeInMilliseconds;
            foundFlag = complianceCheck.getValue().scheduleFetch(timeInMilliseconds);
        }
        return foundFlag;
    }

    @Override
    public synchronized void scheduleSdkSettingsFetch(int timeInMilliseconds) throws SDKContextException {
        if (state == SDKContext.State.IDLE) {
            throw new SDKContextException("SDKContext is not initialized");
        }
        String log = "sdkSetting: sdk setting fetch scheduled in milliseconds =" + timeInMilliseconds;
        // Intervals of zero or less leave any existing schedule untouched.
        if (timeInMilliseconds > 0) {
            settingsFetcher.scheduleSettingsFetch(timeInMilliseconds);
        }
    }

}
