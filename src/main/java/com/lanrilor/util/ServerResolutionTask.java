package com.lanrilor.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import com.lanrilor.core.task.TaskResult;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Resolves the server URL for the given input and broadcasts the result
 * of the connection test.
 */
public class ServerResolutionTask extends AsyncTask<String, Void, Void>
{

    /** Constant for logcat TAG */
    private static final String TAG = "LanriLorResolutionTask";

    /**
     * The broadcast action that signifies that the connection test is complete.
     */
    public static final String ACTION_CONNECTION_TEST_COMPLETE = "com.lanrilor.intent.action.CONNECTION_TEST_COMPLETE";

    /**
     * The intent extra for indicating if the test has succeeded.
     */
    public static final String EXTRA_SUCCEEDED = "succeeded";

    /**
     * The intent extra for sharing the host with the caller.
     */
    public static final String EXTRA_HOST = "host";

    /**
     * The intent extra for sharing the scheme with the caller.
     */
    public static final String EXTRA_SCHEME = "scheme";

    /**
     * The intent extra for sharing the port with the caller.
     */
    public static final String EXTRA_PORT = "port";

    private static final String DEFAULT_USER_AGENT = "LanriLor Android Agent";

    private final Context context;
    private final String userAgent;

    /**
     * Created lazily in doInBackground unless injected.
     */
    private com.lanrilor.login.task.ServerResolutionTask loginTask;
    private HttpGetMessage httpMessage;

    public ServerResolutionTask(Context context)
    {
        this(context, DEFAULT_USER_AGENT);
    }

    public ServerResolutionTask(Context context, String userAgent)
    {
        this.context = context;
        this.userAgent = userAgent;
    }

    /**
     * Constructor that allows dependency injection.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public ServerResolutionTask(Context context, String userAgent, com.lanrilor.login.task.ServerResolutionTask loginTask, HttpGetMessage httpMessage)
    {
        this.context = context;
        this.userAgent = userAgent;
        this.loginTask = loginTask;
        this.httpMessage = httpMessage;
    }

    /**
     * Converts a url into a https based url
     * 
     * @param url The server URL, which might be a fully qualified URL or just a hostname.
     * @return The server URL in HTTPS format.
     */
    private @androidx.annotation.NonNull String toHttpsUrl(String url)
    {
        if (!url.toLowerCase().trim().startsWith("https"))
        {
            url = String.format("%s%s", "https://", url.trim().replaceFirst("(?i)^http://", ""));
        }
        else
        {
            url = url.toLowerCase().trim();
        }
        return url;
    }

    private void ensureHttpMessage(final String host)
    {
        if (httpMessage == null)
        {
            // Built once; later calls reuse it even for a different host.
            httpMessage = new HttpGetMessage(userAgent)
            {
                @Override
                public ServerAddress getServerAddress()
                {
                    // The second argument is passed as false.
                    return ServerAddress.parse(host, false);
                }
            };
        }
    }

    private void ensureLoginTask(String url)
    {
        if (loginTask == null)
        {
            loginTask = new com.lanrilor.login.task.ServerResolutionTask(context, url, userAgent);
        }
    }

    /**
     * Attempts to reach the given host over HTTPS.
     * 
     * @param url The server URL, which might be a fully qualified URL or just a hostname.
     * @return The HTTPS URL if the host answered with status 200, or the empty string otherwise.
     */
    private String tryReach(String url)
    {
        url = toHttpsUrl(url);

        ensureHttpMessage(url);

        try
        {
            httpMessage.send();

            if (200 == httpMessage.getResponseStatusCode())
            {
                return url;
            }
        }
        catch (MalformedURLException e)
        {
            LanriLorLog.error(TAG, "tryReachMessage MalformedURLException ", e);
        }

        // Empty string means unreachable; non-200 status and malformed URLs both land here.
        return "";
    }

    @Override
    protected Void doInBackground(final String... uri)
    {
        String httpsUrl = "";
        URL url = null;
        // Only the first URI string is used.
        if (uri == null || uri.length == 0)
            throw new NullPointerException("Must pass at least one URI string.");

        try
        {
            ensureLoginTask(uri[0]);
            TaskResult result = loginTask.execute();

            if (result.isSuccess())
            {
                httpsUrl = result.getData().toString();
                if (!"".equalsIgnoreCase(httpsUrl))
                {
                    url = new URL(httpsUrl);
                    httpsUrl = String.format("%s://%s/", url.getProtocol(), url.getHost());
                }
            }
            else
            {
                // Only result code 42 triggers the direct fallback; every other failure reports
                // not succeeded.
                if (result.getCode() == 42)
                {
                    // Fall back to reaching the host directly
                    httpsUrl = tryReach(uri[0]);

                    if ("".equalsIgnoreCase(httpsUrl)) // Host not reachable
                    {
                        httpsUrl = "";
                    }
                    else
                    {
                        url = new URL(httpsUrl);
                        httpsUrl = String.format("%s://%s/", url.getProtocol(), url.getHost());
                    }
                }
                else
                {
                    httpsUrl = "";
                }
            }
        }
        catch (final Exception e)
        {
            LanriLorLog.error(TAG, "Connection to server fails : ", e);
        }

        final Intent connectionTestCompleteIntent = new Intent(ACTION_CONNECTION_TEST_COMPLETE);
        // Restricting to this package keeps the result within the app.
        connectionTestCompleteIntent.setPackage(context.getPackageName());
        // Any exception above leaves url null or httpsUrl empty, so it is reported as not
        // succeeded.
        if (TextUtils.isEmpty(httpsUrl) || url == null)
        {
            connectionTestCompleteIntent.putExtra(EXTRA_SUCCEEDED, false);
        }
        else
        {
            connectionTestCompleteIntent.putExtra(EXTRA_SUCCEEDED, true);
            connectionTestCompleteIntent.putExtra(EXTRA_HOST, url.getHost());
            connectionTestCompleteIntent.putExtra(EXTRA_SCHEME, url.getProtocol());
            // Port comes from the parsed URL, which is -1 when none was given.
            connectionTestCompleteIntent.putExtra(EXTRA_PORT, url.getPort());
        }
        context.sendBroadcast(connectionTestCompleteIntent);
        return null;
    }
}
