package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

import com.solrator.identityGuard.mobilesc.sdk.exception.BadServerResponseException;
import com.solrator.identityGuard.mobilesc.sdk.exception.ConnectionFailedException;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.solrator.identityGuard.mobilesc.sdk.exception.MaxSizeReachedException;
import com.solrator.identityGuard.mobilesc.sdk.exception.NoNetworkAvailableException;
import com.solrator.identityGuard.mobilesc.sdk.exception.ServerSSLException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Default implementation for making requests to smart credential servers.
 * Obtain an instance by calling getInstance(Context).
 */
public class DefaultCommCallbackImpl implements CommCallback {

    /**
     * The instance.
     */
    private static DefaultCommCallbackImpl instance;
    /**
     * The context.
     */
    private Context mContext;
    /**
     * A buffer for data.
     */
    private byte[] buffer;
    /**
     * The maximum response size. If not specified, will read as much data as available.
     */
    private int maximumResponseSize;
    /**
     * The response code.
     */
    private int responseCode;
    /**
     * The cookie manager.
     */
    private static CookieManager cookieManager;
    /**
     * The socket factory used for HTTPS connections.
     */
    private static TlsSocketFactory sslSocketFactory;

    /**
     * Creates the default communications object with the provided context.
     *
     * @param context The source context.
     */
    private DefaultCommCallbackImpl(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Performs a GET or POST request on the given url.
     *
     * @param request    The request to send.
     * @param post       True to do a POST. False to do a GET.
     * @param retryCount The number of retries already made after an EOFException.
     * @return Ultimately an array of byte containing the response from the server and a status code.
     * @throws IdentityGuardSCException If an error occurs.
     */
    private CommResult performRequest(CommRequest request, boolean post, int retryCount)
            throws IdentityGuardSCException {
        CommResult result = new CommResult();

        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        // The shared buffer field is reset on each call, so the instance must not serve two
        // requests at once.
        buffer = null;
        // Do we have network access?
        if (!isNetworkAvailable(mContext)) {
            SmartCredentialSDK.logError(DefaultCommCallbackImpl.class.getName(), "This device does not have network access.");
            throw new NoNetworkAvailableException();
        }
        // Validate the URL
        if (request == null || request.getURL() == null || !Patterns.WEB_URL.matcher(request.getURL()).matches()) {
            SmartCredentialSDK.logError(DefaultCommCallbackImpl.class.getName(), "The URL provided is invalid.");
            throw new IdentityGuardSCException("The provided URL is invalid.");
        }

        maximumResponseSize = request.getMaximumResponseSize();

        if (DefaultCommCallbackImpl.cookieManager == null) {
            DefaultCommCallbackImpl.cookieManager = new CookieManager();
        }
        // Installs a process-wide default cookie handler, which affects every URL connection in
        // the app, not just this one.
        CookieHandler.setDefault(DefaultCommCallbackImpl.cookieManager);
        // Open the connection.
        try {
            URL url = new URL(request.getURL());
            if (request.getURL().startsWith("https")) {
                urlConnection = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(DefaultCommCallbackImpl.sslSocketFactory);
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            // Retries ask the server to close the connection, so a broken pooled keep-alive socket
            // is not used again.
            if (retryCount > 0 && retryCount <= 5) {
                // On retries, do not reuse the connection
                urlConnection.setRequestProperty("Connection", "close");
            }

            urlConnection.setReadTimeout(5 * 60000); // 5 min
            urlConnection.setConnectTimeout(1 * 60000); // 1 min
            urlConnection.setDoInput(true);
            // Asks for an uncompressed body, so the size limit counts the real bytes of the
            // response.
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            if (post) {
                urlConnection.setDoOutput(true);
            } else {
                urlConnection.setDoOutput(false);
            }
            // Add cookies to the request
            String cookieString = "";
            if (request.getCookies() != null && request.getCookies().size() > 0) {
                Enumeration cookieNames = request.getCookies().keys();
                while (cookieNames.hasMoreElements()) {
                    String cookieName = (String) cookieNames.nextElement();
                    cookieString += cookieName + "=" + (String) request.getCookies().get(cookieName) + "; ";
                }
                // Drops only the trailing space, so the header keeps a final ';', for example
                // "a=1; b=2;".
                urlConnection.setRequestProperty("Cookie", cookieString.substring(0, cookieString.length() - 1));
            }

            String parameterString = "";
            if (post) {
                urlConnection.setRequestMethod("POST");
                String header = "application/x-www-form-urlencoded;charset=UTF-8";
                urlConnection.setRequestProperty("Content-Type", header);
                if (request.getParameters() != null && request.getParameters().size() > 0) {
                    // Loop through the parameters and add them to the parameter string
                    Enumeration parameterNames = request.getParameters().keys();
                    boolean firstParameter = true;
                    while (parameterNames.hasMoreElements()) {
                        if (!firstParameter) {
                            parameterString += "&";
                        } else {
                            firstParameter = false;
                        }
                        String parameterName = (String) parameterNames.nextElement();
                        // Only values are URL-encoded; names go out as given. Hashtable order
                        // decides the order of the pairs.
                        parameterString += parameterName + "=" + URLEncoder.encode((String) request.getParameters().get(parameterName), "UTF-8");
                    }

                    // The length must match the bytes written below. Both calls use the platform
                    // default charset, so they agree with each other even where that charset is
                    // not UTF-8.
                    int len = parameterString.getBytes().length;
                    urlConnection.setFixedLengthStreamingMode(len);
                    urlConnection.connect();

                    BufferedOutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                    out.write(parameterString.getBytes());
                    out.flush();
                    out.close();
                }
            } else {
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
            }

            // Get the response to the HTTP request.
            responseCode = urlConnection.getResponseCode();
            // NOTE: 200 => OK, 400 => Bad Request
            if ((responseCode != 200) && (responseCode != 400)) {
                SmartCredentialSDK.logError(DefaultCommCallbackImpl.class.getName(), "HTTP response code from " + request.getURL() + " had an unsupported value of " + responseCode + ".");
                throw new BadServerResponseException("The remote server returned an unexpected HTTP " + responseCode + " response code.");
            }
            result.setResponseCode(responseCode);
            result.setCookies(extractCookies(request, urlConnection));
            // Try to get an input stream.
            if (responseCode >= 400) {
                // Some type of error occurred, so get the error message stream instead of the normal input stream.
                inputStream = urlConnection.getErrorStream();
            } else {
                inputStream = urlConnection.getInputStream();
            }
            // Read the response.
            readResponse(inputStream);
            // If the response is okay, then return it.
            result.setData(buffer);
        } catch (MaxSizeReachedException maxEx) {
            SmartCredentialSDK.logError(DefaultCommCallbackImpl.class.getName(), "Maximum response size reached.", maxEx);
            throw maxEx;
        } catch (MalformedURLException malformedEx) {
            // Should be caught earlier, but.
            SmartCredentialSDK.logError(DefaultCommCallbackImpl.class.getName(), "The provided URL is invalid.", malformedEx);
            throw new IdentityGuardSCException("The provided URL is invalid.");
        } catch (SocketTimeoutException ste) {
            SmartCredentialSDK.logError(DefaultCommCallbackImpl.class.getName(), "Timeout occurred while waiting for data to be returned from the server.", ste);
            throw new IdentityGuardSCException("SocketTimeout waiting for data from the server.");
        } catch (SSLException sslEx) {
            SmartCredentialSDK.logError(DefaultCommCallbackImpl.class.getName(), "SSL connection error", sslEx);
            throw new ServerSSLException();
        } catch (EOFException ex) {
            SmartCredentialSDK.logError(DefaultCommCallbackImpl.class.getName(), "Caught the EOFException, mostly due to Android's fault", ex);
            try {
                disconnect(urlConnection);
                if (retryCount > 5) { // Retry max 5 times
                    throw new ConnectionFailedException();
                }
                SmartCredentialSDK.logError(DefaultCommCallbackImpl.class.getName(), "Retry Count:" + retryCount);
                disconnect(urlConnection);
                // Each retry recurses with a higher count; the check above throws once the count
                // passes 5, so at most six further attempts are made after the first.
                result = this.performRequest(request, post, ++retryCount);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (IOException ex) {
            SmartCredentialSDK.logError(DefaultCommCallbackImpl.class.getName(), "Error retrieving response.", ex);
            throw new ConnectionFailedException();
        } finally {
            // If closing the stream fails, the connection is left as it is.
            try {
                // Close the input stream.
                if (inputStream != null) {
                    inputStream.close();
                }
                // Release the connection.
                if (urlConnection != null) {
                    // The outer finally also runs after a recursive retry. It closes the first
                    // attempt's stream and connection again; any error is ignored.
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Adds the cookies found in the response's Set-Cookie header to the cookies of the request.
     * Note that only support for a single set à la cookie is provided.
     *
     * @param request       The request whose cookies are extended.
     * @param urlConnection The connection holding the response headers.
     * @return a <code>java.util.Hashtable</code> of cookies extracted from the request and response.
     */
    private Hashtable extractCookies(CommRequest request, HttpURLConnection urlConnection) {
        Hashtable cookies = request.getCookies();
        if (cookies == null) {
            cookies = new Hashtable();
        }
        Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
        for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
            // We only deal with set cookie, so discard other headers
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("Set-Cookie")) {
                // Notes on Set-Cookie format:
                // Set-Cookie: <name>=<value>
                // Set-Cookie: <name>=<value>; Domain=
                // Set-Cookie: <name>="<value>"; Domain=; Expires=; Path=
                if (entry.getValue() == null || entry.getValue().isEmpty()) {
                    // Empty set cookie header, so discard and continue
                    continue;
                }
                // Only the first Set-Cookie value is parsed; more cookies in the same header list
                // are dropped.
                String temp = entry.getValue().get(0); // Handling only one instance of cookie reply
                // We're interested in Cookie: <name>=<value> as a minimum
                // <value> doesn't have semi-colons (;), so split on semi-colons as the separator
                int i = temp.indexOf(";");
                // Only the first semi-colon separated part is parsed; the attributes after it are skipped
                String cookieParm = (i > 0 ? temp.substring(0, i) : temp).trim(); // Remove surrounding spaces
                int startParmSep = cookieParm.indexOf("=");
                if (startParmSep > 0) {
                    String cookieName = cookieParm.substring(0, startParmSep);
                    String cookieValue = cookieParm.substring(startParmSep + 1);
                    cookies.put(cookieName, cookieValue);
                } else if (!cookieParm.isEmpty()) {
                    // If there is no separator and there is a value, it is acceptable to consider
                    // it as a hanging token (without an equal sign) such as 'secure'.
                    // A bare token in the first position is stored under the empty key.
                    // Attributes after the first pair, such as "Path=/" or "secure", are
                    // not stored.
                    cookies.put("", cookieParm);
                }
            }
        }
        return cookies;
    }

    /**
     * Disconnects the HttpURLConnection.
     *
     * @param urlConnection The connection to close; may be null.
     */
    private void disconnect(HttpURLConnection urlConnection) {
        if (urlConnection != null) {
            urlConnection.disconnect();
        }
    }

    /**
     * Determine if there is a network available based on the provided context.
     *
     * @param context The context to use when checking the network status.
     * @return True if a network is available; otherwise, false.
     */
    private boolean isNetworkAvailable(final Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Uses the deprecated getAllNetworkInfo; a network counts only if it is both available and
        // connected.
        NetworkInfo[] info = connectivity.getAllNetworkInfo();
        for (int i = 0; i < info.length; i++) {
            if (info[i].isAvailable() && info[i].isConnected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads data from the input stream and stores in an internal buffer
     *
     * @param inputStream The stream to read from.
     * @return True if the response is successful; otherwise, False.
     * @throws MaxSizeReachedException If the maximum response size has been reached.
     * @throws IOException             If an IO error occurs.
     */
    private boolean readResponse(InputStream inputStream) throws MaxSizeReachedException, IOException {
        if (inputStream == null) {
            return false;
        }

        boolean success;

        int readAmount = 0;
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];

        // Read all data.
        while ((readAmount = inputStream.read(buff)) != -1) {

            // Write the amount read to the output stream.
            bOut.write(buff, 0, readAmount);

            // If the maximum amount read was reached (-1 means we aren't using a maximum), then throw an exception.
            if (maximumResponseSize >= 0 && bOut.size() > maximumResponseSize) {
                throw new MaxSizeReachedException();
            }
        }

        buffer = bOut.toByteArray();
        // The value returned is not used by performRequest; the result is passed through the
        // buffer field.
        success = responseCode == HttpURLConnection.HTTP_OK;

        // Done with the buffer.
        try {
            bOut.close();
        } catch (Exception e) {
        }

        return success;
    }

    /**
     * Obtain the default comm callback implementation.
     *
     * @param context The source context to use.
     * @return The default implementation for communication between the sdk and smart credential servers.
     */
    public static DefaultCommCallbackImpl getInstance(Context context) {
        if (instance == null) {
            instance = new DefaultCommCallbackImpl(context);
        }
        // The TLS factory is rebuilt on every call, but the first context is kept for the
        // singleton's network checks.
        DefaultCommCallbackImpl.sslSocketFactory = new TlsSocketFactory(context);
        return instance;
    }

    /**
     * Performs an HTTP GET request.
     *
     * @param request The request to send.
     * @return A status code and data.
     * @throws IdentityGuardSCException If an error occurs.
     */
    @Override
    public CommResult get(CommRequest request) throws IdentityGuardSCException {
        return performRequest(request, false, 0);
    }

    /**
     * Performs an HTTP POST request. Default max size of response is -1 (no max).
     *
     * @param request The request to send.
     * @return A status code and data.
     * @throws IdentityGuardSCException If an error occurs.
     */
    @Override
    public CommResult post(CommRequest request) throws IdentityGuardSCException {
        return performRequest(request, true, 0);
    }
}
