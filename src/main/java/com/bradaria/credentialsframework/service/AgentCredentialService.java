/*
 * Answers two kinds of requests on a background worker thread, after checking the caller. A fetch
 * request exports the derived-credential keystore of the requested type as Base64, reads its
 * stored password and the CN from a certificate's subject name, and sends them back in a
 * foreground-service intent to the component named in the request. A configure request starts this
 * app's launch activity with the request's extras. The service holds a partial wake lock for its
 * whole life and, on Android O and later, runs in the foreground from creation until it is
 * destroyed.
 */
package com.bradaria.credentialsframework.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.p2p.CallerVerifier;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.IoUtils;
import com.bradaria.credentialext.spi.provider.DerivedCredentialsKeyStoreProvider;
import com.bradaria.credentialsframework.certificate.CredentialsHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import lib.credentials.app.R;

/**
 * This is an intent service that handles the communication between PIVD and Hub.
 */
public class AgentCredentialService extends IntentService {

    /**
     * onHandleIntent compares the request action with these two strings; any other action is
     * ignored once the caller check has passed.
     */
    public static final String ACTION_FETCH_CREDENTIALS = "com.bradaria.credentialsframework.fetchcredentials";
    public static final String ACTION_CONFIGURE_CREDENTIALS = "com.bradaria.credentialsframework.configurecredentials";
    /**
     * Keys of the response bundle built in sendCredentialsToHub. EXTRA_TYPE is also read from the
     * fetch request, and EXTRA_ELM_ACTION and EXTRA_SERVICE are read only from the request.
     */
    public static final String EXTRA_P12 = "pivd_p12";
    public static final String EXTRA_ELM_ACTION = "elm_action";
    public static final String EXTRA_CONFIGURED = "pivd_configured";
    public static final String EXTRA_TYPE = "pivd_type";
    public static final String EXTRA_P12_PASSWORD = "pivd_p12_password";
    public static final String EXTRA_P12_ISSUER = "pivd_p12_issuer";
    public static final String EXTRA_ACTION = "pivd_action";
    public static final String EXTRA_DATA = "pivd_data";
    public static final String EXTRA_SERVICE = "service";
    private static final String TAG = "AgentCredentialService";
    /**
     * These are the only type values getKeyStoreType maps to a keystore type; any other value
     * yields an empty string.
     */
    private static final String TYPE_AUTHENTICATION = "Authentication";
    private static final String TYPE_SIGNING = "Signing";
    private static final String TYPE_ENCRYPTION = "Encryption";

    /**
     * Channel for the foreground notification. On Android O and later it must already be
     * registered, or startForeground rejects the notification.
     */
    public static final String CHANNEL_ID = "credential_fetch";

    /**
     * Acquired in onCreate with no timeout and released in onDestroy, so the CPU stays awake while
     * queued intents are handled.
     */
    private PowerManager.WakeLock wakeLock;
    public AgentCredentialService() {
        super("AgentCredentialService");
    }

    /**
     * Loads a Base64 PKCS12 blob and takes the certificate of its first alias. It returns the text
     * after the first "=" in the first comma-separated part of the subject name that contains
     * "CN=". For the subject "CN=Example User,O=Example Org", the split gives "CN=Example User"
     * and "O=Example Org", so the result is "Example User". The result is an empty string when
     * either input is empty, the store has no aliases, no part contains "CN=", or decoding or
     * loading fails.
     */
    private String extractIssuer(String p12Data, String p12Password) {
        String issuer = "";
        if (TextUtils.isEmpty(p12Data) || TextUtils.isEmpty(p12Password)) {
            return issuer;
        }

        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Base64.decode(p12Data, Base64.DEFAULT));
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(byteArrayInputStream, p12Password.toCharArray());
            Enumeration enumeration = store.aliases();
            if (enumeration != null && enumeration.hasMoreElements()) {
                String alias = (String) enumeration.nextElement();
                X509Certificate certificate = (X509Certificate) store.getCertificate(alias);
                String subjectNameString = certificate.getSubjectX500Principal().getName();
                // getName returns the RFC 2253 form, with attributes separated by commas, so each
                // element holds one attribute unless a value contains an escaped comma.
                String[] split = subjectNameString.split(",");
                for (int i = 0; i < split.length; i++) {
                    String element = split[i];
                    if (element.contains("CN=")) {
                        int startIndex = element.indexOf('=') + 1;
                        issuer = element.substring(startIndex, element.length());
                        break;
                    }
                }
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            LanriLorLog.error(TAG, "Error getting Issuer name.", e);
        }
        return issuer;
    }

    /**
     * type must not be null, because a switch on a null String throws NullPointerException. An
     * unknown type yields "", for which KeyStore.getInstance finds no implementation and throws
     * KeyStoreException, so exportKeyStore returns an empty string.
     */
    private String getKeyStoreType(String type) {
        String keystoreType;
        switch (type) {
            case TYPE_AUTHENTICATION:
                keystoreType = "BradaRiaDerivedCredentialAuthentication";
                break;
            case TYPE_SIGNING:
                keystoreType = "BradaRiaDerivedCredentialSignature";
                break;
            case TYPE_ENCRYPTION:
                keystoreType = "BradaRiaDerivedCredentialEncryption";
                break;
            default:
                keystoreType = "";
        }
        return keystoreType;
    }

    /**
     * Serializes the whole keystore for the given type with its stored password and returns it
     * Base64-encoded. It returns an empty string when the password is empty or when any keystore
     * or I/O step fails.
     */
    private String exportKeyStore(@NonNull String type) {
        String keyStoreBase64 = "";
        try {
            // createKeyStoreProvider runs before getInstance, so the provider is already installed
            // at top priority when the type name is looked up.
            String password = createKeyStoreProvider().getStoredPassword();
            KeyStore keyStore = KeyStore.getInstance(getKeyStoreType(type));
            // With no stored password there is nothing to open or export, so the empty result is
            // returned.
            if(TextUtils.isEmpty(password)) {
                return keyStoreBase64;
            }
            // Passing null as the stream leaves it to the provider to decide how the store gets
            // its contents.
            keyStore.load(null, password.toCharArray());
            // store writes into the pipe's write end, and closing that end before reading lets
            // readToByteArray reach end of stream instead of waiting for more data. Both steps run
            // on this thread, so the whole store is written before any reading starts.
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createReliablePipe();
            OutputStream outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
            InputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(pipe[0]);
            keyStore.store(outputStream, password.toCharArray());
            outputStream.close();
            byte[] keyStoreBytes = IoUtils.readToByteArray(inputStream);
            keyStoreBase64 = Base64.encodeToString(keyStoreBytes, Base64.DEFAULT);
            inputStream.close();
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            LanriLorLog.error(TAG, "Exception while retrieving credential from storage.", e);
        }
        return keyStoreBase64;
    }

    /**
     * Sets the provider's static context reference before construction, then installs the new
     * provider at position 1, the most preferred. Security.insertProviderAt adds nothing and
     * returns -1 when a provider with the same name is already installed. Repeated calls therefore
     * still return a fresh instance but leave the installed one in place.
     */
    private DerivedCredentialsKeyStoreProvider createKeyStoreProvider() {
        DerivedCredentialsKeyStoreProvider.setContextRef(getApplicationContext());
        DerivedCredentialsKeyStoreProvider provider = new DerivedCredentialsKeyStoreProvider();
        Security.insertProviderAt(provider, 1);
        return provider;
    }

    /**
     * Builds and sends the fetch response. When the SDK state is IDLE, the app's launch activity
     * is started first, without waiting for it. The response is marked configured only when
     * derived credentials are activated and both the exported keystore and its password are
     * non-empty. The issuer is read from the exported bytes with that same password, so it is
     * empty whenever either of them is empty.
     */
    private void fetchAndShareCredentials(String action, ComponentName componentName, String type) {
        String keyStoreBase64 = exportKeyStore(type);
        if (SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            startActivity(launchIntent);
        }
        final boolean isDerivedCredentialInstalled = CredentialsHelper.isDcActivated();
        final String password = createKeyStoreProvider().getStoredPassword();
        String p12Issuer = extractIssuer(keyStoreBase64, password);
        boolean isCertDataAvailable = false;
        if (!TextUtils.isEmpty(keyStoreBase64) && !TextUtils.isEmpty(password)) {
            isCertDataAvailable = true;
        }
        boolean isConfigured = isDerivedCredentialInstalled && isCertDataAvailable;
        sendCredentialsToHub(action, componentName, type, password, keyStoreBase64, p12Issuer, isConfigured);
    }

    /**
     * The response intent's action is the one supplied by the requester, and it is also copied
     * into the bundle under EXTRA_ACTION. All six values go into one bundle stored under
     * EXTRA_DATA, and the intent is addressed explicitly to componentName. Because it is started
     * as a foreground service, the receiving service must call startForeground soon after starting
     * on Android O and later.
     */
    private void sendCredentialsToHub(String action, ComponentName componentName, String type, String password, String keyStoreBase64, String p12Issuer, boolean isConfigured) {
        Intent responseIntent = new Intent(action);
        Bundle data = new Bundle(6);
        data.putString(EXTRA_P12, keyStoreBase64);
        data.putBoolean(EXTRA_CONFIGURED, isConfigured);
        data.putString(EXTRA_P12_PASSWORD, password);
        data.putString(EXTRA_TYPE, type);
        data.putString(EXTRA_P12_ISSUER, p12Issuer);
        data.putString(EXTRA_ACTION, action);
        responseIntent.putExtra(EXTRA_DATA, data);
        responseIntent.setComponent(componentName);
        ContextCompat.startForegroundService(getApplicationContext(), responseIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps only the CPU running; the screen may still turn off.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PIVD:IntentServiceWakeLock");
        wakeLock.acquire();
        // From Android O on, the service moves to the foreground as soon as it is created, with
        // notification id 1; priority -1 is the low priority level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(com.lanrilor.core.R.drawable.generic_notification)
                    .setContentTitle(getString(R.string.process_credentials)).setContentText(getString(R.string.fetch_and_configure_credentials)).setPriority(-1);
            startForeground(1, notificationBuilder.build());
        }
    }

    /**
     * IntentService destroys the service once its queue is empty, which ends the wake lock taken
     * in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        wakeLock.release();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        String callingPackage = CallerVerifier.getCallingPackage(getApplicationContext());
        if(intent == null || !CallerVerifier.isCallerAllowed(callingPackage,getApplicationContext())){
            LanriLorLog.error(TAG, "app access not granted " + callingPackage);
            return;
        }
        String action = intent.getAction();
        if (ACTION_FETCH_CREDENTIALS.equals(action)) {
            String type = intent.getStringExtra(EXTRA_TYPE);
            String elmAction = intent.getStringExtra(EXTRA_ELM_ACTION);
            // The component that receives the response is named by the request itself.
            ComponentName componentName = intent.getParcelableExtra(EXTRA_SERVICE);
            fetchAndShareCredentials(elmAction, componentName, type);
            LanriLorLog.info(TAG, "Credentials shared to Hub. ");
        } else if (ACTION_CONFIGURE_CREDENTIALS.equals(action)) {
            // The launch intent gets every extra of the request, so the launched activity sees the
            // keys the requester set. Copying is skipped when either the launch intent or the
            // extras are null.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            Bundle extras = intent.getExtras();
            if (launchIntent != null && extras != null) {
                launchIntent.putExtras(extras);
            }
            startActivity(launchIntent);
        }
    }
}
