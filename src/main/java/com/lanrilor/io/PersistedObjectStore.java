/*
 * Reads and writes Java-serialized objects as named files in the app's private file storage, using
 * the caller's Context to resolve names. load returns null when the file is absent or reading
 * fails. save deletes any existing file, then writes and flushes the object. deleteFile removes
 * the file if it exists. All three methods are static synchronized, so concurrent calls share one
 * class lock, and exceptions are logged rather than thrown.
 */
package com.lanrilor.io;

import android.content.Context;

import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.IoUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PersistedObjectStore {

    /**
     * Load a previously persisted file
     * @param filename - full filename
     * @param context - caller context
     * @return the object stored in the file
     */
    public synchronized static Serializable load(final String filename,
                                                 final Context context) {
        // Stays null unless readObject completes, so every failure path returns null to the
        // caller.
        Serializable serializable = null;

        FileInputStream fis         = null;
        ObjectInputStream ois         = null;

        try {
            // getFileStreamPath resolves the name inside the app's files directory; a missing file
            // returns null before any stream is opened.
            if (!context.getFileStreamPath(filename).exists()) {
                String.format("File not found; %s ", context.getFileStreamPath(filename));
                return null;
            }
            fis = context.openFileInput(filename);

            if (fis != null) {
                ois = new ObjectInputStream(fis);
                // A stored class that can't be resolved, or an object that isn't Serializable,
                // raises an exception that is caught below, so the result stays null.
                serializable =(Serializable)ois.readObject();
            }
        }
        catch(final Exception e) {
            LanriLorLog.error("Exception while persisting call capture cache", e);
        }
        finally {
            // Runs on every path, including the early return for a missing file, when both streams
            // are still null.
            IoUtils.closeQuietly(fis);
            IoUtils.closeQuietly(ois);
            String.format("cache is live from file store: %s", filename);
        }

        return serializable;
    }


    /**
     * Persist an object to file 'filename', replacing any existing file
     *
     * @param filename - full filename
     * @param ref - object to store
     * @param context - caller context
     */
    public synchronized static void save(final String filename,
                                         final Serializable ref,
                                         final Context context) {

        FileOutputStream fos = null;

        ObjectOutputStream oos = null;

        try {
            // An existing file is deleted first; even if deletion fails, openFileOutput in
            // MODE_PRIVATE truncates the file, so the old content is still replaced.
            if (context.getFileStreamPath(filename).exists()) {
                final boolean deleted = context.deleteFile(filename);
                if (!deleted) {
                    String.format("File %s couldnt be deleted", context.getFileStreamPath(filename));
                }
            }

            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);

            //Overwrite and flush
            oos.writeObject(ref);
            // Flushing pushes buffered serialized bytes into the file stream before the streams
            // are closed in the finally block.
            oos.flush();
        }
        catch(final Exception e) {
            LanriLorLog.error("Exception while persisting call capture cache", e);
        }
        finally {
            try{
                // The object stream closes before the file stream it wraps, so its buffered bytes
                // reach the file first; a close failure is logged, not rethrown.
                if (oos != null)
                    oos.close();
                if (fos != null)
                    fos.close();
            }
            catch(final Exception e) {
                LanriLorLog.error("Exception while persisting cache - stream closures", e);
            }

            String.format("cache is saved to file store: %s", filename);
        }

    }


    /**
     * Delete file 'filename'
     *
     * @param filename - full filename
     * @param context - caller context
     */
    public synchronized static void deleteFile(final String filename,
                                               final Context context) {

        // A missing file is a no-op, and a failed delete is not reported to the caller.
        if (context.getFileStreamPath(filename).exists()) {
            final boolean deleted = context.deleteFile(filename);
            if (!deleted) {
                String.format("File %s couldnt be deleted", context.getFileStreamPath(filename));
            }
        }
    }
}
