/*
 * Base for HTTP request messages that sends one request synchronously on the calling thread and
 * keeps the outcome on the instance. send() checks the subclass preconditions and opens a
 * connection, through a proxy if one is configured. It adds the user agent, language, custom, ETag
 * and HMAC headers and the timeouts, sets up TLS trust and client keys for secure addresses, and
 * streams any POST or PUT body. It then dispatches on the status code through responseAction to
 * overridable handlers. Transport failures do not escape; they become synthetic status codes plus
 * a stored exception, read afterwards through the getters, and a redirect re-enters send() on the
 * same object.
 */
package com.lanrilor.net;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.NetworkOnMainThreadException;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import com.lanrilor.bizlib.policysigning.PolicySigningHelper;
import com.lanrilor.bizlib.policysigning.PolicySigningResult;
import com.lanrilor.certpinning.PinnedSocketFactory;
import com.lanrilor.certpinning.PinningStore;
import com.lanrilor.certpinning.SSLPinningCertificateException;
import com.lanrilor.certpinning.TrustSpecs;
import com.lanrilor.certpinning.TrustType;
import com.lanrilor.mutualtls.ClientKeyManagerFactory;
import com.lanrilor.revocationcheck.RevocationCheckManager;
import com.lanrilor.revocationcheck.RevocationCheckTrustManager;
import com.lanrilor.sdk.AppInfoReader;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.SDKStateManager;
import com.lanrilor.sdk.context.state.SDKRunningState;
import com.lanrilor.util.Logger;

import org.koin.java.KoinJavaComponent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;

@VisibleForTesting(otherwise = 3)
public abstract class BaseMessage implements Serializable
{
    /**
     * Block size for reading the upload body, the response body and error bodies, and the starting
     * capacity of the buffers that collect them.
     */
    private static final int STREAM_BLOCK_SIZE = 512;
    private static final String TAG = "BaseMessage";
    /**
     * Synthetic status codes stored in mStatusCode in place of an HTTP status when a request does
     * not finish normally; send maps each caught exception type to one of them, so a
     * SocketTimeoutException yields 553 and failed preconditions yield 560.
     */
    public static final int AW_SC_EMPTY_RESPONSE = 550;
    public static final int AW_SC_SERVER_LACK_RESOURCES = 551;
    public static final int AW_SC_SSL_ERROR = 552;
    public static final int AW_SC_TIMEOUT = 553;
    public static final int AW_SC_TIMEOUT_SERVER_POOL = 554;
    public static final int AW_SC_HTTP_CLIENT_IO_EXCEPTION = 555;
    public static final int AW_SC_HTTP_CLIENT_PROTOCOL_EXCEPTION = 556;
    public static final int AW_SC_CONNECTION_TIMEOUT = 557;
    public static final int AW_SC_RESPONSE_SIGNATURE_CHECK_FAILED = 558;
    public static final int AW_SSL_PINNING_ERROR = 559;
    public static final int AW_PRECONDITION_FAILED = 560;
    protected static final String HEADER_NAME_X_AW_VERSION = "x-aw-version";
    protected static final String HEADER_NAME_ETAG = "Etag";
    protected static final String HEADER_NAME_HMAC_STATUS = "x-aw-status";
    protected static final String HEADER_NAME_HMAC_ERROR_MSG = "x-aw-error-message";
    /**
     * Value of the x-aw-status response header that isHMACInvalid treats as a rejected HMAC
     * signature, compared ignoring case.
     */
    protected static final String INVALID_HMAC_STATUS_CODE = "1001";
    protected static final String HEADER_NAME_LOCATION = "Location";
    protected static final String HEADER_NAME_USER_AGENT = "User-Agent";
    protected static final String HEADER_NAME_CONTENT_TYPE = "Content-Type";
    protected static final String HEADER_NAME_CONTENT_LENGTH = "Content-Length";
    protected static final String HEADER_NAME_CONTENT_ENCODING = "Content-Encoding";
    protected static final String HEADER_NAME_ACCEPT = "Accept";
    protected static final String HEADER_NAME_IF_NONE_MATCH = "If-None-Match";
    protected static final String HEADER_VALUE_EPOCH_TIMESTAMP = "Thu, 01 Jan 1970 00:00:01 GMT";
    protected static final String HEADER_NAME_IF_MODIFIED_SINCE = "If-Modified-Since";
    protected static final String HEADER_NAME_ACCEPT_LANGUAGE = "Accept-Language";
    protected static final String HEADER_NAME_DEVICE_TYPE = "deviceType";
    protected static final String HEADER_VALUE_DEVICE_TYPE = "5";
    /**
     * Error text that handleInvalidHMAC compares, ignoring case, against x-aw-error-message to
     * tell a clock problem from other HMAC rejections.
     */
    protected static final String INVALID_SYSTEM_TIME_HMAC_MSG = "HMACAuthErrorCode - Incorrect Timestamp";
    private static final String GZIP_ENCODING = "gzip";
    /**
     * Transient fields are skipped by serialization, while the status code, response bytes and
     * stored exception are kept, so a deserialized message still carries its result but not its
     * headers, address, wake lock or redirect set.
     */
    transient Map<String, List<String>> mResponseHeaders;
    /**
     * Stays 0 until a send completes, then holds the HTTP status or one of the synthetic 55x/560
     * codes; response handlers may overwrite it, for example with 555 or 558.
     */
    int mStatusCode;
    /**
     * Resolved lazily from getServerAddress on the first send and replaced by the target of each
     * followed redirect, so later sends on the same object keep using the redirect target.
     */
    transient ServerAddress mServerConn;
    private Exception mException;
    private byte[] mResponseBytes;
    private transient PowerManager.WakeLock mWakeLock;
    /**
     * URLs visited in the redirect chain now in progress; null whenever no redirect is being
     * followed.
     */
    private transient Set<String> mRedirectTargets;
    /**
     * Volatile because cancelRequest may set it from another thread; it is checked between upload
     * blocks, before the response is read and between response blocks, and send resets it once a
     * connection was opened.
     */
    private volatile boolean mCancelRequest;
    protected String mUserAgent;
    /**
     * When set and ready, addHMACHeadersToRequest uses it to sign each request.
     */
    protected BaseHMACHeader mHMACHeader;

    public static int constantOne() {
        return 1;
    }

    public static int constantZero() {
        return 0;
    }

    public static int constantFortyOne() {
        return 41;
    }

    public static int constantTwo() {
        return 2;
    }

    /**
     * A null user agent becomes the empty string, so the length check in send skips the User-Agent
     * header instead of failing.
     */
    public BaseMessage(final String useragent) {
        this.mResponseHeaders = Collections.emptyMap();
        this.mStatusCode = 0;
        this.mServerConn = null;
        this.mCancelRequest = false;
        this.mHMACHeader = null;
        this.mUserAgent = ((useragent == null) ? "" : useragent);
    }

    public abstract ServerAddress getServerAddress();

    protected abstract String getRequestMethod();

    /**
     * Lowercases the path and query and keeps only the part before the first '?', so
     * "/API/Devices?id=7" becomes "/api/devices"; addHMACHeadersToRequest passes this as the
     * signature tail.
     */
    public String getCanonicalizedResource() {
        final String address = this.getServerAddress().getPathAndQuery().toLowerCase();
        return address.split("\\?")[0];
    }

    /**
     * Called by addHMACHeadersToRequest after the request method is set on mHMACHeader and before
     * the signature tail, so the subclass can feed the request body into the signature.
     */
    protected abstract void setHMACRequestBody();

    /**
     * Reached on a 403 whose x-aw-status marks the HMAC as invalid. While the SDK is in USER_LOGIN
     * it changes nothing; otherwise it moves the SDK to INVALID_SYSTEM_TIME when the error message
     * is the timestamp text, and to REFRESH_HMAC for any other or missing message.
     */
    @androidx.annotation.WorkerThread
    protected void handleInvalidHMAC(final HttpURLConnection httpUrlConnection) {
        final SDKStateManager stateMgr = SDKContextHolder.getInstance().getStateManager();
        final String errorCode = httpUrlConnection.getHeaderField("x-aw-error-message");
        if (stateMgr.getSdkRunningState() == SDKRunningState.USER_LOGIN) {
            return;
        }
        SDKRunningState sdkRunningState = SDKRunningState.REFRESH_HMAC;
        if (!TextUtils.isEmpty(errorCode) && "HMACAuthErrorCode - Incorrect Timestamp".equalsIgnoreCase(errorCode)) {
            sdkRunningState = SDKRunningState.INVALID_SYSTEM_TIME;
        }
        stateMgr.updateSdkRunningState(sdkRunningState);
    }

    /**
     * Maps the trust type to a trust spec; any type not listed, including the base default
     * PINNED_HOST_KEYS, gets leaf pinning.
     */
    protected TrustSpecs getTrustSpecs() {
        switch (this.getTrustType()) {
            case TRUST_WITH_AW_ROOT: {
                return TrustSpecs.AWTrustServiceRootTrustSpecs.INSTANCE;
            }
            case AUTO_DISCOVERY: {
                return TrustSpecs.AutoDiscoveryTrustSpecs.INSTANCE;
            }
            case DEFAULT: {
                return TrustSpecs.SystemTrustSpecs.INSTANCE;
            }
            default: {
                return TrustSpecs.PinLeafTrustSpecs.INSTANCE;
            }
        }
    }

    /**
     * Default trust type, which makes getTrustSpecs choose leaf pinning unless a subclass
     * overrides this or getTrustSpecs.
     */
    @Deprecated
    protected TrustType getTrustType() {
        return TrustType.PINNED_HOST_KEYS;
    }

    /**
     * Asks the SDK context's pinning store for a trust manager for the host, under the spec chosen
     * by getTrustSpecs.
     */
    @VisibleForTesting
    public TrustManager getPinningTrustManager(final HttpURLConnection urlConnection, final SDKContext sdkManager, final String hostName) {
        final PinningStore pinningConfig = sdkManager.getPinningConfig();
        final TrustSpecs trustSpecs = this.getTrustSpecs();
        return pinningConfig.getTrustManager(hostName, trustSpecs);
    }

    /**
     * Reads a boolean flag from the application's manifest meta-data on every call; when the flag
     * is absent, pinning stays enabled.
     */
    @VisibleForTesting
    public boolean isCertificatePinningDisabled() {
        final Bundle bundleData = AppInfoReader.getAppMetaData(SDKContextHolder.getInstance().getContext());
        return bundleData.getBoolean("com.lanrilor.certpinning.disabled", false);
    }

    /**
     * Revocation checking wraps the trust manager only for the leaf-pinning and system specs, and
     * only when a revocation manager exists and reports revocation as enabled.
     */
    @VisibleForTesting
    boolean shouldWrapWithRevocationCheckTrustManager(final RevocationCheckManager revocationCheckManager) {
        return (this.getTrustSpecs() == TrustSpecs.PinLeafTrustSpecs.INSTANCE || this.getTrustSpecs() == TrustSpecs.SystemTrustSpecs.INSTANCE) && revocationCheckManager != null && revocationCheckManager.isRevocationEnabled(1);
    }

    @VisibleForTesting
    public SDKContext getSDKContext() {
        return SDKContextHolder.getInstance();
    }

    /**
     * Applied before the ETag and HMAC headers, so a same-named header set later by those steps
     * replaces the custom value.
     */
    protected Map<String, String> getCustomHttpHeaders() {
        return Collections.emptyMap();
    }

    /**
     * When true, POST and PUT bodies use chunked streaming with the connection's default chunk
     * length, which the 0 passed in send selects.
     */
    protected boolean isChunkedStreamingMode() {
        return false;
    }

    @Deprecated
    protected byte[] getPostData() {
        return new byte[0];
    }

    /**
     * send reads the body from this stream in 512-byte blocks; subclasses may override either this
     * or getPostData.
     */
    protected InputStream getPostDataInput() {
        return new ByteArrayInputStream(this.getPostData());
    }

    protected String getContentType() {
        return "";
    }

    /**
     * Both timeouts are in milliseconds and are applied to the connection by setHttpParams.
     */
    protected int getSoTimeout() {
        return 60000;
    }

    protected int getConnectionTimeout() {
        return 60000;
    }

    /**
     * Returning false makes send stop before opening any connection, set status 560 and skip
     * onPostSend.
     */
    protected abstract boolean onPreSend();

    /**
     * Returns null for a direct connection; send calls it twice, once to test and once to open the
     * connection.
     */
    public Proxy getProxy() {
        final Proxy configuredProxy = ProxyConfig.getConfiguredProxy();
        return ProxyConfig.resolveProxy(configuredProxy);
    }

    /**
     * Runs in send's finally block after every attempt that passed the preconditions, including
     * failed ones and each nested send made for a redirect.
     */
    protected void onPostSend() {
    }

    /**
     * Receives the body only after the policy signature check in translateServerResponse succeeds.
     */
    public void onResponse(final byte[] responseData) {
    }

    /**
     * Only NetworkOnMainThreadException and runtime errors leave this method; all IO failures end
     * as a synthetic status code with the exception kept for getSendRequestThrownException.
     */
    public void send() throws MalformedURLException {
        String errorMessage = "Fatal transport error: ";
        if (!this.onPreSend()) {
            this.mStatusCode = 560;
            Logger.info("BaseMessage", "Not sending " + this.getClass().getName() + " due to failing preconditions");
            return;
        }
        // Set only when absent, so the redirect target stored by handleRedirectResponse before its
        // nested send is not overwritten by the original address.
        if (this.mServerConn == null) {
            this.mServerConn = this.getServerAddress();
        }
        Logger.info("BaseMessage", "Sending " + this + " to " + this.mServerConn.toString());
        HttpURLConnection urlConnection = null;
        OutputStream out = null;
        InputStream is = null;
        try {
            // A malformed address throws MalformedURLException, which is an IOException, so it
            // ends in the 555 branch instead of leaving send.
            final URL url = new URL(this.mServerConn.toString());
            if (this.getProxy() != null) {
                urlConnection = (HttpURLConnection)url.openConnection(this.getProxy());
            }
            else {
                urlConnection = (HttpURLConnection)url.openConnection();
            }
            if (this.mUserAgent.length() > 0) {
                urlConnection.setRequestProperty("User-Agent", this.mUserAgent);
            }
            final String languageHeader = this.getLanguage();
            if (!TextUtils.isEmpty(languageHeader)) {
                urlConnection.setRequestProperty("Accept-Language", languageHeader);
            }
            final Map<String, String> customHeaders = this.getCustomHttpHeaders();
            if (customHeaders != null) {
                for (final Map.Entry<String, String> header : customHeaders.entrySet()) {
                    urlConnection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // The ETag header comes first because addHMACHeadersToRequest reads the same cached
            // ETag into the signature; the timeouts must be set before the connection is opened.
            this.setETagHeader(urlConnection);
            this.addHMACHeadersToRequest(urlConnection);
            this.setHttpParams(urlConnection);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod(this.getRequestMethod());
            // Trust setup throws SSLException when no socket factory can be built while pinning is
            // enabled, which lands in the 552 branch.
            if (this.mServerConn.isSecure()) {
                this.handleTrustValidation(urlConnection);
            }
            // DELETE gets a Content-Type header but no body is written for it.
            final boolean isDeleteMethod = "DELETE".equals(this.getRequestMethod());
            if (isDeleteMethod) {
                urlConnection.setRequestProperty("Content-Type", this.getContentType());
            }
            if ("POST".equals(this.getRequestMethod()) || "PUT".equals(this.getRequestMethod())) {
                if (this.isChunkedStreamingMode()) {
                    urlConnection.setChunkedStreamingMode(0);
                }
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", this.getContentType());
                is = this.getPostDataInput();
                out = urlConnection.getOutputStream();
                final byte[] buffer = new byte[STREAM_BLOCK_SIZE];
                int bytesReadCount = 0;
                long dataUploaded = 0L;
                // The cancel flag is tested before each read, so a cancellation stops the upload
                // at a block boundary, skips the flush and skips reading the response.
                while (!this.mCancelRequest && (bytesReadCount = is.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesReadCount);
                    dataUploaded += bytesReadCount;
                    this.onDataUpload(dataUploaded);
                }
                if (!this.mCancelRequest) {
                    out.flush();
                }
            }
            // After a cancellation the status code keeps its earlier value, which is 0 on a first
            // send.
            if (urlConnection != null && !this.mCancelRequest) {
                this.mStatusCode = urlConnection.getResponseCode();
                // getResponseCode returns -1 when the reply is not valid HTTP, which is recorded
                // as 550, empty response.
                if (this.mStatusCode == -1) {
                    this.mStatusCode = 550;
                }
                else {
                    // Header names are read case-insensitively, as Android's connection keys them
                    // (the status line stays under the null key).
                    this.mResponseHeaders = new TreeMap<>(Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
                    this.mResponseHeaders.putAll(urlConnection.getHeaderFields());
                    // Handlers that return false cover error statuses, so the status and reason
                    // phrase are logged only for those.
                    if (!this.responseAction(urlConnection)) {
                        Logger.verbose("HTTP Response Status Code: " + this.mStatusCode);
                        Logger.verbose("HTTP Response Status Reason Phrase: " + urlConnection.getResponseMessage());
                    }
                }
            }
        }
        catch (NetworkOnMainThreadException mainThreadException) {
            Logger.debug("ExampleCorp is trying to do networking on the main thread");
            throw mainThreadException;
        }
        catch (ProtocolException protocolException) {
            this.mStatusCode = 556;
            Logger.error("Fatal protocol violation: ", protocolException);
            this.mException = protocolException;
        }
        catch (SocketTimeoutException socketTimeoutException) {
            this.mStatusCode = 553;
            Logger.error("Fatal transport error: ", socketTimeoutException);
            this.mException = socketTimeoutException;
        }
        catch (ConnectTimeoutException connectTimeoutException) {
            this.mStatusCode = 557;
            Logger.error("Fatal transport error: ", connectTimeoutException);
            this.mException = connectTimeoutException;
        }
        catch (SSLException sslException) {
            // A pinning failure arrives as an SSLException caused by
            // SSLPinningCertificateException and gets 559 with its own log message; other TLS
            // failures get 552.
            if (sslException.getCause() instanceof SSLPinningCertificateException) {
                this.mStatusCode = 559;
                errorMessage = "SSL pinning failed";
            }
            else {
                this.mStatusCode = 552;
            }
            Logger.error("BaseMessage", errorMessage, sslException);
            this.mException = sslException;
        }
        catch (IOException ioException) {
            this.mStatusCode = 555;
            Logger.error("Fatal transport IO error: ", ioException);
            this.mException = ioException;
        }
        finally {
            // The cancel flag is reset only when a connection was opened, so a cancel requested
            // before that still applies to the next send.
            if (urlConnection != null) {
                urlConnection.disconnect();
                this.mCancelRequest = false;
            }
            // The body stream and connection output stream are closed here for both success and
            // failure; a close error is logged and does not change the status.
            try {
                if (is != null) {
                    is.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException closeException) {
                Logger.error("Error in closing the stream", closeException);
            }
            this.onPostSend();
        }
    }

    public Exception getSendRequestThrownException() {
        return this.mException;
    }

    /**
     * Returns true when the status was handled as success, not-modified or redirect; false makes
     * send log the status line. Handlers may change mStatusCode while running.
     */
    protected boolean responseAction(final HttpURLConnection httpConn) throws MalformedURLException {
        Logger.verbose("Response code is: " + this.mStatusCode);
        switch (this.mStatusCode) {
            case 304: {
                this.handleNotModifiedResponse(httpConn);
                return true;
            }
            case 200:
            case 201:
            case 202: {
                this.handleOKResponse(httpConn);
                return true;
            }
            case 204:
            case 206: {
                this.handleOKResponse(httpConn);
                return true;
            }
            // 401, 403 and 409 each have an overridable handler and count as unhandled for
            // logging.
            case 401: {
                this.handleUnauthorizedResponse(httpConn);
                return false;
            }
            case 409: {
                this.handleConflictResponse(httpConn);
                return false;
            }
            case 403: {
                this.handleForbiddenResponse(httpConn);
                return false;
            }
            // 301, 302 and 303 are followed by hand through handleRedirectResponse; other 3xx
            // codes such as 307 fall to the default branch.
            case 302:
            case 303:
            case 301: {
                this.handleRedirectResponse(httpConn);
                return true;
            }
            default: {
                this.handleNotOKResponse(httpConn);
                return false;
            }
        }
    }

    protected void handleUnauthorizedResponse(final HttpURLConnection httpUrlConnection) {
        Logger.debug("Http UnAuthorised Status");
    }

    /**
     * A 403 carrying the invalid-HMAC marker updates the SDK state; any other 403 is treated as a
     * TLS client authentication failure.
     */
    protected void handleForbiddenResponse(final HttpURLConnection httpUrlConnection) {
        if (!this.isHMACInvalid(httpUrlConnection)) {
            this.handleTLSClientAuthFailure(httpUrlConnection);
            return;
        }
        this.handleInvalidHMAC(httpUrlConnection);
    }

    protected void handleTLSClientAuthFailure(final HttpURLConnection httpUrlConnection) {
        Logger.info("BaseMessage", "request to " + httpUrlConnection.getURL().getHost() + " failed due to TLS client authentication failure");
    }

    protected void handleConflictResponse(final HttpURLConnection httpUrlConnection) {
        Logger.debug("Http Conflict Status");
    }

    /**
     * Unwraps gzip when Content-Encoding says so, then reads and verifies the body in
     * translateServerResponse and caches the ETag; a read error turns the status into 555 and
     * skips the ETag.
     */
    public void handleOKResponse(final HttpURLConnection httpUrlConnection) {
        InputStream responseStream = null;
        try {
            responseStream = httpUrlConnection.getInputStream();
            final String encoding = httpUrlConnection.getHeaderField("Content-Encoding");
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                responseStream = new GZIPInputStream(responseStream);
            }
            this.translateServerResponse(responseStream);
            this.cacheEtag(httpUrlConnection);
        }
        catch (IOException ioException) {
            Logger.error("Exception while handling OK connection ", ioException);
            this.mStatusCode = AW_SC_HTTP_CLIENT_IO_EXCEPTION;
            this.mException = ioException;
        }
        finally {
            if (responseStream != null) {
                try {
                    responseStream.close();
                }
                catch (IOException closeException) {
                    Logger.error("Error in closing the input stream.", closeException);
                }
            }
        }
    }

    /**
     * Does nothing here, and mResponseBytes is not set for a 304.
     */
    protected void handleNotModifiedResponse(final HttpURLConnection httpUrlConnection) {
    }

    /**
     * Keyed by getServerAddress rather than mServerConn, so after a redirect the ETag is stored
     * under the original address, the same key setETagHeader and addHMACHeadersToRequest look up.
     */
    private void cacheEtag(final HttpURLConnection httpUrlConnection) {
        final String etag = httpUrlConnection.getHeaderField("Etag");
        if (!TextUtils.isEmpty(etag)) {
            ETagCache.INSTANCE.saveEtag(this.getServerAddress().toString(), etag);
        }
    }

    /**
     * Without a Location header the status stays the 3xx code and nothing more is sent.
     */
    protected void handleRedirectResponse(final HttpURLConnection httpUrlConnection) throws MalformedURLException {
        String newUrl = httpUrlConnection.getHeaderField("Location");
        if (newUrl == null) {
            return;
        }
        // a relative location is resolved against the current server
        if (!newUrl.startsWith("http") && !newUrl.startsWith("https")) {
            // The relative path is appended as given to the current server's base URL.
            newUrl = this.mServerConn.getBaseUrl() + newUrl;
        }
        // The first redirect creates the visited set seeded with the starting URL; nested
        // redirects reuse it, and only the outermost call clears it. For A redirecting to B and B
        // back to A, adding A fails, so the loop is logged and the status stays at the redirect
        // code.
        final boolean outermostRedirect = this.mRedirectTargets == null;
        if (outermostRedirect) {
            this.mRedirectTargets = new HashSet<>();
            this.mRedirectTargets.add(this.mServerConn.toString());
        }
        if (!this.mRedirectTargets.add(newUrl)) {
            Logger.error("Redirect loop detected for " + newUrl);
            return;
        }
        // The nested send uses this address; it keeps the pinning setting of the current address
        // through getRedirectConnection.
        this.mServerConn = this.getRedirectConnection(newUrl);
        try {
            // The nested send overwrites the status, headers and response bytes on this object,
            // and onPostSend runs for it and again for the outer send.
            this.send();
        }
        finally {
            if (outermostRedirect) {
                this.mRedirectTargets = null;
            }
        }
    }

    /**
     * Reads the body only to log it; mResponseBytes is not set on this path.
     */
    protected void handleNotOKResponse(final HttpURLConnection httpUrlConnection) {
        Logger.debug("Http Default Status");
        Logger.debug(this + ": Response code:" + this.mStatusCode);
        final String serverReponseString = this.getServerResponseAsString(httpUrlConnection);
        if (serverReponseString != null) {
            Logger.debug("Server Response: " + serverReponseString);
        }
    }

    /**
     * Reads the whole stream into memory; if cancelled mid-read it returns without setting
     * mResponseBytes or calling onResponse.
     */
    protected void translateServerResponse(final InputStream is) throws IOException {
        final byte[] block = new byte[STREAM_BLOCK_SIZE];
        final ByteArrayOutputStream oStream = new ByteArrayOutputStream(STREAM_BLOCK_SIZE);
        int read = 0;
        while (true) {
            read = is.read(block);
            if (read == -1) {
                break;
            }
            if (this.mCancelRequest) {
                return;
            }
            oStream.write(block, 0, read);
        }
        oStream.flush();
        this.mResponseBytes = oStream.toByteArray();
        // The body is checked against the policy signature using the response headers and the
        // current host, port and path; on any result but SUCCESS the body becomes empty, the
        // status becomes 558 and onResponse is not called.
        final PolicySigningResult signResult = KoinJavaComponent.get(PolicySigningHelper.class).verifyPolicySignature(this.mResponseBytes, this.mResponseHeaders, this.mServerConn.getHost(), this.mServerConn.getPort(), this.mServerConn.getPath(), this);
        if (signResult != PolicySigningResult.SUCCESS) {
            this.mResponseBytes = "".getBytes();
            this.mStatusCode = 558;
        }
        else {
            this.onResponse(this.mResponseBytes);
        }
    }

    protected void onDataUpload(final long bytesUploaded) {
    }

    public byte[] getServerResponse() {
        return this.mResponseBytes;
    }

    /**
     * Keeps the pinning-disabled setting of the current address for the redirect target; with no
     * current address pinning stays enabled.
     */
    protected ServerAddress getRedirectConnection(final String redirectUrl) {
        boolean isPinningDisabled = false;
        if (this.mServerConn != null) {
            isPinningDisabled = this.mServerConn.isPinningDisabled();
        }
        return ServerAddress.fromUrl(redirectUrl, isPinningDisabled);
    }

    /**
     * Only sets the flag; send and translateServerResponse notice it at their next check.
     */
    public final void cancelRequest() {
        Logger.info("BaseMessage", "Cancelling the current network request");
        this.mCancelRequest = true;
    }

    /**
     * After a response, lookups ignore case because send stores the headers in a case-insensitive
     * map; before any response the map is empty and an empty list is returned.
     */
    public List<String> getHeaderValue(final String headerKey) {
        return (this.mResponseHeaders.size() != 0 && this.mResponseHeaders.containsKey(headerKey)) ? this.mResponseHeaders.get(headerKey) : Collections.emptyList();
    }

    public Map<String, List<String>> getResponseHeaders() {
        return this.mResponseHeaders;
    }

    /**
     * Returns the first x-aw-version value of the last response, or an empty string when the
     * header is absent.
     */
    public String getServerVersion() {
        final List<String> version = this.getHeaderValue("x-aw-version");
        if (!version.isEmpty()) {
            return version.get(0);
        }
        return "";
    }

    public int getResponseStatusCode() {
        return this.mStatusCode;
    }

    /**
     * Acquires a partial wake lock without a timeout, so it is held until releaseWakeLock is
     * called.
     */
    public boolean aquireWakeLock(final Context applicationContext) {
        final PowerManager pm = (PowerManager)applicationContext.getSystemService(Context.POWER_SERVICE);
        this.mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExampleCorp");
        if (this.mWakeLock == null) {
            return false;
        }
        this.mWakeLock.acquire();
        return true;
    }

    /**
     * Releases the lock but keeps the reference in the field.
     */
    public void releaseWakeLock() {
        if (this.mWakeLock != null) {
            final PowerManager.WakeLock mWakeLock = this.mWakeLock;
            mWakeLock.release();
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * On API 24 and later, sends every locale in the user's list as comma-separated tags such as
     * "en-US,fr-FR"; earlier versions send only the language code, with the country appended for
     * Chinese, as in "zh-TW".
     */
    private String getLanguage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleList.getDefault().toLanguageTags();
        }
        String language = Locale.getDefault().getLanguage();
        if (language.equalsIgnoreCase("zh")) {
            language = language + "-" + Locale.getDefault().getCountry();
        }
        return language;
    }

    /**
     * Reads the error stream for statuses of 400 and above, otherwise the normal input stream, and
     * decodes with the platform default charset; returns null when there is no stream or reading
     * fails.
     */
    private String getServerResponseAsString(final HttpURLConnection httpUrlConnection) {
        InputStream errorStream = null;
        String errorResponse = null;
        try {
            if (this.mStatusCode >= 400) {
                errorStream = httpUrlConnection.getErrorStream();
            }
            else {
                errorStream = httpUrlConnection.getInputStream();
            }
            // the error stream is null when the server sent no body
            if (errorStream != null) {
                final byte[] block = new byte[STREAM_BLOCK_SIZE];
                int read = 0;
                final ByteArrayOutputStream oStream = new ByteArrayOutputStream(STREAM_BLOCK_SIZE);
                while ((read = errorStream.read(block)) != -1) {
                    oStream.write(block, 0, read);
                }
                oStream.flush();
                errorResponse = oStream.toString();
            }
        }
        catch (IOException readException) {
            Logger.error("Exception while reading response", readException);
        }
        finally {
            if (errorStream != null) {
                try {
                    errorStream.close();
                }
                catch (IOException closeException) {
                    Logger.error("Error in closing the input stream.", closeException);
                }
            }
        }
        return errorResponse;
    }

    /**
     * Below Lollipop the factory is wrapped in CompatSocketFactory; a null factory leaves the
     * connection's own factory in place, but the hostname verifier is always set.
     */
    private void setSecureProperties(final HttpURLConnection httpUrlConnection, final SSLSocketFactory socketFactory, final HostnameVerifier hostNameVerifier) {
        if (socketFactory != null) {
            final SSLSocketFactory currentSocketFactory = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? new CompatSocketFactory(socketFactory) : socketFactory;
            ((HttpsURLConnection)httpUrlConnection).setSSLSocketFactory(currentSocketFactory);
        }
        ((HttpsURLConnection)httpUrlConnection).setHostnameVerifier(hostNameVerifier);
    }

    /**
     * Sends If-None-Match only when the cache holds a non-empty ETag for this message's address.
     */
    protected void setETagHeader(final HttpURLConnection httpUrlConnection) {
        final String validEtag = ETagCache.INSTANCE.getValidEtag(this.getServerAddress().toString());
        if (!TextUtils.isEmpty(validEtag)) {
            httpUrlConnection.setRequestProperty("If-None-Match", validEtag);
        }
    }

    public void setHMACHeader(final BaseHMACHeader hmacHeaderValues) {
        this.mHMACHeader = hmacHeaderValues;
    }

    /**
     * Does nothing unless an HMAC header object is set and ready. The order matters: the ETag,
     * method, body and canonical resource all feed the signature before its headers are copied
     * onto the request.
     */
    void addHMACHeadersToRequest(final HttpURLConnection httpUrlConnection) {
        if (this.mHMACHeader == null || !this.mHMACHeader.isReady()) {
            return;
        }
        final String validEtag = ETagCache.INSTANCE.getValidEtag(this.getServerAddress().toString());
        if (!TextUtils.isEmpty(validEtag)) {
            this.mHMACHeader.ifNoneMatch = validEtag;
        }
        this.mHMACHeader.setRequestMethod(this.getRequestMethod());
        this.setHMACRequestBody();
        this.mHMACHeader.setSignatureTail(this.getCanonicalizedResource());
        httpUrlConnection.setRequestProperty("deviceType", "5");
        for (final Map.Entry<String, String> entry : this.mHMACHeader.getHeaders().entrySet()) {
            httpUrlConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * True only when x-aw-status equals the invalid-HMAC code, ignoring case; a missing header
     * gives false.
     */
    public boolean isHMACInvalid(final HttpURLConnection httpUrlConnection) {
        return "1001".equalsIgnoreCase(httpUrlConnection.getHeaderField("x-aw-status"));
    }

    /**
     * Applies the subclass timeouts in milliseconds, so the connect and the reads wait 60 seconds
     * each unless they are overridden.
     */
    protected void setHttpParams(final HttpURLConnection connection) {
        Logger.verbose("Setting Timeout Values, Connection:" + this.getConnectionTimeout() + ", SO Timeout:" + this.getSoTimeout());
        connection.setConnectTimeout(this.getConnectionTimeout());
        connection.setReadTimeout(this.getSoTimeout());
    }

    /**
     * A null factory is fatal only while pinning is enabled; with pinning disabled the connection
     * keeps its default factory. Hostnames are always checked with the platform default verifier.
     */
    protected void handleTrustValidation(final HttpURLConnection httpsUrlConnection) throws SSLException {
        final SSLSocketFactory sslSocketFactory = this.getSSLSocketFactory(httpsUrlConnection);
        if (sslSocketFactory == null && !this.isCertificatePinningDisabled()) {
            throw new SSLException("Could not create SSL Socket Factory");
        }
        final HostnameVerifier defaultHNVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        this.setSecureProperties(httpsUrlConnection, sslSocketFactory, defaultHNVerifier);
    }

    /**
     * Client key managers for mutual TLS are created in both branches. Any exception while
     * building the context is logged and returns null, which handleTrustValidation turns into an
     * SSLException when pinning is enabled.
     */
    protected SSLSocketFactory getSSLSocketFactory(final HttpURLConnection connection) {
        final String hostName = connection.getURL().getHost();
        try {
            TrustManager[] trustManagers = null;
            final KeyManager[] keyManagers = ClientKeyManagerFactory.getInstance().createKeyManagers(hostName, this.getSDKContext(), true);
            final SSLContext contextSSL = SSLContext.getInstance("TLS");
            if (!this.isCertificatePinningDisabled()) {
                final TrustManager pinningTrustManager = this.getPinningTrustManager(connection, this.getSDKContext(), hostName);
                final RevocationCheckManager revocationChecker = this.getSDKContext().getRevocationChecker();
                TrustManager trustManager = null;
                if (this.shouldWrapWithRevocationCheckTrustManager(revocationChecker)) {
                    trustManager = new RevocationCheckTrustManager(revocationChecker, pinningTrustManager);
                }
                else {
                    trustManager = pinningTrustManager;
                }
                // With no trust manager the array stays null, and SSLContext.init then falls back
                // to the platform default trust managers.
                if (trustManager != null) {
                    trustManagers = new TrustManager[] { trustManager };
                }
                contextSSL.init(keyManagers, trustManagers, null);
                // When the pinning trust manager also listens for connections, the socket factory
                // is wrapped so it is told about each connect.
                if (pinningTrustManager instanceof PinnedSocketFactory.ConnectListener) {
                    return new PinnedSocketFactory(contextSSL.getSocketFactory(), (PinnedSocketFactory.ConnectListener)pinningTrustManager);
                }
                return contextSSL.getSocketFactory();
            }
            else {
                // With pinning disabled, the platform default trust managers apply, but the client
                // keys are still presented.
                contextSSL.init(keyManagers, null, null);
                return contextSSL.getSocketFactory();
            }
        }
        catch (Exception e) {
            Logger.error("BaseMessage", "Could not create SSL Socket Factory", e);
            return null;
        }
    }
}
