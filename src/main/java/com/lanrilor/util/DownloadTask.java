/*
 * Downloads a URI into an external storage file and announces the result with a broadcast. run
 * holds a partial wake lock, deletes any existing file for the url, gets an HTTP stream from
 * openStream and copies it with writeStream. It then releases the lock and calls
 * sendCompletionBroadcast. succeeded and filePath are set by writeStream (succeeded is also
 * cleared on exception), and the broadcast reads them, so it must run after the copy.
 */
package com.lanrilor.util;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.lanrilor.core.Preconditions;
import com.lanrilor.io.ExternalStorageFile;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;

public class DownloadTask implements Runnable
{
    
    private static final String TAG = "DownloadThread";
    private static final int BUFFER_SIZE = 4096;
    private static final String USER_AGENT_HEADER = "User-Agent";

    public static final String ACTION_DOWNLOAD_COMPLETE = "com.lanrilor.intent.action.DOWNLOAD_OPERATION_COMPLETE";
    public static final String EXTRA_SUCCEEDED = "succeeded";
    public static final String EXTRA_FILE_PATH = "file_path";
    public static final String EXTRA_DOWNLOAD_TOKEN = "download_token";

    private Context context;
    private String url;
    private URI uri;
    private String downloadToken;
    /**
     * Starts false, so a null stream or an early exception reports failure without further work.
     */
    private boolean succeeded = false;
    private String filePath = "";
    
    public DownloadTask(Context context, String url, URI uri, String downloadToken)
    {
        Preconditions.requireNonNull(context);
        Preconditions.requireNonNull(url);
        Preconditions.requireNonNull(uri);
        Preconditions.requireNonNull(downloadToken);

        this.context = context;
        this.url = url;
        this.uri = uri;
        this.downloadToken = downloadToken;
    }

    private void writeStream(ExternalStorageFile file, InputStream stream) throws IOException
    {
        byte[] buf;
        int length;

        // openStream returns null for a non-200 response or a malformed URL; returning here leaves
        // succeeded false.
        if (stream == null)
        {
            return;
        }

        buf = new byte[BUFFER_SIZE];
        // length is passed on so a short final read writes only the bytes it filled, not the rest
        // of the 4096-byte buffer.
        while ((length = stream.read(buf)) != -1)
        {
            if (!file.writeBytes(buf, length, true))
            {
                LanriLorLog.warn("Unable to write the received bytes from the server to the file.");
                succeeded = false;
                return;
            }
        }
        // Reached only when every chunk was written, so filePath is set only for a complete copy.
        succeeded = true;
        filePath = file.getFilePath();
    }

    public void sendCompletionBroadcast()
    {
        final Intent downloadCompleteIntent = new Intent(ACTION_DOWNLOAD_COMPLETE);
        downloadCompleteIntent.putExtra(EXTRA_DOWNLOAD_TOKEN, downloadToken);
        downloadCompleteIntent.putExtra(EXTRA_SUCCEEDED, isSucceeded());
        // The file path extra is present only on success, so receivers should check
        // EXTRA_SUCCEEDED first.
        if (isSucceeded())
        {
            downloadCompleteIntent.putExtra(EXTRA_FILE_PATH, getFilePath());
        }
        context.sendBroadcast(downloadCompleteIntent);
    }

    public InputStream openStream() throws IOException
    {
        InputStream is = null;
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setRequestProperty(USER_AGENT_HEADER, "LanriLor");
            // Only status 200 yields a stream; any other code, such as 404, is logged and null is
            // returned.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                is = connection.getInputStream();
            }
            else
            {
                LanriLorLog.error(TAG, "Response code is: " + connection.getResponseCode());
            }
        }
        catch (MalformedURLException mue)
        {
            // Only a malformed URL is caught here; other IOExceptions reach the catch in run,
            // which clears succeeded.
            LanriLorLog.error(TAG, "Exception due to improper download URL");
        }
        finally
        {
            if (connection != null && is == null)
            {
                // The connection stays open when a stream is returned so the caller can read it.
                connection.disconnect();
            }
        }
        return is;
    }

    public boolean isSucceeded()
    {
        return succeeded;
    }

    public String getFilePath()
    {
        return filePath;
    }

    @Override
    public void run()
    {
        PowerManager.WakeLock wl = null;

        try
        {
            // Keep the CPU awake while the download runs.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LanriLor");
            wl.acquire();

            ExternalStorageFile file = new ExternalStorageFile(context, url, null);
            // Removing an earlier file for the same url means the download does not keep its old
            // content.
            if (file.fileExists())
            {
                file.deleteFile();
            }
            InputStream stream = openStream();
            try
            {
                writeStream(file, stream);
            }
            finally
            {
                // Closes the stream even when writeStream fails or throws.
                IoUtils.closeQuietly(stream);
            }
        }
        catch (Exception e)
        {
            LanriLorLog.error("Error in completing download.", e);
            succeeded = false;
        }
        finally
        {
            if (wl != null)
            {
                wl.release();
            }

            // In finally so listeners are told of failures as well as successes, after the wake
            // lock is released.
            sendCompletionBroadcast();
        }
    }
}
