/*
 * Reads, writes and deletes files in the app's private storage through Context, using only the
 * name of the given File. The File's parent directory is ignored, so two Files with the same name
 * but different directories share one stored file.
 */
package com.lanrilor.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utility class to handle file read/write for persistent storage.
 */
public final class FileUtil
{
    public static void deleteFile(Context context, File aFile)
    {
        context.deleteFile(aFile.getName());
    }

    public static byte[] readFileBytes(Context context, File aFile)
            throws FileNotFoundException, IOException
    {
        byte[] bytes;
        FileInputStream in = null;
        ByteArrayOutputStream bout = null;

        try
        {
            in = context.openFileInput(aFile.getName());
            bout = new ByteArrayOutputStream(512);

            byte[] buff = new byte[512];
            int bytesRead;
            // Copies the file in 512-byte chunks until read returns -1, so the result holds the
            // whole file. A missing file surfaces as FileNotFoundException from openFileInput.
            while((bytesRead = in.read(buff)) != -1)
            {
                bout.write(buff, 0, bytesRead);
            }

            bytes = bout.toByteArray();
        }
        finally
        {
            // Both streams are closed here even when reading fails, before the exception reaches
            // the caller.
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(bout);
        }

        return bytes;
    }

    /**
     * Writes to the app's private file with the same name as aFile. MODE_PRIVATE replaces the
     * contents of an existing file.
     */
    public static void writeFileBytes(Context context, File aFile, byte[] bytes)
            throws FileNotFoundException, IOException
    {
        FileOutputStream out = null;

        try
        {
            out = context.openFileOutput(aFile.getName(), Context.MODE_PRIVATE);
            out.write(bytes);
            out.flush();
        }
        finally
        {
            IoUtils.closeQuietly(out);
        }
    }
}
