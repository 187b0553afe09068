package com.lanrilor.io;

import android.content.Context;
import android.os.Environment;

import com.lanrilor.core.Preconditions;
import com.lanrilor.util.IoUtils;
import com.lanrilor.util.LanriLorLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Provides file IO to external storage.
 * 
 */
public class ExternalStorageFile {

    private Context context;
    private String fileName;
    private String subDirectory;
    private File file;
    private String mediaState;

    /**
     * Constructor.
     * 
     * @param context
     *            the context
     * @param fileName
     *            the filename, must provide an extension; cannot be null or the empty string.
     * @param subDirectory
     *            the sub directory; can be null or the empty string.
     */
    public ExternalStorageFile(Context context, String fileName, String subDirectory) {
        Preconditions.requireNonNull(context);
        Preconditions.requireNonEmpty(fileName);

        this.context = context;
        this.fileName = fileName;
        this.subDirectory = subDirectory;
    }

    /**
     * Deletes the file.
     * 
     * @return true if the file is successfully deleted, else false.
     */
    public boolean deleteFile() {
        boolean success = false;

        if (isMediaWritable()) {
            File storageFile = getFile();

            // Successful if the file doesn't exist, or successfully deletes
            success = !storageFile.exists() || storageFile.delete();
        }

        return success;
    }

    /**
     * Indicates if the file exists.
     * 
     * @return true if the file exists, else false.
     */
    public boolean fileExists() {
        return isMediaReadable() && getFile().exists();
    }

    /**
     * Gets the absolute file path of the file, if it were to exist.
     * 
     * @return Absolute file path string.
     */
    public String getFilePath() {
        return getFile().getAbsolutePath();
    }

    /**
     * Gets the file.
     * 
     * @return the file.
     */
    public File getFile() {
        if (file == null) {
            file = new File(this.context.getExternalFilesDir(subDirectory), this.fileName);
        }

        return file;
    }

    /**
     * Gets the media state of the external storage from the Environment.getExternalStorageState() method.
     * 
     * @return the media state of external storage.
     */
    public String getMediaState() {
        if (mediaState == null) {
            mediaState = Environment.getExternalStorageState();
        }
        return mediaState;
    }

    /**
     * Gets the name of the file.
     * 
     * @return the name of the file.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Determines if the external storage media is readable from a file perspective or not. Either a
     * read/write or read only state.
     * 
     * @return true if media is in a readable state, else false.
     */
    public boolean isMediaReadable() {
        String state = getMediaState();

        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Determines if the external storage media is in a read/writeable state.
     * 
     * @return true if the media is in a writable state, else false.
     */
    public boolean isMediaWritable() {
        String state = getMediaState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Writes bytes to the file.
     * 
     * @param buffer
     *            the byte[] buffer to write to disk.
     * @param length
     *            the number of bytes to write to disk from the buffer.
     * @param append
     *            indicates if the bytes should be appended to the current file; false overwrites the
     *            existing file.
     * @return true if the file was created and written to disk.
     */
    public boolean writeBytes(byte[] buffer, int length, boolean append) {
        Preconditions.requireNonNull(buffer);

        boolean isSuccessful = false;

        if (isMediaWritable()) {
            File file = getFile();
            FileOutputStream fos = null;

            try {
                String.format("Attempting to write to file %s.", file.getAbsoluteFile());
                fos = new FileOutputStream(file, append);

                fos.write(buffer, 0, length);
                fos.flush();

                isSuccessful = true;
            }
            catch (FileNotFoundException fnfe) {
                LanriLorLog.error(String.format("The file at %s could not be found.", file.getAbsoluteFile()), fnfe);
            }
            catch (IOException ioe) {
                LanriLorLog.error(String.format("Error in writing file at %s", file.getAbsoluteFile()), ioe);
            }
            finally {
                IoUtils.closeQuietly(fos);
            }
        }
        else { // writing to external media is not possible
            LanriLorLog.warn("Attempted to write to the external media, but it is unavailable");
        }

        return isSuccessful;
    }
}
