/*
 * Downloads a response body into a named file in the app's files directory, optionally resuming
 * from a byte offset. Constructors require a non-empty file name and a non-null context and
 * address, and they turn a negative offset into zero. When the offset is positive,
 * getCustomHttpHeaders asks for the rest with a Range header, and translateServerResponse writes
 * the received bytes starting at that same offset. After writing, the file is made readable by all
 * users and onResponse is called with an empty array.
 */
package com.lanrilor.net;

import android.content.Context;

import com.lanrilor.core.Preconditions;
import com.lanrilor.util.LanriLorLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Handle file download messages.
 */
public class DownloadMessage extends HttpGetMessage
{
    private static final int BUFFER_SIZE = 2048;
    private String fileName = null;
    private ServerAddress serverAddress = null;
    private long resumeOffset = 0;
    private Context context = null;

    public DownloadMessage(String sUrl, Context context, ServerAddress serverAddress, String fileName)
    {
        super(sUrl);

        Preconditions.requireNonEmpty(fileName);
        Preconditions.requireNonNull(context);
        Preconditions.requireNonNull(serverAddress);

        this.fileName = fileName;
        this.serverAddress = serverAddress;
        this.context = context;
        this.resumeOffset = 0;
    }

    /**
     * Download file with offset
     *
     * @param sUrl
     * @param context
     * @param serverAddress
     * @param fileName
     * @param offset
     */
    public DownloadMessage(String sUrl, Context context, ServerAddress serverAddress, String fileName, long offset)
    {
        super(sUrl);

        Preconditions.requireNonEmpty(fileName);
        Preconditions.requireNonNull(context);
        Preconditions.requireNonNull(serverAddress);

        this.fileName = fileName;
        this.serverAddress = serverAddress;
        this.context = context;
        // An offset of -5, for example, becomes 0, which means a full download that replaces any
        // existing file.
        this.resumeOffset = offset > 0 ? offset : 0;
    }

    /**
     * Obtain the current timeout to connect to the server.
     *
     * @return the timeout in milliseconds.
     */
    @Override
    protected int getConnectionTimeout()
    {
        // 60 Second timeout to connect to server
        return 60000;
    }

    @Override
    protected Map<String, String> getCustomHttpHeaders()
    {
        if (this.resumeOffset <= 0)
            return Collections.emptyMap(); // Use the one unmodifiable global singleton instead of creating new ones every
        // time.
        HashMap<String, String> customContentTypeMap = new HashMap<String, String>();
        // Offset 1000 gives bytes=1000-, which asks for byte 1000 to the end and matches the seek
        // in translateServerResponse.
        customContentTypeMap.put("Range", "bytes=" + this.resumeOffset + "-");
        return customContentTypeMap;
    }

    @Override
    public ServerAddress getServerAddress()
    {
        return this.serverAddress;
    }

    @Override
    protected int getSoTimeout()
    {
        // 90 Second timeout to wait for data
        return 90000;
    }

    @Override
    protected void translateServerResponse(InputStream stream) throws IOException
    {
        InputStream in = null;
        byte buffer[] = new byte[BUFFER_SIZE];
        File file = null;
        RandomAccessFile oSavedFile = null;

        try
        {
            file = new File(this.context.getFilesDir().toString() + "/" + this.fileName);

            // RandomAccessFile in rw mode does not truncate, so a fresh download deletes the old
            // file first to avoid leaving stale bytes past the new end.
            if (file.exists() && this.resumeOffset == 0)
            {
                file.delete();
            }

            in = new BufferedInputStream(stream);
            oSavedFile = new RandomAccessFile(file, "rw");
            int read = 0;

            if (this.resumeOffset > 0)
            {
                oSavedFile.seek(this.resumeOffset);
            }

            //Data can be passed in chunks or all at once
            do
            {
                // read returns -1 at end of stream, which ends the loop; each chunk of up to 2048
                // bytes is written straight after the previous one.
                read = in.read(buffer, 0, BUFFER_SIZE);
                if (read < 0)
                    break;
                oSavedFile.write(buffer, 0, read);
            }
            while (true);
        }
        catch (Exception eFile)
        {
            LanriLorLog.error("An i/o exception occurred on " + this.fileName, eFile);
            // Any failure is logged and rethrown as an IOException, with other exception types
            // wrapped, so the onResponse call below is not reached.
            throw eFile instanceof IOException ? (IOException) eFile : new IOException(eFile);
        }
        finally
        {
            if (oSavedFile != null)
            {
                oSavedFile.close();
                oSavedFile = null;
            }

            if (in != null)
            {
                in.close();
                in = null;
            }

            try
            {
                // setReadable with ownerOnly false grants read access to all users. It runs
                // whenever the file exists, even after a failed download.
                if (file != null && file.exists())
                    file.setReadable(true, false);
            }
            catch (Exception eReset)
            {
                LanriLorLog.error("Error setting read permissions on " + this.fileName, eReset);
            }
        }

        // The body already sits in the file, so an empty array is passed instead of the data.
        onResponse(new byte[0]);
    }
}
