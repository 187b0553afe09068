/*
 * Reads and writes one text file in a settings directory under the external storage root. The
 * constructors record the mounted state of the media and build the File object, creating its
 * folders up front. Later reads, writes and deletes use that File, and renames work inside the
 * same directory. The append flag chosen at construction decides whether writes add to the file or
 * replace it. I/O failures are logged or printed rather than thrown, so callers see an empty
 * string or an unchanged file.
 */
package com.mideria.myIDSecurityLibrary;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public final class ExternalStorage
{
    /**
     * This value is appended directly to the external storage root path, so it must start with a
     * slash.
     */
    private String mFileLocation = "/data/data/com.mideria.settings";

    private boolean mExternalStorageAvailable = false;
    private boolean mExternalStorageWriteable = false;

    private String mFileName = "user_specified_settingsV2.txt";
    private boolean mAppendToFile = false;

    private File mFile = null;

    public ExternalStorage() {
        checkExternalMedia();
        initialiseFile();
    }

    public ExternalStorage(String theFileName, boolean theAppendToFileFlag) {
        mAppendToFile = theAppendToFileFlag;
        mFileName = theFileName;
        checkExternalMedia();
        initialiseFile();
    }

    private void checkExternalMedia()
    {
        mExternalStorageAvailable = false;
        mExternalStorageWriteable = false;
        String storageState = Environment.getExternalStorageState();

        // MEDIA_MOUNTED allows reading and writing, and MEDIA_MOUNTED_READ_ONLY allows only
        // reading; any other state, such as unmounted or removed, leaves both flags false.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            // We can read and write the media
            mExternalStorageWriteable = true;
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            // to know is we can neither read nor write
            mExternalStorageWriteable = false;
            mExternalStorageAvailable = false;
        }

        Log.d("MainActivity", "\n\nExternal Media: readable="+mExternalStorageAvailable+" writable="+mExternalStorageWriteable);
    }

    public boolean isAvailableForRead() { return mExternalStorageAvailable; }

    public boolean isAvailableForWrite() { return mExternalStorageWriteable; }

    /**
     * Returns null when the file cannot be opened, for example if it does not exist yet, and
     * readData treats that as an empty result.
     */
    private FileInputStream getInputStream() {
        FileInputStream fileInputStream =null;

        try {
            fileInputStream = new FileInputStream(mFile);
        }
        catch (Exception e) {
            Log.e("Exception", "Get Input Stream failed: " + e.toString());
        }
        return fileInputStream;
    }

    private FileOutputStream getOutputStream(){
        FileOutputStream fileOutputStream = null;
        try {
            // With mAppendToFile false the file is truncated on open, so writeData replaces the
            // whole contents.
            fileOutputStream = new FileOutputStream(mFile, mAppendToFile);
        }
        catch (Exception e) {
            Log.e("Exception", "Get Output Stream failed: " + e.toString());
        }
        return fileOutputStream;
    }

    private void initialiseFile(){
        File sdCardDirectory = Environment.getExternalStorageDirectory();
        Log.i("MainActivity", "\nExternal file system root: "+sdCardDirectory);

        File settingsPathFile = new File(sdCardDirectory.getAbsolutePath() + mFileLocation);
        // Creates every missing parent folder so that the output streams can later create the file
        // itself.
        settingsPathFile.mkdirs();

        mFile = new File (settingsPathFile, mFileName);
    }

    public void deleteFile() {
        if( (mFile != null) && mFile.exists() ) {
            mFile.delete();
        }
    }

    private void writeLineToSDFile(final String textToAppend){
        if( mFile != null ) {
            try {
                // Opens a fresh stream on each call, so with the append flag false each writeLine
                // leaves only its own line in the file.
                FileOutputStream fileOutputStream = new FileOutputStream(mFile, mAppendToFile);
                PrintWriter myOutWriter = new PrintWriter(fileOutputStream);
                myOutWriter.println(textToAppend);
                myOutWriter.flush();
                myOutWriter.close();
                fileOutputStream.close();
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
                Log.e("MainActivity", "******* File not found. Did you" +
                        " add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.i("MainActivity", "\n\nFile written to "+mFile);
        }
    }

    public void moveFile(String inputPath, String inputFile) {

        File sdCardDirectory = Environment.getExternalStorageDirectory();
        // Both names are resolved inside the settings directory rather than relative to mFile, and
        // the rename is attempted only if the source exists.
        File fromFile = new File(sdCardDirectory.getAbsolutePath() + mFileLocation +"/"+ inputPath);
        if( fromFile.exists()) {
            File toFile = new File(sdCardDirectory.getAbsolutePath() + mFileLocation + "/" + inputFile);
            fromFile.renameTo(toFile);
        }
    }

    public String readData() {
        StringBuilder stringBuilder = new StringBuilder();
        String strLine = null;
        BufferedReader buffreader = null;
        InputStreamReader inputStreamReader = null;

        try {
            FileInputStream fileInputStream = getInputStream();
            if (fileInputStream != null) {
                inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");

                buffreader = new BufferedReader(inputStreamReader);
                // readLine strips line terminators and they are not re-added, so a file holding
                // the lines a and b reads back as ab.
                while ((strLine = buffreader.readLine()) != null) {
                    stringBuilder.append(strLine);
                }

                // Not reached when an exception is thrown; the finally block closes the stream then.
                inputStreamReader.close();
            }

        }
        catch (IOException e) {
            e.printStackTrace();
            // An I/O error discards any partial text, so the caller gets an empty string rather
            // than a truncated one.
            stringBuilder.setLength(0);
        }
        catch (Exception e) {
            Log.e("Exception", e.getMessage());
        }
        finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        strLine = stringBuilder.toString();

        return strLine;
    }

    public void writeData(String saveDataString) {
        try {
            FileOutputStream fOut = getOutputStream();
            if (fOut == null) {
                return;
            }
            // UTF-8 matches the charset that readData decodes with.
            OutputStreamWriter osw = new OutputStreamWriter(fOut, "UTF-8");
            try {
                osw.write(saveDataString);
            } finally {
                // Closing the writer flushes it and also closes the underlying FileOutputStream.
                osw.close();
            }
        }
        catch (IOException ioe) {
            Log.e("Exception", "File write failed: " + ioe.toString());
        }
    }

    public void writeLine(final String textToAppend){
        // Unlike writeData, this writes through a PrintWriter, which adds the platform line
        // separator after the text.
        writeLineToSDFile(textToAppend);
    }
}
