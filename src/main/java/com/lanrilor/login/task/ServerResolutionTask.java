package com.lanrilor.login.task;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.lanrilor.core.R;
import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.net.CompatSocketFactory;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Resolves server URL from user input.
 */
public class ServerResolutionTask extends BaseTask
{
    private static final String TAG = "ServerResolutionTask";

    public static final String HTTPS_PREFIX = "https://";
    public static final String HTTP_PREFIX = "http://";
    private static final String LOCATION_HEADER = "Location";
    private static final String USER_AGENT_HEADER = "User-Agent";
    private static final String FOUND_MESSAGE = "Found";

    private String userAgent;
    /**
     * Kept across loop rounds so each round can disconnect the previous connection; configureTls
     * casts it to HttpsURLConnection.
     */
    private HttpURLConnection connection;
    private String serverUrl;
    private Context taskContext;

    public ServerResolutionTask(Context context, String serverUrl)
    {
        super(context);
        this.serverUrl = normalizeUrl(serverUrl);
        this.taskContext = context;
        this.userAgent = "";
    }

    public ServerResolutionTask(Context context, String serverUrl, String userAgent)
    {
        super(context);
        this.serverUrl = normalizeUrl(serverUrl);
        this.taskContext = context;
        this.userAgent = userAgent;
    }

    /**
     * Configures TLS on pre-Lollipop devices that do not support it by default
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    private void configureTls()
            throws NoSuchAlgorithmException, KeyManagementException
    {
        // On older API levels this replaces the socket factory with one wrapping a
        // default-initialized TLS context. The cast relies on serverUrl being https, which
        // normalizeUrl and the https check below provide for each round.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            HttpsURLConnection connection = (HttpsURLConnection)this.connection;
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            connection.setSSLSocketFactory(new CompatSocketFactory(sslContext.getSocketFactory()));
        }
    }

    @Override
    public String getName()
    {
        return "com.airwtach.core.login.ACTION_RESOLVE_SERVER";
    }

    @Override
    public TaskResult execute()
    {
        if(!NetworkUtils.isNetworkConnected(taskContext))
        {
            result.setSuccess(false);
            result.setData(taskContext.getString(R.string.awsdk_no_internet_connection));
            result.setCode(1);
            return result;
        }

        boolean serverFound = false;
        boolean redirectHappened = false;
        // Each round either ends the search (found, other status, or error) or sets
        // redirectHappened so the next round requests the new serverUrl.
        do
        {
            try
            {
                URL url = new URL(serverUrl);
                if(connection != null)
                {
                    connection.disconnect();
                }
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(getReadTimeout());
                connection.setConnectTimeout(getConnectTimeout());

                if(!TextUtils.isEmpty(userAgent))
                {
                    connection.setRequestProperty(USER_AGENT_HEADER, userAgent);
                }

                configureTls();

                int code = connection.getResponseCode();

                if(code == HttpURLConnection.HTTP_OK)
                {
                    serverUrl = connection.getURL().getAuthority();
                    redirectHappened = false;
                    serverFound = true;
                    continue;
                }
                else if(code == HttpURLConnection.HTTP_MOVED_TEMP)
                {
                    serverUrl = connection.getHeaderField(LOCATION_HEADER);
                    // A 302 whose reason phrase is Found ends the search with the Location value
                    // as the server. A 302 with any other phrase goes on to the https check like a
                    // 301.
                    if(connection.getResponseMessage().equalsIgnoreCase(FOUND_MESSAGE))
                    {
                        redirectHappened = false;
                        serverFound = true;
                        continue;
                    }
                }
                else if(code == HttpURLConnection.HTTP_MOVED_PERM)
                {
                    serverUrl = connection.getHeaderField(LOCATION_HEADER);
                }
                else
                {
                    // Any other status stops the loop with serverFound false, so the result is
                    // code 42 with the last requested URL.
                    redirectHappened = false;
                    continue;
                }

                // this is special case when user provided HTTP url that is not redirected to HTTPS, as we want to
                // use HTTPS always
                if(!serverUrl.toLowerCase().trim().startsWith(HTTPS_PREFIX))
                {
                    serverUrl = HTTPS_PREFIX.toLowerCase() + url.getHost();
                    serverUrl = url.getPort() > 0 ? serverUrl + ":" + url.getPort() : serverUrl;
                    redirectHappened = false;
                    serverFound = true;
                }
                else
                {
                    // An https Location is requested in the next round.
                    redirectHappened = true;
                }

            }
            catch(MalformedURLException | ProtocolException | NoSuchAlgorithmException | KeyManagementException e)
            {
                LanriLorLog.error(e.getMessage());
                // serverFound is only set just before the loop ends, so an error always leaves it
                // false and the result becomes code 42.
                redirectHappened = false; // something is broken, stop
            }
            catch (IOException e)
            {
                LanriLorLog.error(e.getMessage());
                redirectHappened = false;
            }
            finally
            {
                if(connection != null) connection.disconnect();
            }
        } while(redirectHappened);

        if(serverFound)
        {
            result.setSuccess(true);
            result.setCode(41);
        }
        else
        {
            result.setSuccess(false);
            result.setCode(42);
        }

        result.setData(normalizeUrl(serverUrl));

        return result;
    }

    protected String normalizeUrl(String serverUrl)
    {
        if(TextUtils.isEmpty(serverUrl)) return "";

        String url = serverUrl.toLowerCase().trim();
        if(!url.startsWith(HTTP_PREFIX) && !url.startsWith(HTTPS_PREFIX))
        {
            url = HTTPS_PREFIX + url;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        int port = uri.getPort();
        if(port > 0 && port != 443 && port != 80)
        {
            host = host + ":" + port;
        }

        return HTTPS_PREFIX + host;
    }

    /**
     * Both timeouts are 60000 milliseconds and are protected so subclasses can change them.
     */
    protected int getConnectTimeout()
    {
        return 60000;
    }

    protected int getReadTimeout()
    {
        return 60000;
    }
}
