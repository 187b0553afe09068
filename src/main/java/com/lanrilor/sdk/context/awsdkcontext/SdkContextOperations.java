/*
 * Runs the SDK context operations: initialization, server and group validation, sign-in, EULA
 * handling, settings fetches, certificate fetches, peer-channel fetches and several HMAC-signed
 * console requests. Many public methods first check preconditions on the calling thread, such as
 * the SDK not being IDLE or a server URL being validated. They then enqueue a ContextCallable
 * whose call() does the work, maps TaskResult codes to LanriLorSDKException status codes and
 * returns createResult(operationId, value) for the ResultCallback. State is shared through the
 * SDKContextHolder singleton and sdkDataModel. validateGroupId or validateQrCode write the server
 * URL and group ID that acceptEula, fetchEula, configureSdk and fetchCertificate require. The
 * deprecated certificate methods hand back TaskFuture objects from TaskQueueManager instead of
 * using callbacks.
 */
package com.lanrilor.sdk.context.awsdkcontext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.core.BuildInfo;
import com.lanrilor.core.security.CompromiseDetector;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.crypto.CipherStore;
import com.lanrilor.gateway.cert.ClientCertRequestMessage;
import com.lanrilor.login.AuthenticationResponse;
import com.lanrilor.login.Credentials;
import com.lanrilor.login.net.AcceptEulaMessage;
import com.lanrilor.login.net.CheckEulaMessage;
import com.lanrilor.login.net.FetchEulaMessage;
import com.lanrilor.login.net.ValidateGroupIdMessage;
import com.lanrilor.login.task.AcceptEulaTask;
import com.lanrilor.login.task.AppSettingsFetchTask;
import com.lanrilor.login.task.DerivedCredentialFetcher;
import com.lanrilor.login.task.EmailAutoDiscoverTask;
import com.lanrilor.login.task.FetchCertificateTask;
import com.lanrilor.login.task.FetchEulaTask;
import com.lanrilor.login.task.FetchMagCertificateTask;
import com.lanrilor.login.task.LoginTypeCheckTask;
import com.lanrilor.login.task.ProcessQrCodeTask;
import com.lanrilor.login.task.RegisterMasterHmacTask;
import com.lanrilor.login.task.ServerResolutionTask;
import com.lanrilor.login.task.SsoRegistrationTask;
import com.lanrilor.login.task.ValidateCredentialsTask;
import com.lanrilor.login.task.ValidateGroupIdTask;
import com.lanrilor.login.ui.settings.message.SupportSettingsMessage;
import com.lanrilor.login.ui.settings.message.UnEnrollConsoleMessage;
import com.lanrilor.net.AppStatus;
import com.lanrilor.net.AppStatusInfo;
import com.lanrilor.net.BaseMessage;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.MDMStatusV1Message;
import com.lanrilor.net.MDMStatusV2Message;
import com.lanrilor.net.UserInformationMessage;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.net.securechannel.SecureMessage;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.certificate.CertificateFetchResult;
import com.lanrilor.sdk.certificate.CertificateRepository;
import com.lanrilor.sdk.certificate.ScepCertificateFetcher;
import com.lanrilor.sdk.configuration.AppStatusHelper;
import com.lanrilor.sdk.configuration.ConfigurationProvider;
import com.lanrilor.sdk.configuration.EnrollmentStatusUtil;
import com.lanrilor.sdk.configuration.FetchSdkSettingsTask;
import com.lanrilor.sdk.context.PreferenceTransaction;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextException;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.SDKContextImpl;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SDKBaseHandler;
import com.lanrilor.sdk.context.awsdkcontext.lifecycle.DestroyPolicy;
import com.lanrilor.sdk.p2p.CallerVerifier;
import com.lanrilor.sdk.p2p.ChannelProvider;
import com.lanrilor.sdk.p2p.P2PChannel;
import com.lanrilor.sdk.p2p.P2PTimeoutPolicy;
import com.lanrilor.sdk.p2p.P2PTimeoutPolicyProvider;
import com.lanrilor.signaturevalidation.PackageSignatureCheckUtility;
import com.lanrilor.storage.CertificateMigrator;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ArrayUtils;
import com.lanrilor.util.ByteArrayUtils;
import com.lanrilor.util.NetworkUtils;
import com.lanrilor.util.ReportAdapterUtil;
import com.lanrilor.util.SecureChannelConfig;
import com.lanrilor.util.SignatureTrustCache;
import com.vmware.ws1.wha.ui.BlockUI;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import app.queue.TaskCallback;
import app.queue.TaskFuture;
import app.queue.TaskQueueManager;

import org.koin.java.KoinJavaComponent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that contains the method that perform operation on the SDK.
 */
public class SdkContextOperations {

    /**
     * Log tag passed to every LanriLorLog call in this class.
     */
    private static final String TAG = "AWSdkContext";

    /**
     * Bundle keys read from the ProcessQrCodeTask result in validateQrCode: the scanned server URL
     * and the scanned group ID.
     */
    private static final String KEY_SERVER_URL = "ServerURL";
    private static final String KEY_GROUP_ID = "gid";
    /**
     * Scheme that validateQrCode puts in front of a scanned server URL when the trimmed,
     * lower-cased URL does not already start with it.
     */
    private static final String HTTPS_PREFIX = "https://";
    /**
     * Package that fetchDerivedCredentialCertificate checks for with
     * CallerVerifier.isPackageInstalled; when it is not installed, that method returns a failed
     * TaskResult with code 74 instead of throwing.
     */
    public static final String PIVD_PACKAGE = "com.bradaria.pivd";

    /**
     * Model shared by nearly every operation here. Validation steps write the server URL, group
     * ID, username, EULA state and settings into it, and later operations read those values back.
     * It is built in the constructor and can be swapped through setSdkDataModel.
     */
    private SDKDataModel sdkDataModel;
    /**
     * Name of a private SharedPreferences file that holds a second copy of the trusted keys, next
     * to the copy kept in the SDK console preferences.
     */
    private static final String SIGNATURE_PREFS = "signature_prefs";
    /**
     * Used both as the JSON array name inside custom settings and as the preference key under
     * which the filtered key list is written to both stores.
     */
    private static final String TRUSTED_KEYS_PREF = "trustedKeys";


    @Retention(RetentionPolicy.SOURCE)
    public @interface StatusDef {
    }

    public static final int TYPE_BASIC = 0;
    public static final int TYPE_EXTENDED = 1;

    /**
     * Contract a caller implements to describe the block screen: privacy policy URL, an optional
     * custom BlockUI, whether blocking is on, night mode, intents and a drawable resource for the
     * notification icon. getBlockIntent is annotated nullable while getFallbackIntent and
     * getPrivacyPolicyUrl are annotated non-null.
     */
    public interface BlockUiProvider {
        @NonNull String getPrivacyPolicyUrl();
        BlockUI getCustomBlockUI();
        boolean isBlockEnabled();
        int getNightMode();
        @Nullable Intent getBlockIntent();
        @NonNull Intent getFallbackIntent();
        @androidx.annotation.DrawableRes int getNotificationIcon();
    }

    /**
     * Receives the outcome of every queued operation here. onResult gets back the operationId the
     * caller passed in, plus a result whose type depends on the operation: a String for
     * registerHmacKey, a Boolean for unEnrollConsole, the SDKContext for initializeAsync. onError
     * gets a LanriLorSDKException.
     */
    public interface ResultCallback {
        void onResult(int operationId, Object result);
        void onError(LanriLorSDKException e);
    }

    /**
     * Inputs to initialize. A non-null cipher wins over the password, a non-empty password is
     * tried next, and with neither the context is initialized plainly.
     */
    public interface InitParams {
        @NonNull byte[] getPassword();
        @NonNull Context getContext();
        @Nullable CipherStore getCipher();
    }

    /**
     * Immutable pair of credentials and sign-in type that authenticateUser passes unchanged to
     * ValidateCredentialsTask.
     */
    public static class ConsoleConfig {
        private final Credentials settings;
        private final int type;

        public ConsoleConfig(Credentials settings, int type) {
            this.settings = settings;
            this.type = type;
        }

        public Credentials getSettings() {
            return settings;
        }

        /**
         * Java binds && tighter than ||, so this reads as: no settings, or an empty password, or
         * (an empty username and a type other than 3). An empty password counts as incomplete for
         * every type. Example: type 3, password "x", username "" gives false. Type 0 with the same
         * values gives true.
         */
        public boolean isIncomplete() {
            return settings == null || ArrayUtils.isEmptyChars(settings.getPassword()) || TextUtils.isEmpty(settings.getUsername()) && type != 3;
        }

        public int getType() {
            return type;
        }

        /**
         * Type 3 sign-ins carry no username, so no user details are kept from them.
         */
        public boolean skipsUserStorage() {
            return type == 3;
        }
    }

    /**
     * Combines ConfigurationProvider and PromptPolicy with settings-fetch options. In this class
     * fetchSdkSettings reads getConfigType and isSettingsRequired, and fetchAppSettings reads
     * getConfigType and getGroupId.
     */
    public interface SdkSettingsPolicy extends ConfigurationProvider, PromptPolicy {
        /**
         * Timeouts in milliseconds: 30 minutes is 1,800,000, 4 hours is 14,400,000 and 8 hours is
         * 28,800,000. All three fit in an int, whose maximum is about 2.1 billion.
         */
        int TIMEOUT_30_MINUTES = 30 * 60 * 1000;
        int TIMEOUT_4_HOURS = 4 * 60 * 60 * 1000;
        int TIMEOUT_8_HOURS = 8 * 60 * 60 * 1000;

        boolean isSettingsRequired();
        int getTimeoutMillis();
        @NonNull List<SDKBaseHandler> getListeners(ResultCallback resultCallback);
        int getRetryCount();
        int getRefreshInterval();
    }

    /**
     * Builds the data model from whatever context SDKContextHolder holds when this object is
     * created, not when an operation later runs.
     */
    public SdkContextOperations(){
        sdkDataModel = new SDKDataModelImpl(SDKContextHolder.getInstance().getContext());
    }

    /**
     * Reads the static int field VERSION_CODE of BuildInfo by reflection and returns -1 when the
     * field is missing or not accessible, so callers must accept -1.
     */
    private int getVersionCode() {
        int versionCode = -1;
        try {
            // getField finds only public fields. getInt(null) works because the field is static; a
            // non-int field would throw IllegalArgumentException, which this catch does not
            // handle.
            Field field = BuildInfo.class.getField("VERSION_CODE");
            versionCode = field.getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            LanriLorLog.error(TAG,"Failed to read version code");
        }
        return versionCode;
    }

    /**
     * Synchronous SCEP fetch behind fetchCertificateAsync. It requires a non-IDLE SDK, a non-empty
     * alias and details, and a validated server URL, each checked in that order with its own
     * status code. A certificate already held under certificateKey is reused; otherwise
     * FetchCertificateTask runs with the server URL, HMAC token, device UID and package name. Only
     * a SUCCESS result is saved through CertificateMigrator under certificateKey; it returns a
     * TaskResult with the keystore JSON and code 50.
     */
    private TaskResult fetchCertificate(String certificateAlias, String certificateDetails, String certificateKey, Context context) throws Exception {
        if(SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
        }
        if (TextUtils.isEmpty(certificateAlias) || TextUtils.isEmpty(certificateDetails)) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
        }
        if (TextUtils.isEmpty(sdkDataModel.getServerUrl())) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_SERVER_URL_MUST_VALIDATE);
        }
        // The Koin lookup asks for ScepCertificateFetcher but uses it through the
        // CertificateRepository interface. Both the cache check and the stored-certificate read
        // are keyed by certificateKey, not by the alias.
        CertificateRepository certificateFetcher = KoinJavaComponent.get(ScepCertificateFetcher.class);
        CertificateFetchResult certificateFetchResult = certificateFetcher.hasCertificate(certificateKey)
                ? certificateFetcher.getCertificateForAlias(certificateKey)
                : new FetchCertificateTask(context, certificateAlias, certificateDetails, sdkDataModel.getServerUrl(),
                sdkDataModel.getHmacToken(), LanriLorDevice.getAwDeviceUid(context), context.getPackageName(), certificateKey, true).fetchCertificate();

        if(certificateFetchResult.getStatus() == CertificateFetchResult.Status.SUCCESS){
            CertificateMigrator certificateMigrator = KoinJavaComponent.get(CertificateMigrator.class);
            certificateMigrator.saveCertificateResponse(certificateKey, certificateFetchResult.getKeyStoreJson());
            LanriLorLog.warn(TAG, "Cert fetch for " + certificateKey + " success");
            return new TaskResult(true, certificateFetchResult.getKeyStoreJson(), 50);
        } else if (certificateFetchResult.getStatus() == CertificateFetchResult.Status.PENDING){
            LanriLorLog.error(TAG, "Cert fetch for " + certificateKey + " is scep pending");
            throw new LanriLorSDKException(SDKStatusCode.SDK_ERROR_SCEP_PENDING);
        } else {
            LanriLorLog.error(TAG, "Cert fetch for " + certificateKey + " failed " + certificateFetchResult.getErrorCode());
            // Error code -10 is the only failure that returns a value, a TaskResult(false, null,
            // 75), which fetchCertificateCallback passes to onResult. -1 becomes no-network, and
            // every other code becomes SDK_CERT_FETCH_FAILED.
            switch (certificateFetchResult.getErrorCode()) {
                case -10: {
                    return new TaskResult(false, null, 75);
                }
                case -1:
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                default:
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CERT_FETCH_FAILED);
            }
        }
    }

    /**
     * Asynchronous operation to fetch the user information from the server.
     * @param operationId Integer to identify an operation in the callbacks.
     * @param context Context required for performing this operation.
     * @param serverUrl Server to connect to.
     * @param userId Identifier of the user.
     * @param uid Value placed in the HMAC header.
     * @param brokerMasterKey Key used for the HMAC header.
     * @param callback Callback to be used.
     */
    public void fetchUserInformation(final int operationId, final Context context, final String serverUrl, final long userId,
                                     final String uid, final byte[] brokerMasterKey, final ResultCallback callback) {
        ContextCallable.enqueue(new ContextCallable(callback) {
            @Override
            public Pair<Integer, Object> call() throws LanriLorSDKException {
                // Validation runs inside the queued call, so bad input, including an IDLE SDK,
                // fails the queued operation with SDK_RES_INVALID_ARGUMENT instead of being thrown
                // to the caller.
                if (TextUtils.isEmpty(serverUrl) || context == null || callback == null ||
                    ByteArrayUtils.isNullOrAllZero(brokerMasterKey) ||
                    SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
                }

                if (!NetworkUtils.isNetworkConnected(context)) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                }

                // The header is signed with the caller's brokerMasterKey, with the caller's
                // package name as group ID and uid as the second field; the stored HMAC token is
                // not used here.
                HMACHeader hmacHeader =
                        new HMACHeader.Builder()
                                .withData(brokerMasterKey)
                                .withGroupId(context.getPackageName())
                                .withField2(uid)
                                .build();
                UserInformationMessage message = new UserInformationMessage(userId, serverUrl, hmacHeader);
                try {
                    message.send();
                } catch (MalformedURLException ex) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED);
                }
                // Any status other than exactly 200 fails the call, including other 2xx codes.
                if (message.getResponseStatusCode() != 200) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED);
                }
                UserInformationMessage.UserInfo userInfo = message.getUserInfo();
                // Only a non-empty user name overwrites the stored username; an empty one leaves
                // the previous value. The full UserInfo is returned either way.
                if (!TextUtils.isEmpty(userInfo.userName)) {
                    sdkDataModel.setUsername(userInfo.userName);
                }
                return createResult(operationId, userInfo);
            }
        });
    }

    /**
     * Asynchronous
     * Start the initialization of the SDK Context.
     *
     * @param initParams
     * @param operationId an integer identifier the caller can use to identify the operation and results.
     * @param callback receives the SDK context when the operation completed, or the error when it failed.
     */
    public void initializeAsync(InitParams initParams, final int operationId, final ResultCallback callback) {
        // Runs initialize on the queue; the result is the SDKContext singleton from the holder,
        // and any initialize failure fails the queued call.
        ContextCallable.enqueue(new ContextCallable(callback) {
            @Override
            public Pair<Integer, Object> call() throws Exception {
                initialize(initParams);
                return createResult(operationId, SDKContextHolder.getInstance());
            }
        });
    }

    /**
     * Only an IDLE context is set up. In any other state the method goes straight to the crypto
     * check below, so calling it again is harmless unless the base64 data is empty.
     */
    public void initialize(InitParams initParams) throws LanriLorSDKException {

        SDKContext sdkContext = SDKContextHolder.getInstance();
        try {
            if (sdkContext.getState() == SDKContext.State.IDLE) {
                LanriLorLog.warn(TAG, "initialize sdk context manager");

                if (initParams.getCipher() != null) {
                    sdkContext.configure(initParams.getContext(), initParams.getCipher());
                } else if (!ArrayUtils.isEmptyBytes(initParams.getPassword())) {
                    // An SDKContextException from setPayload is swallowed here and plain
                    // initialize runs instead. The SDK_DECRYPTION_FAILED mapping below therefore
                    // only sees exceptions thrown by configure or initialize.
                    try {
                        sdkContext.setPayload(initParams.getContext(), initParams.getPassword());
                    } catch (SDKContextException ex) {
                        sdkContext.initialize(initParams.getContext());
                    }
                } else {
                    sdkContext.initialize(initParams.getContext());
                }
            }
        } catch (Exception ex) {
            LanriLorLog.error(TAG, "Fatal error when initializing sdk " + ex.getMessage());
            if (ex instanceof SDKContextException
                    && ((SDKContextException) ex).getErrorCode() == SDKContextException.SDKErrorCode.SDK_DECRYPTION_FAILED) {
                throw new LanriLorSDKException(SDKStatusCode.SDK_INITIALIZE_FAILED_UNKNOWN_FORMAT);
            } else {
                throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE);
            }
        }

        // This check runs whether or not the IDLE branch ran. Empty base64 crypto data makes the
        // holder apply the INITIALIZATION_ERROR destroy policy before the exception is thrown.
        if (TextUtils.isEmpty(sdkContext.getCryptoProvider().getBase64Data())) {
            LanriLorLog.error(TAG, "initialize() failed SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE");
            SDKContextHolder.getInstance().shouldDestroy(DestroyPolicy.Event.INITIALIZATION_ERROR);
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE);
        }
    }

    /**
     * Runs SDKManager.init on the queue and returns the manager. A LanriLorSDKException is logged
     * and rethrown; other exceptions propagate without this log line.
     */
    public void initSdkManager(final int operationId, final ResultCallback callback, final Context context) {

        ContextCallable.enqueue(new ContextCallable(callback) {
            @Override
            public Pair<Integer, Object> call() throws Exception {
                try {
                    SDKManager sdkManager = SDKManager.init(context);
                    return createResult(operationId, sdkManager);
                } catch (LanriLorSDKException e) {
                    LanriLorLog.error(TAG, "Error in sdk manager init.", e);
                    throw e;
                }
            }
        });
    }

    /**
     * Decodes the base64 text with NO_WRAP and asks PackageSignatureCheckUtility whether the bytes
     * are a listed third-party SDK signature. Any exception, including IllegalArgumentException
     * from malformed base64, yields false. applyTrustedKeys uses this to filter each key.
     */
    @VisibleForTesting
    public boolean isListedSignature(String signature64){
        try {
            byte[] signature = Base64.decode(signature64, Base64.NO_WRAP);
            return PackageSignatureCheckUtility.INSTANCE.isThirdPartySDKListedSignature(signature);
        } catch (Exception e) {
            LanriLorLog.error(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Runs RegisterMasterHmacTask with the given content and accept types, URL, payload and retry
     * count (passed as a String). Success returns the task data as a String. Code 1 means no
     * network, and any other failure becomes SDK_MASTER_HMAC_REGISTER_FAILED. No SDK state check
     * is made here.
     */
    public void registerHmacKey(final int operationId, final Context context, final String contentType, final String acceptType,
                                final String serverUrl, final byte[] data, final String retryCount, final ResultCallback callback) {
        ContextCallable.enqueue(new ContextCallable(callback) {
            @Override
            public Pair<Integer, Object> call() throws Exception {
                RegisterMasterHmacTask registerMasterHmacTask = new RegisterMasterHmacTask(context, contentType, acceptType, serverUrl, data, retryCount);
                TaskResult result = registerMasterHmacTask.execute();
                if(result.isSuccess()) {
                    return createResult(operationId, result.getData().toString());
                } else if (result.getCode() == 1) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                } else {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_MASTER_HMAC_REGISTER_FAILED);
                }
            }
        });
    }

    /**
     * Register the user asynchronously with the server for SSO
     * @param operationID Integer to identify an operation in the callbacks
     * @param callback ResultCallback
     * @throws LanriLorSDKException if the SDK has not been initialized.
     */
    public void registerSso(final int operationID, final ResultCallback callback) throws LanriLorSDKException {
        // The state check is thrown to the caller before anything is queued. Inside the queue
        // every task failure, whatever its code, becomes SDK_CONTEXT_SSO_REGISTER_FAILED, and
        // success yields an empty String.
        if (SDKContextHolder.getInstance().getState() ==  SDKContext.State.IDLE)
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
        ContextCallable.enqueue(new ContextCallable(callback) {
            @Override
            public Pair<Integer, Object> call() throws Exception {
                SsoRegistrationTask task = new SsoRegistrationTask(SDKContextHolder.getInstance().getContext());
                TaskResult result = task.execute();
                if (result.isSuccess()) {
                    return createResult(operationID, "");
                } else {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_SSO_REGISTER_FAILED);
                }
            }
        });
    }


    /**
     * Argument checks throw to the caller, while the network check runs inside the queued call.
     * Enrollment status is fetched with an empty first argument and the given server URL.
     */
    public void fetchConsoleStatus(final int operationId, final Context context, final String serverUrl, final String groupId, final ResultCallback callback) throws LanriLorSDKException {
        //Wrong parameter provided
        if (TextUtils.isEmpty(serverUrl) || TextUtils.isEmpty(groupId) || context == null || callback == null)
            throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);

        ContextCallable.enqueue(new ContextCallable(callback) {
            @Override
            public Pair<Integer, Object> call() throws LanriLorSDKException {
                if (!NetworkUtils.isNetworkConnected(context))
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);

                try {
                    MDMStatusV1Message.Response response = EnrollmentStatusUtil.fetchEnrollmentStatus("", serverUrl, context);
                    // The app status is consulted only when the response is non-null, reports
                    // Enrolled, and app status checking is enabled; only AppNotSupported turns
                    // into an error. A null response is still returned as the result.
                    if (response != null &&
                        response.enrollmentStatus == MDMStatusV1Message.Response.EnrollmentStatus.Enrolled &&
                        AppStatusHelper.isAppStatusEnabled()) {
                       AppStatusInfo appStatusInfo =  AppStatusHelper.fetchAppStatus();
                       if (appStatusInfo != null && appStatusInfo.getAppStatus() == AppStatus.AppNotSupported) {
                           throw new LanriLorSDKException(SDKStatusCode.SDK_APP_NOT_SUPPORTED);
                       }
                    }
                    return createResult(operationId, response);
                } catch (IllegalArgumentException ex) {
                    LanriLorLog.error(TAG, "Unable to fetch console status", ex);
                    throw new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED);
                }
            }
        });
    }

    public void fetchMdmStatusV2(final int operationId, final Context context, final String jsonBody,
                                 final String serverUrl, final ResultCallback callback, final byte[] brokerMasterKey) {
        ContextCallable.enqueue(new ContextCallable(callback) {
            @Override
            public Pair<Integer, Object> call() throws LanriLorSDKException {
                // Checks run inside the queued call, so bad input fails the operation rather than
                // throwing to the caller.
                if (TextUtils.isEmpty(jsonBody) || TextUtils.isEmpty(serverUrl) || context == null || callback == null) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
                }

                if (!NetworkUtils.isNetworkConnected(context)) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                }

                // Unlike fetchUserInformation and unEnrollConsole, the second HMAC field here is
                // the server URL, not a uid.
                HMACHeader hmacHeader =
                        new HMACHeader.Builder()
                                .withData(brokerMasterKey)
                                .withGroupId(context.getPackageName())
                                .withField2(serverUrl)
                                .build();
                MDMStatusV2Message message = new MDMStatusV2Message("", serverUrl, jsonBody, hmacHeader);
                try {
                    message.send();
                    // Only status 200 yields a result, which is the message's JSON; a malformed
                    // URL and every other status become SDK_SERVER_COMMUNICATION_FAILED.
                    if(message.getResponseStatusCode() == 200) {
                        return createResult(operationId, message.getJson());
                    } else {
                        throw new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED);
                    }
                } catch (MalformedURLException ex) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED);
                }
            }
        });
    }

    /**
     * Sync operation to apply custom settings.
     * The settings are only applied when the SDK is initialized and the calling package is
     * implicitly trusted.
     *
     * @param settings JSON representation of custom settings received from the caller
     * @return true if the settings were applied successfully, false otherwise.
     */
    public boolean applyCustomSettings(String settings) {
        // The state must equal INITIALIZED exactly. In any other state, including CONFIGURED,
        // which configureSdk sets, false is returned and stored keys are left as they are. The
        // calling package named by SignatureTrustCache must also be implicitly trusted before
        // applyTrustedKeys runs.
        SignatureTrustCache signatureTrustCache = new SignatureTrustCache();
        SDKContext context = SDKContextHolder.getInstance();
        if ((context.getState() == SDKContext.State.INITIALIZED
                && signatureTrustCache.isImplicitlyTrusted(
                    signatureTrustCache.getCallingPackageName(context.getContext()),
                    context.getContext().getPackageManager()))) {
            return applyTrustedKeys(settings, context.getContext());
        }
        return false;
    }

    /**
     * Swaps the model used by all later operations. Queued calls read the field when they run, so
     * work already enqueued also sees the new model.
     */
    @VisibleForTesting
    void setSdkDataModel(SDKDataModel sdkDataModel) {
        this.sdkDataModel = sdkDataModel;
    }

    public void unEnrollConsole(final int operationId, final Context context, final String serverUrl, final String uid, final byte[] brokerMasterKey, final ResultCallback callback) {
        ContextCallable.enqueue(new ContextCallable(callback) {
            @Override
            public Pair<Integer, Object> call() throws LanriLorSDKException {
                // Same validation as fetchUserInformation, plus a non-empty uid. It runs inside
                // the queued call, so failures reach the callback rather than the caller.
                if (TextUtils.isEmpty(serverUrl) || TextUtils.isEmpty(uid) || context == null || callback == null ||
                    ByteArrayUtils.isNullOrAllZero(brokerMasterKey) ||
                    SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
                }

                if (!NetworkUtils.isNetworkConnected(context)) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                }

                HMACHeader hmacHeader =
                        new HMACHeader.Builder()
                                .withData(brokerMasterKey)
                                .withGroupId(context.getPackageName())
                                .withField2(uid)
                                .build();
                // The uid goes both into the HMAC header and into the message itself. A 200
                // response yields true; any other status fails the call.
                BaseMessage message = new UnEnrollConsoleMessage(serverUrl, hmacHeader, uid);
                try {
                    message.send();
                    if(message.getResponseStatusCode() == 200) {
                        return createResult(operationId, true);
                    } else {
                        throw new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED);
                    }
                } catch (MalformedURLException ex) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED);
                }
            }
        });
    }

    /**
     * Asynchronous operation to refresh the console settings.
     * @param operationID request code to help in differentiating different operation requests.
     * @param fetchMode 0 to refresh the console preferences asynchronously, any other value only updates the data model.
     * @param resultCallback callback
     * @return true if the asynchronous refresh was started, false otherwise.
     * @throws LanriLorSDKException if SDK was not initialized.
     */
    public boolean refreshConsoleSettings(final int operationID, int fetchMode, final ResultCallback resultCallback)
            throws LanriLorSDKException {
        // The state check throws to the caller. When fetchMode is not 0, only the framework
        // version is stored, and it may be -1 when getVersionCode fails. Nothing is queued in that
        // case, so resultCallback is never invoked and false is returned. Mode 0 queues the
        // refresh and returns true.
        if (SDKContextHolder.getInstance().getState() ==  SDKContext.State.IDLE)
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
        if (fetchMode != 0) {
            sdkDataModel.setFrameworkVersion(getVersionCode());
            return false;
        }

        ContextCallable.enqueue(
                new ContextCallable(resultCallback) {
                    @Override
                    public Pair<Integer, Object> call() throws Exception {
                        final SDKContext sdkContext = SDKContextHolder.getInstance();
                        SharedPreferences consolePreferences = sdkContext.getConsolePreferences();
                        // PreferenceTransaction brackets the reads and the host reset. Both
                        // branches call end, so a begin is never left open on a normal return.
                        PreferenceTransaction.begin();
                        String host = "";
                        String temp = "";
                        String groupId = "";
                        String consoleVersion = "";
                        String userName = "";
                        long userId = 0L;
                        // An empty host means nothing was saved, and the queued result is null.
                        // Example: a missing "host" key returns the default "" and takes the else
                        // branch.
                        host = consolePreferences.getString("host", temp);

                        if (!TextUtils.isEmpty(host)) {
                            groupId = consolePreferences.getString("groupId", temp);
                            consoleVersion = consolePreferences.getString("console_version", temp);
                            userName = consolePreferences.getString("username", temp);
                            userId = consolePreferences.getLong("userId", 0);
                            // Clear the host, then write the saved values back
                            consolePreferences.edit().putString("host", "").commit();
                            // The transaction ends after the host reset but before the write-back
                            // editor is opened, so the rewrite happens outside it.
                            PreferenceTransaction.end();
                            SharedPreferences.Editor editor = consolePreferences.edit();
                            if (!TextUtils.isEmpty(host)) {
                                editor.putString("host", host);
                            }
                            // Empty strings and a userId of 0 are not written back. Those keys
                            // were never cleared, so they keep whatever they held; only "host" was
                            // reset and is restored.
                            if (!TextUtils.isEmpty(groupId)) {
                                editor.putString("groupId", groupId);
                            }
                            if (!TextUtils.isEmpty(consoleVersion)) {
                                editor.putString("console_version", consoleVersion);
                            }
                            if (!TextUtils.isEmpty(userName)) {
                                editor.putString("username", userName);
                            }
                            if (userId != 0) {
                                editor.putLong("userId", userId);
                            }
                            // The write-back commits synchronously, then the framework version is
                            // set, so the sdkDataModel returned to the callback already carries
                            // it.
                            editor.commit();
                            sdkDataModel.setFrameworkVersion(getVersionCode());
                            return createResult(operationID, sdkDataModel);
                        } else {
                            PreferenceTransaction.end();
                        }
                        return createResult(operationID, null);
                    }
                }
        );

        return true;
    }

    /**
     * Asynchronous operation to validate the group id and resolve the
     * url associated with it.
     *
     * @param operationID request code to help in differentiating different operation requests.
     * @param serverUrl url to be resolved
     * @param groupId GROUP Id entered by the user
     * @throws LanriLorSDKException if the SDK is not initialized or if provided serverUrl or groupId
     *                              are empty
     */
    public void validateGroupId(final int operationID, final @NonNull String serverUrl,
                                final @NonNull String groupId, final @NonNull ResultCallback resultCallback)
            throws LanriLorSDKException {
        // Both checks throw to the caller. The queued work first resolves the server URL with
        // ServerResolutionTask, then validates the group ID against the resolved URL.
        if (SDKContextHolder.getInstance().getState() ==  SDKContext.State.IDLE) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
        }
        if (TextUtils.isEmpty(serverUrl) || TextUtils.isEmpty(groupId)) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
        }

        ContextCallable.enqueue(new ContextCallable(resultCallback) {
            @Override
            public Pair<Integer, Object> call() throws Exception {
                ServerResolutionTask serverResolutionTask = new ServerResolutionTask(SDKContextHolder.getInstance().getContext(), serverUrl);
                TaskResult serverResolutionTaskResult = serverResolutionTask.execute();

                // The resolved URL is read before success is checked, so the task data must be
                // non-null in every outcome.
                String resolvedUrl = serverResolutionTaskResult.getData().toString();
                boolean serverUrlResolved = true;

                // Case order matters. A failure with code 1 means no network; an empty URL means
                // the URL is invalid; any other failure with a non-empty URL carries on but is
                // remembered as unresolved. Example: a failed resolution that still returns a URL
                // goes on to group validation.
                if (!serverResolutionTaskResult.isSuccess() && serverResolutionTaskResult.getCode() == 1) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                } else if (TextUtils.isEmpty(resolvedUrl)){
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_URL_NOT_VALID);
                } else if (!serverResolutionTaskResult.isSuccess()) {
                    serverUrlResolved = false;
                }

                ValidateGroupIdTask groupIdValidationTask = new ValidateGroupIdTask(SDKContextHolder.getInstance().getContext(),
                        new ValidateGroupIdMessage(resolvedUrl, groupId));
                TaskResult result = groupIdValidationTask.execute();
                // On success both the URL and the group ID are stored. Later operations depend on
                // this, because acceptEula, fetchEula, configureSdk and fetchCertificate require a
                // non-empty server URL.
                if (result.isSuccess()) {
                    sdkDataModel.setServerUrl(resolvedUrl);
                    sdkDataModel.setGroupId(groupId);
                    return createResult(operationID, resolvedUrl);
                } else if (result.getCode() == 1) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                } else if (result.getCode() == 30) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CERT_PINNING_FAILED);
                } else {
                    if(!serverUrlResolved) {
                        throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_URL_NOT_VALID);
                    } else {
                        throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_GROUP_VALIDATION_FAILED);
                    }
                }
            }
        });
    }

    /**
     * Asynchronous operation used to authenticate the user with the console.
     * @param operationId Integer used to identify an operation.
     * @param consoleConfig Console credentials.
     * @param resultCallback Result callback.
     * @throws LanriLorSDKException if the server url has not been validated.
     * @see ConsoleConfig
     */
    public void authenticateUser(final int operationId, final ConsoleConfig consoleConfig, final ResultCallback resultCallback)
            throws LanriLorSDKException {
        // The only check made before queuing is a validated server URL; unlike most operations
        // here, the SDK state is not checked.
        if(TextUtils.isEmpty(sdkDataModel.getServerUrl())) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_SERVER_URL_MUST_VALIDATE);
        }

        ContextCallable.enqueue(new ContextCallable(resultCallback) {
            @Override
            public Pair<Integer, Object> call() throws Exception {

                // Passed to ValidateCredentialsTask as its last argument; it is true when the
                // model reports passcode or biometric auth.
                final boolean lastLoginOffline = sdkDataModel.hasPasscodeOrBiometricAuth();
                final Context sdkContext =
                        SDKContextHolder.getInstance().getContext();
                // After first-time initialization, an empty group ID is sent to credential
                // validation instead of the stored one.
                final String groupId = sdkDataModel.isFirstTimeInitialized() ? "" : sdkDataModel.getGroupId();
                ValidateCredentialsTask credFetchTask =
                        new ValidateCredentialsTask(sdkContext, consoleConfig.getSettings(), consoleConfig.getType(), sdkDataModel.getServerUrl(), groupId, lastLoginOffline);
                final TaskResult result = credFetchTask.execute();

                // On failure the task data is expected to be an AuthStatusCode. The cast before
                // toSdkException throws ClassCastException inside the queued call for any other
                // non-null type.
                Object errorCode = result.getData();
                if (result.isSuccess()) {
                    return createResult(operationId, result.getData());
                } else if (result.getCode() == 1) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                } else if (result.getCode() == 58) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED);
                } else if (result.getCode() == 73) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CERT_PINNING_FAILED);
                } else {
                    // Codes 1, 58 and 73 have fixed mappings. For other failures, the console
                    // preference flag together with UNKNOWN_ERROR data selects the UDID upgrade
                    // error; otherwise the AuthStatusCode decides the exception.
                    boolean udidUpgrade = SDKContextHolder.getInstance().getConsolePreferences().getBoolean("MDMEnrollmentInternalServerError", false);
                    if (udidUpgrade && errorCode == AuthenticationResponse.AuthStatusCode.UNKNOWN_ERROR) {
                        throw new LanriLorSDKException(SDKStatusCode.SDK_UDID_UPGRADE_ERROR);
                    }
                    throw AuthenticationResponse.AuthStatusCode.toSdkException((AuthenticationResponse.AuthStatusCode) errorCode);
                }
            }
        });
    }

    /**
     * Asynchronous operation used to validate an email address.
     *
     * @param operationId Integer used to identify an operation.
     * @param userInfo User provided information to be validated.
     * @param resultCallback Result callback.
     * @throws LanriLorSDKException if the SDK has not been initialized.
     */
    public void validateEmail(final int operationId, final String userInfo, final ResultCallback resultCallback) throws LanriLorSDKException {
        // The state check throws to the caller. EmailAutoDiscoverTask receives the raw user text;
        // success returns its data, code 1 means no network, and any other failure means the email
        // is not valid.
        if(SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
        }

        ContextCallable.enqueue(new ContextCallable(resultCallback) {
            @Override
            public Pair<Integer, Object> call() throws Exception {
                EmailAutoDiscoverTask emailAutoDiscoverTask = new EmailAutoDiscoverTask(SDKContextHolder.getInstance().getContext(), userInfo);
                TaskResult taskResult = emailAutoDiscoverTask.execute();
                if (taskResult.isSuccess())
                    return createResult(operationId, taskResult.getData());
                else if (taskResult.getCode() == 1)
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                else
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_EMAIL_NOT_VALID);
            }
        });
    }

    /**
     * Asynchronous operation that processes the result of scan op.
     * @param operationId Integer to identify an operation.
     * @param resultCallback Result callback.
     * @param content Valid input to process the qr code.
     */
    public void validateQrCode(int operationId, ResultCallback resultCallback, String content) {
            // No SDK state check is made. The QR content goes to ProcessQrCodeTask, and any task
            // failure becomes SDK_CONTEXT_VALIDATE_QR_CODE_FAILED.
            ContextCallable.enqueue(new ContextCallable(resultCallback) {
                @Override
                public Pair<Integer, Object> call() throws Exception {
                    ProcessQrCodeTask processQrCodeTask = new ProcessQrCodeTask(SDKContextHolder.getInstance().getContext(), content);

                    final TaskResult taskResult = processQrCodeTask.execute();

                    if (taskResult.isSuccess()) {
                        // Success data must be a Bundle carrying a non-null server URL, since that
                        // string is dereferenced directly.
                        Bundle responseData = (Bundle) taskResult.getData();
                        String serverUrl = responseData.getString(KEY_SERVER_URL);

                        if (!serverUrl.toLowerCase().trim().startsWith(HTTPS_PREFIX)) {
                            serverUrl = HTTPS_PREFIX + serverUrl.trim();
                        } else {
                            serverUrl = serverUrl.toLowerCase().trim();
                        }

                        sdkDataModel.setServerUrl(serverUrl);
                        // The group ID is stored as the Bundle returns it, even if absent. The
                        // callback receives the raw Bundle, not the normalized URL.
                        sdkDataModel.setGroupId(responseData.getString(KEY_GROUP_ID));
                    } else {
                        throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_VALIDATE_QR_CODE_FAILED);
                    }
                    return createResult(operationId, taskResult.getData());
                }
            });
    }

    /**
     * Asynchronous operation to accept the EULA
     *
     * @param operationId Integer to identify an operation.
     * @param eulaId last user accepted EULA id
     * @param resultCallback
     * @throws LanriLorSDKException
     */
    public void acceptEula(final int operationId, final long eulaId, final ResultCallback resultCallback) throws LanriLorSDKException {
        // Both checks throw to the caller. The message carries the package name, server URL,
        // device UID, the eulaId being accepted and the stored HMAC token. Success clears the
        // EULA-required flag and returns the task data as a String.
        if(SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
        }
        if (TextUtils.isEmpty(sdkDataModel.getServerUrl())) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_SERVER_URL_MUST_VALIDATE);
        }

        ContextCallable.enqueue(new ContextCallable(resultCallback) {
            @Override
            public Pair<Integer, Object> call() throws Exception {
                AcceptEulaTask task = new AcceptEulaTask(SDKContextHolder.getInstance().getContext(),
                        new AcceptEulaMessage("",
                                SDKContextHolder.getInstance().getContext().getPackageName().toString(),
                                sdkDataModel.getServerUrl(),
                                LanriLorDevice.getAwDeviceUid(SDKContextHolder.getInstance().getContext()),
                                eulaId,
                                sdkDataModel.getHmacToken()));
                final TaskResult taskResult = task.execute();
                if (taskResult.isSuccess()) {
                    sdkDataModel.setEulaRequired(false);
                    return createResult(operationId, taskResult.getData().toString());
                } else if (taskResult.getCode() == 1)
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                else
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_ACCEPT_EULA_FAILED);

            }
        });
    }

    /**
     * Stores the trusted keys of the custom settings whose signatures are listed, or clears
     * the stored trusted keys when they cannot be applied.
     */
    @VisibleForTesting
    public boolean applyTrustedKeys(String customSettings, Context context) {
        // Empty input clears both stored copies and returns false, so an empty settings string
        // revokes previously trusted keys.
        if (TextUtils.isEmpty(customSettings)) {
            clearTrustedKeys();
            return false;
        }

        final SDKContext sdkContext = SDKContextHolder.getInstance();
        // Despite its name, this local is the SIGNATURE_PREFS file, not the console preferences
        // reached through sdkContext.
        final SharedPreferences consolePreferences = context.getSharedPreferences(SIGNATURE_PREFS, Context.MODE_PRIVATE);

        try {
            JSONObject customSettingsObject = new JSONObject(customSettings);
            // org.json's getJSONArray throws JSONException when the key is missing or not an
            // array. That lands in the catch, which reports a parse failure and clears both
            // copies.
            JSONArray trustedKeys = customSettingsObject.getJSONArray(TRUSTED_KEYS_PREF);
            JSONArray validTrustedKeys = new JSONArray();
            // Verify signature for all the trusted keys
            if (trustedKeys != null) {
                // Each entry must be a non-empty, listed signature; others are dropped with a
                // warning. Example: ["A", "", "B"] with only B listed stores ["B"]. An array where
                // nothing passes stores "[]" and still returns true.
                for (int i = 0; i < trustedKeys.length(); i++) {
                    String item = trustedKeys.getString(i);
                    if (TextUtils.isEmpty(item) || !isListedSignature(item)) {
                        LanriLorLog.warn(TAG, "invalid signature from custom settings");
                        continue;
                    }
                    validTrustedKeys.put(item);
                }
                // &= does not short-circuit, so the second commit runs even when the first fails.
                // If either commit fails, both copies are cleared and false is returned.
                boolean commit = sdkContext.getConsolePreferences().edit().putString(TRUSTED_KEYS_PREF, validTrustedKeys.toString()).commit();
                commit &= consolePreferences.edit().putString(TRUSTED_KEYS_PREF, validTrustedKeys.toString()).commit();

                if (!commit) {
                    clearTrustedKeys();
                    return false;
                }
                // CallerVerifier.reset runs only after both copies were written successfully.
                CallerVerifier.reset();
                return true;
            }
            clearTrustedKeys();
        } catch (JSONException ex) {
            // Report the parse failure
            ReportAdapterUtil.reportPreferenceError(context, PreferenceErrorListener.PreferenceErrorCode.CUSTOM_SETTINGS_PARSE_FAILURE);
            clearTrustedKeys();
        }
        return false;
    }

    /**
     * Asynchronous operation to fetch the Eula.
     * @param operationId
     * @param resultCallback
     * @throws LanriLorSDKException
     */
    public void fetchEula(final int operationId, final ResultCallback resultCallback) throws LanriLorSDKException {
        // Both checks throw to the caller. FetchEulaTask gets a check message and a fetch message
        // built from the same package name, server URL, device UID and HMAC token.
        if(SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
        }
        if (TextUtils.isEmpty(sdkDataModel.getServerUrl())) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_SERVER_URL_MUST_VALIDATE);
        }

        ContextCallable.enqueue(new ContextCallable(resultCallback) {
            @Override
            public Pair<Integer, Object> call() throws Exception {
                FetchEulaTask task = new FetchEulaTask(SDKContextHolder.getInstance().getContext(),
                        new CheckEulaMessage("",
                                SDKContextHolder.getInstance().getContext().getPackageName().toString(),
                                sdkDataModel.getServerUrl(),
                                LanriLorDevice.getAwDeviceUid(SDKContextHolder.getInstance().getContext()),
                                sdkDataModel.getHmacToken()),
                        new FetchEulaMessage("",
                                SDKContextHolder.getInstance().getContext().getPackageName().toString(),
                                sdkDataModel.getServerUrl(),
                                LanriLorDevice.getAwDeviceUid(SDKContextHolder.getInstance().getContext()),
                                sdkDataModel.getHmacToken()));
                final TaskResult taskResult = task.execute();
                if (taskResult.isSuccess()) {
                    // A successful result with code 54 stores no EULA content, leaves the required
                    // flag untouched and hands null to the callback. Any other success stores the
                    // EulaContent and sets required to true. markEulaChecked runs in both cases.
                    if (taskResult.getCode() != 54) {
                        sdkDataModel.setEulaState((FetchEulaMessage.EulaContent)(taskResult.getData()));
                        sdkDataModel.setEulaRequired(true);
                    }
                    sdkDataModel.markEulaChecked();
                    return createResult(operationId, taskResult.getCode() == 54 ? null
                            : (FetchEulaMessage.EulaContent)taskResult.getData());
                } else if (taskResult.getCode() == 1)
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                else
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_EULA_FETCH_FAILED);

            }
        });
    }

    /**
     * Asynchronous version of the configuration operation
     * @param operationId
     * @param pinOnResume
     * @param resultCallback
     */
    public void configureSdk(final int operationId, final boolean pinOnResume,
                             final SdkSettingsPolicy sdkSettingsProvider, final ResultCallback resultCallback) {
        // Unlike most operations here, both precondition checks run inside the queued call, so
        // they reach the callback. onSuccess calls super first, then sets the state to CONFIGURED,
        // so the state changes only after a successful run. The cast requires the holder's
        // instance to be an SDKContextImpl.
        ContextCallable.enqueue(new ContextCallable(resultCallback) {
            @Override
            public void onSuccess(Pair<Integer, Object> result) {
                super.onSuccess(result);
                ((SDKContextImpl) SDKContextHolder.getInstance()).updateState(SDKContext.State.CONFIGURED);
            }

            @Override
            public Pair<Integer, Object> call() throws Exception {
                if(SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
                }
                if (TextUtils.isEmpty(sdkDataModel.getServerUrl())) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_SERVER_URL_MUST_VALIDATE);
                }
                // SDK settings for this app's own package are fetched and stored first. An
                // exception there skips the app settings fetch entirely.
                fetchSdkSettings(sdkSettingsProvider, pinOnResume,
                        SDKContextHolder.getInstance().getContext().getPackageName(), true);
                fetchAppSettings(sdkSettingsProvider, pinOnResume);
                return createResult(operationId, SDKContextHolder.getInstance());
            }
        });
    }

    /**
     * Asynchronous operation to fetch sdk settings for a different package on the device.
     * @param operationId
     * @param configurationProvider
     * @param resultCallback
     * @param packageName
     * @throws LanriLorSDKException
     */
    public void fetchSettingsForPackage(final int operationId, final SdkSettingsPolicy configurationProvider,
                                        final ResultCallback resultCallback, final String packageName, final boolean store) throws LanriLorSDKException {
        // Both checks throw to the caller. Settings for packageName are fetched with pinOnResume
        // true; app settings are not fetched. When store is true the result is written into the
        // same model field as this app's own SDK settings. The callback gets a Pair of packageName
        // and the SDKContext.
        if(SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
        }
        if (TextUtils.isEmpty(sdkDataModel.getServerUrl())) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_SERVER_URL_MUST_VALIDATE);
        }

        ContextCallable.enqueue(new ContextCallable(resultCallback) {
            @Override
            public Pair<Integer, Object> call() throws Exception {

                fetchSdkSettings(configurationProvider, true, packageName, store);
                return createResult(operationId, new Pair<>(packageName, SDKContextHolder.getInstance()));
            }
        });
    }


    /**
     * Removes the trusted keys from the console preferences and from the SIGNATURE_PREFS file with
     * synchronous commits, which is what the lint suppression covers. The commit results are
     * ignored, and the holder's context must be set.
     */
    @SuppressLint("ApplySharedPref")
    @VisibleForTesting
    public void clearTrustedKeys() {
        final SDKContext sdkContext = SDKContextHolder.getInstance();
        final SharedPreferences consolePreferences = sdkContext.getContext().getSharedPreferences(SIGNATURE_PREFS, Context.MODE_PRIVATE);
        sdkContext.getConsolePreferences().edit().remove(TRUSTED_KEYS_PREF).commit();
        consolePreferences.edit().remove(TRUSTED_KEYS_PREF).commit();
    }


    /**
     * Synchronous operation used to determine if the current device is in a compromised state or not.
     * @return true if the device is compromised and false if its not.
     * @throws LanriLorSDKException if an unexpected exception is encountered.
     */
    public boolean isDeviceCompromised() throws LanriLorSDKException {
        // Blocks the calling thread on Future.get without a timeout until the local root check
        // finishes. An interrupt or an execution failure is logged and then reported as
        // SDK_RES_UNEXPECTED_EXCEPTION, never as false.
        if (SDKContextHolder.getInstance().getState() ==  SDKContext.State.IDLE)
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
        CompromiseDetector compromiseDetector = new CompromiseDetector();
        Future<CompromiseDetector.DetectionResult> resultFuture = compromiseDetector.runLocalRootCheck(SDKContextHolder.getInstance().getContext(), CompromiseDetector.RootCheckType.LANRILOR_ROOT_DETECTION);
        try {
            final CompromiseDetector.DetectionResult detectionResult = resultFuture.get();
            return detectionResult.isDetected();
        } catch (InterruptedException | ExecutionException e) {
            LanriLorLog.error(TAG, "Compromised detection failed", e);
        }
        throw new LanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
    }

    /**
     * Helper method used to more easily deal with app settings fetch for the post login operations.
     * @param sdkSettingsPolicy used for fetching sdk settings.
     * @param pinOnResume
     * @throws LanriLorSDKException if settings fetch fails.
     */
    void fetchAppSettings(
                                  SdkSettingsPolicy sdkSettingsPolicy,
                                  boolean pinOnResume) throws LanriLorSDKException {
        // Runs AppSettingsFetchTask with the policy's config type and group ID. Success data must
        // be non-null because toString is called on it.
        AppSettingsFetchTask appSettingsFetchTask = new AppSettingsFetchTask(SDKContextHolder.getInstance().getContext(),
                                                                             sdkSettingsPolicy.getConfigType(),
                                                                             sdkSettingsPolicy.getGroupId(), pinOnResume);
        final TaskResult taskResult = appSettingsFetchTask.execute();
        if (taskResult.isSuccess()) {
            String applicationConfig = taskResult.getData().toString();
            // A successful result with code 33, or the case-insensitive text "Unable to fetch
            // settings", leaves the stored app settings unchanged.
            if(taskResult.getCode() != 33) {
                if (!"Unable to fetch settings".equalsIgnoreCase(applicationConfig)) {
                    sdkDataModel.setAppSettings(applicationConfig);
                }
            }
        } else if (taskResult.getCode() == 1) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
        } else {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NOT_ABLE_TO_FETCH_APP_SETTING);
        }
    }

    /**
     * Deprecated asynchronous method for fetching a certificate from scep.
     * @param context
     * @param certificateKey
     * @param certificateAlias
     * @param certificateDetails
     * @return
     */
    @Deprecated
    public TaskFuture<TaskResult> fetchCertificateAsync(final Context context, final String certificateKey, final String certificateAlias, final String certificateDetails) {
        // Submits fetchCertificate under the tag "FetchCertificate". The argument order is
        // (context, key, alias, details) here but (alias, details, key, context) in
        // fetchCertificate. Thrown exceptions surface as the future's failure.
        return TaskQueueManager.getInstance().submitCallable("FetchCertificate", () -> fetchCertificate(certificateAlias, certificateDetails, certificateKey, context));
    }


    /**
     * Deprecated method that fetches a certificate and reports the outcome to a ResultCallback.
     * @param operationId the operation identifier to return to the call.
     * @param context the context used for the operation
     * @param certificateKey the cert key for the certificate. It is used to check whether the certificate has already been fetched.
     * @param certificateAlias the alias of the certificate.
     * @param certificateDetails The parameter passed to the cert component.
     * @param resultCallback the callback to return values to.
     */
    @Deprecated
    public void fetchCertificateCallback(int operationId, Context context, String certificateKey, String certificateAlias, String certificateDetails, final @NonNull ResultCallback resultCallback) {
        // Success hands the whole TaskResult to onResult, including the failed code-75 result.
        // Failures that are not a LanriLorSDKException are wrapped as
        // SDK_RES_UNEXPECTED_EXCEPTION.
        fetchCertificateAsync(context, certificateKey, certificateAlias, certificateDetails).addListener(new TaskCallback<TaskResult>() {
            @Override
            public void onSuccess(TaskResult item) {
                resultCallback.onResult(operationId, item);
            }

            @Override
            public void onFailure(Exception error) {
                final LanriLorSDKException lanriLorSDKException;
                if(error instanceof LanriLorSDKException) {
                    lanriLorSDKException = (LanriLorSDKException)error;
                } else {
                    lanriLorSDKException = new LanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
                }
                resultCallback.onError(lanriLorSDKException);
            }
        });
    }

    /**
     * Deprecated asynchronous method for fetching a certificate from derived credentials (type 1) or scep.
     * @param context
     * @param type
     * @param certificateKey
     * @param certificateAlias
     * @param certificateDetails
     * @return
     */
    @Deprecated
    public TaskFuture<TaskResult> fetchCertificateByType(@NonNull Context context, final int type, @NonNull String certificateKey, @Nullable String certificateAlias, final @Nullable String certificateDetails) {
        // Type 1 takes the derived-credential path and ignores alias and details; every other int,
        // such as 0 or 2, takes the SCEP path.
        switch(type) {
            case 1:
                return fetchDerivedCredentialCertificate(context, certificateKey);
            default:
                return fetchCertificateAsync(context, certificateKey, certificateAlias, certificateDetails);
        }
    }

    /**
     * Only the exact, case-sensitive text "DerivedCredentials" selects the derived-credential
     * path; null or any other text goes to SCEP.
     */
    @Deprecated
    public TaskFuture<TaskResult> fetchCertificateForType(@NonNull Context context, @Nullable String certificateType, @NonNull String certificateKey, @Nullable String certificateAlias, final @Nullable String certificateDetails) {
        if("DerivedCredentials".equals(certificateType)) {
            return fetchDerivedCredentialCertificate(context, certificateKey);
        } else {
            return fetchCertificateAsync(context, certificateKey, certificateAlias, certificateDetails);
        }
    }

    /**
     * Queued under its own tag. An IDLE SDK or an empty key throws, while a missing PIVD_PACKAGE
     * returns a failed TaskResult with code 74.
     */
    @Deprecated
    protected TaskFuture<TaskResult> fetchDerivedCredentialCertificate(@NonNull final Context context, @NonNull final String certificateKey) {
        return TaskQueueManager.getInstance().submitCallable("FetchCertificateFromDerivedCreds", () -> {
            if (SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
                throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
            }

            if (TextUtils.isEmpty(certificateKey)) {
                throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
            }

            if (!CallerVerifier.isPackageInstalled(context, PIVD_PACKAGE)) {
                LanriLorLog.error(TAG, "PIVD app not present to download cert with certKey: " + certificateKey);
                return new TaskResult(false, null, 74);
            }

            DerivedCredentialFetcher fetcher = new DerivedCredentialFetcher(SDKContextHolder.getInstance(), certificateKey);

            CertificateFetchResult certificateFetchResult = fetcher.fetchCertificate();
            // Starts from the no-argument TaskResult. Success sets code 50 and stores the fetch
            // response through CertificateMigrator.storeFetchResponse. Failure maps error -12 to
            // 72 and -13 to 49; any other error code keeps the code the constructor set.
            TaskResult result = new TaskResult();
            if(CertificateFetchResult.Status.SUCCESS == certificateFetchResult.getStatus()) {
                result.setSuccess(true);
                result.setData(certificateFetchResult.getCertificateFetchResponse());
                result.setCode(50);
                CertificateMigrator certificateMigrator = KoinJavaComponent.get(CertificateMigrator.class);
                certificateMigrator.storeFetchResponse(certificateFetchResult.getCertificateFetchResponse());
            } else {
                result.setSuccess(false);
                result.setData(null);
                if (certificateFetchResult.getErrorCode() == -12) {
                    result.setCode(72);
                } else if (certificateFetchResult.getErrorCode() == -13) {
                    result.setCode(49);
                }
            }
            return result;
        });
    }

    @Deprecated
    public void fetchDerivedCredentialCallback(final int operationId, Context context, String certificateKey, @NonNull final ResultCallback resultCallback) {
        // Unlike fetchCertificateCallback, only item.getData() is passed on. A failed TaskResult,
        // such as a missing package or fetch error, reaches onResult as null rather than onError.
        fetchDerivedCredentialCertificate(context, certificateKey).addListener(new TaskCallback<TaskResult>() {
            @Override
            public void onSuccess(TaskResult item) {
                resultCallback.onResult(operationId, item.getData());
            }

            @Override
            public void onFailure(Exception error) {
                final LanriLorSDKException lanriLorSDKException;
                if(error instanceof LanriLorSDKException) {
                    lanriLorSDKException = (LanriLorSDKException)error;
                } else {
                    lanriLorSDKException = new LanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
                }
                resultCallback.onError(lanriLorSDKException);
            }
        });
    }

    /**
     * Deprecated method that fetches a certificate through fetchCertificateAsync.
     */
    @Deprecated
    public TaskFuture<TaskResult> fetchCertificateLegacy(@NonNull Context context,
                                                         @NonNull String certKey,
                                                         @Nullable String certAlias,
                                                         @Nullable String bundle) {
        // Same SCEP path as fetchCertificateAsync, with bundle passed as the certificate details.
        return fetchCertificateAsync(context, certKey, certAlias, bundle);
    }

    /**
     * Asynchronous operation to fetch initial pins from trust service.
     * @param operationId Identifies the request.
     * @param context Context for which the initial pins are to be fetched.
     * @param accountPassword Logged in account password.
     * @param callback Provides result callback.
     * @throws LanriLorSDKException when parameters being passed are invalid and if
     * operation being performed on a non-initialized SDK.
     */
    public void fetchInitialPins(final int operationId, final Context context, final String accountPassword, ResultCallback callback)
            throws LanriLorSDKException {

        // The state and argument checks throw to the caller. The queued call checks the network,
        // then reads the pinning config's cached flag: false becomes SDK_CERT_PINNING_FAILED and
        // true yields true.
        if (SDKContextHolder.getInstance().getState() ==  SDKContext.State.IDLE) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
        }

        if (TextUtils.isEmpty(accountPassword) || context == null || callback == null ) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
        }

        ContextCallable.enqueue(new ContextCallable(callback) {
            @Override
            public Pair<Integer, Object> call() throws LanriLorSDKException {
                if (!NetworkUtils.isNetworkConnected(context)) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                }

                if (! SDKContextHolder.getInstance().getPinningConfig().getCachedFlag()) {
                    LanriLorLog.error(TAG, "fetching initial pins from trust service failed");
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CERT_PINNING_FAILED);
                } else {
                    return createResult(operationId, true);
                }
            }
        });
    }


    /**
     * Looks up the retry count configured for this channel and delegates with a null query,
     * discarding the returned future.
     */
    public void fetchP2pDetails(final int operationId,
                                @NonNull final Context context,
                                final @NonNull ResultCallback resultCallback,
                                final String channelName) throws LanriLorSDKException {
        final int retryCount = P2PTimeoutPolicyProvider.getInstance(context).getRetryCount(channelName);
        fetchP2pDetailsAsync(operationId, context, resultCallback, channelName, retryCount, null);
    }

    /**
     * The context must implement ChannelProvider, otherwise SDK_RES_INVALID_ARGUMENT is thrown to
     * the caller before queuing. The returned future comes from enqueueWithTag, so callers can
     * observe the work besides the callback.
     */
    @NonNull
    public TaskFuture<Pair<Integer, Object>> fetchP2pDetailsAsync(final int operationId,
                                                                  @NonNull final Context context,
                                                                  final @NonNull ResultCallback resultCallback,
                                                                  final String channelName,
                                                                  final int retryCount,
                                                                  @Nullable final String[] query) throws LanriLorSDKException {

        //Wrong parameter provided
        if (!(context instanceof ChannelProvider)) throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
        return ContextCallable.enqueueWithTag(new ContextCallable(resultCallback) {
            @Override
            public Pair<Integer, Object> call() throws Exception {
                final P2PChannel channel = ((ChannelProvider) context).getChannel(channelName);
                final P2PTimeoutPolicy p2pTimeoutPolicy = P2PTimeoutPolicyProvider.getInstance(context);

                // An unknown channel name yields a null result without contacting peers. Otherwise
                // getDataFromPeers runs with that channel's timeout and unit, the given retry
                // count and the query.
                if(channel != null){
                    channel.getDataFromPeers(
                            p2pTimeoutPolicy.getTimeout(channelName),
                            p2pTimeoutPolicy.getTimeUnit(channelName),
                            retryCount,
                            query);
                }
                return createResult(operationId, channel);
            }
        },"fetchDetailsFromP2PChannelUsingQuery");
    }
    /**
     * Same lookup as fetchP2pDetailsAsync, but on the calling thread. It returns true once
     * getDataFromPeers returns, and false for an unknown channel or any exception, whose detail is
     * not logged. A non-ChannelProvider context still throws rather than returning false.
     */
    @WorkerThread
    public boolean fetchP2pDetailsSynchronous(
            @NonNull final Context context,
            final String channelName,
            final int retryCount,
            @Nullable final String[] query) throws LanriLorSDKException{
        //Wrong parameter provided
        if (!(context instanceof ChannelProvider)) throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
        try{
           final P2PChannel channel = ((ChannelProvider) context).getChannel(channelName);
           final P2PTimeoutPolicy p2pTimeoutPolicy = P2PTimeoutPolicyProvider.getInstance(context);

           if(channel != null) {
                channel.getDataFromPeers(
                        p2pTimeoutPolicy.getTimeout(channelName),
                        p2pTimeoutPolicy.getTimeUnit(channelName),
                        retryCount,
                        query);
                return true;
            }
            return false;
        } catch (Exception ex){
            LanriLorLog.error(TAG, "fetch from P2PChannelSynchronous failed ");
            return false;
        }
    }

    /**
     * Asynchronous operation that reports whether certificate pinning is active, or false
     * when there is no network.
     *
     * @param operationId Integer to keep track of the operation being performed.
     * @param resultCallback Result callback used to retrieve the operation results.
     * @throws LanriLorSDKException for invalid construction of this operation.
     */
    public void checkSecureChannel(final int operationId,
                                   final Context context,
                                   final  String serverUrl,
                                   final byte[] brokerMasterKey,
                                   final ResultCallback resultCallback) throws LanriLorSDKException {
        // The state and argument checks throw to the caller. The queued result is the pinning
        // config's isEnabled value when the network is connected, and false without error when it
        // is not.
        if (SDKContextHolder.getInstance().getState() ==  SDKContext.State.IDLE) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
        }

        if (TextUtils.isEmpty(serverUrl)
                || ByteArrayUtils.isNullOrAllZero(brokerMasterKey)
                || context == null
                || resultCallback == null ) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
        }

        ContextCallable.enqueue(new ContextCallable(resultCallback) {
            @Override
            public Pair<Integer, Object> call() throws LanriLorSDKException {
                boolean secureChannel = false;
                if (NetworkUtils.isNetworkConnected(context)) {
                    secureChannel =  SDKContextHolder.getInstance().getPinningConfig().isEnabled();
                }
                return createResult(operationId, secureChannel);
            }
        });
    }

    /**
     * Fetch current console's enrollment status asynchronously
     * @param operationId
     * @param callback
     */
    public void fetchEnrollmentStatus(final int operationId,final ResultCallback callback){
        // No state or URL check is made first. LoginTypeCheckTask gets the stored server URL and
        // group ID, the device UID and the package name. Success returns a Pair of the task code
        // and its data as a String; code 1 means no network and anything else is a server
        // communication failure.
        ContextCallable.enqueue(new ContextCallable(callback) {
            @Override
            public Pair<Integer, Object> call() throws Exception {
                SDKContext sdkContext = SDKContextHolder.getInstance();
                LoginTypeCheckTask loginTypeCheckTask = new LoginTypeCheckTask(sdkContext.getContext(), sdkDataModel.getServerUrl(),
                        sdkDataModel.getGroupId(), LanriLorDevice.getAwDeviceUid(sdkContext.getContext()), sdkContext.getContext().getPackageName());
                TaskResult result = loginTypeCheckTask.execute();
                if (result.isSuccess()) {
                    return createResult(operationId, new Pair<>(result.getCode(), result.getData().toString()));
                } else if (result.getCode() == 1) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                } else {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED);
                }
            }
        });
    }

    /**
     * Asynchronous operation to fetch client certification
     * @param operationID What the task is identified by in a succes callback.
     * @param resultCallback Execution results callback
     * @throws LanriLorSDKException for improper construction of this operation.
     */
    public void fetchClientCertificate(final int operationID, final ResultCallback resultCallback) throws LanriLorSDKException {
        // Requires a non-IDLE SDK and a stored HMAC token, both checked before queuing.
        // FetchMagCertificateTask gets the console preferences, SDK settings and a client-cert
        // request message.
        if (SDKContextHolder.getInstance().getState() ==  SDKContext.State.IDLE) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
        }

        if (!sdkDataModel.hasHmacToken()) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_HMAC_NOT_AVAILABLE);
        }

        ContextCallable.enqueue(new ContextCallable(resultCallback) {
            @Override
            public Pair<Integer, Object> call() throws Exception {
                SDKContext sdkContext = SDKContextHolder.getInstance();
                FetchMagCertificateTask fetchMagCertificateTask = new  FetchMagCertificateTask(sdkContext.getContext(),
                        sdkContext.getConsolePreferences(), sdkContext.getSdkSettings(),
                        new ClientCertRequestMessage(sdkContext.getContext(), ""), true);

                TaskResult result = fetchMagCertificateTask.execute();
                if(result.isSuccess()) {
                    // Only a successful result with code 26 carries data, a passcode hint that is
                    // stored and returned. Any other success returns null and stores nothing, and
                    // any failure, whatever its code, becomes SDK_CONTEXT_MAG_FETCH_FAILED.
                    if(result.getCode() == 26) {
                        String passcodeHint = result.getData().toString();
                        sdkDataModel.setMagCertData(passcodeHint);
                        return createResult(operationID, passcodeHint);
                    }
                    return createResult(operationID, null);
                } else {
                    //mag cert fetch failed, return this in result callback
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MAG_FETCH_FAILED);
                }
            }
        });
    }

    /**
     * Settings are stored only on success, when the data is non-empty, is not "Unable to fetch
     * settings" in any case, and storeSettings is true. A failure throws only when the policy
     * requires settings. Example: settings not required and no network returns normally, and
     * configureSdk goes on to app settings.
     */
    void fetchSdkSettings(SdkSettingsPolicy configurationProvider, boolean pinOnResume, String packageName, boolean storeSettings) throws LanriLorSDKException {
        final FetchSdkSettingsTask fetchSdkSettingsTask = new FetchSdkSettingsTask(SDKContextHolder.getInstance().getContext(),
                                                                                   pinOnResume, configurationProvider.getConfigType(), packageName);
        TaskResult sdkSettingsResult = fetchSdkSettingsTask.execute();
        if (sdkSettingsResult.isSuccess()) {
            String data = sdkSettingsResult.getData().toString();
            if(!TextUtils.isEmpty(data)) {
                if(!"Unable to fetch settings".equalsIgnoreCase(data)) {
                    if(storeSettings) {
                        sdkDataModel.setSdkSettings(data);
                    }
                }
            }
        } else {
            if(configurationProvider.isSettingsRequired()) {
                if (sdkSettingsResult.getCode() == 1) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                } else {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NOT_ABLE_TO_FETCH_SDK_SETTING);
                }
            }
        }
    }

    /**
     * Asynchronous operation used to send support settings to the server.
     * @param operationId Operation identifier used to match with a callback.
     * @param context Context required for performing this operation.
     * @param serverAddress Server to connect to.
     * @param uid Mobile asset uuid to be sent.
     * @param callback Callback to be used.
     */
    public void sendSupportSettings(final int operationId, final Context context, final String serverAddress,
                                    final String uid, final ResultCallback callback) {
        // All validation runs inside the queued call, including the IDLE check, which is reported
        // as an invalid argument. The request is sent only through a configured SecureChannel
        // wrapped in a SecureMessage. On 200 the support info is read from the inner
        // SupportSettingsMessage, not from the wrapper.
        ContextCallable.enqueue(new ContextCallable(callback) {
            @Override
            public Pair<Integer, Object> call() throws LanriLorSDKException {

                final SDKContext sdkContext = SDKContextHolder.getInstance();
                if (TextUtils.isEmpty(serverAddress)
                        || TextUtils.isEmpty(uid)
                        || context == null
                        || callback == null
                        || sdkContext.getState() == SDKContext.State.IDLE) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
                }
                if (!NetworkUtils.isNetworkConnected(context)) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NO_NETWORK);
                }
                //If no secure channel, then we can't send support settings
                final SecureChannelConfig secureChannelConfig = new SecureChannelConfig();
                final SecureChannel secureChannel = secureChannelConfig.getSecureChannel(context);

                if (secureChannel == null || !secureChannel.isConfigured()) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED);
                }
                SupportSettingsMessage supportSettingsMessage = new SupportSettingsMessage(serverAddress, uid);
                BaseMessage baseMessage = new SecureMessage(secureChannel,
                                                            supportSettingsMessage);
                try {
                    baseMessage.send();
                    if(baseMessage.getResponseStatusCode() == 200) {
                        return createResult(operationId, supportSettingsMessage.getSupportInfo());
                    } else {
                        throw new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED);
                    }
                } catch (MalformedURLException ex) {
                    throw new LanriLorSDKException(SDKStatusCode.SDK_SERVER_COMMUNICATION_FAILED);
                }
            }
        });
    }

    /**
     * Single flag that SdkSettingsPolicy inherits along with ConfigurationProvider.
     */
    public interface PromptPolicy {
        boolean isPromptRequired();
    }
}
