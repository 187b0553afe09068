package com.lanrilor.sdk.logging;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 *  This is the Class that manages the writing of logs and the truncation of the log file
 *  It is used by the SdkLog class internally
 *
 */
@Deprecated
public class LogFileWriter
{
    protected LogFileWriter( Context context ){
        appContext = context.getApplicationContext();
    }

    private static LogFileWriter instance = null;
    private static Context appContext = null;
    /**
     * Cache size that triggers an asynchronous flush when it is reached.
     */
    private static final int MAX_CACHED_ENTRIES = 50;
    /**
     * Raised while a flush is writing and lowered when it completes; it only reports state and
     * blocks nothing.
     */
    private static boolean flushing = false;

    public static final long MAX_LOG_BYTES = 1 * 1024 * 1024;  //Max size of the Log file is 1 MB

    /**
     * Vector makes single add and clear calls synchronized, but a size check followed by an add is
     * not atomic.
     */
    private static Vector<LogEntry> cachedEntries = new Vector<LogEntry>(MAX_CACHED_ENTRIES);
    private static LogEntry[] cachedArray = null;

    private static int timedLevel = Log.DEBUG;

    // Log file writer objects
    public static OutputStreamWriter logWriter = null;
    public static OutputStreamWriter timedWriter = null;

    //Method to handle clearing and re-init of instance
    private void clearInstance(){
        instance = null;
    }

    static void initLogFiles(){
        openLogFiles();
    }

    /**
     *  Utility method to effectively initialize file streams for every write.
     *  Closed on write completion
     */
    private static void openLogFiles()
    {
        if (appContext == null){
            return;
        }

        try{
            // MODE_APPEND keeps earlier contents, because the stream is reopened for each write
            // batch.
            FileOutputStream outputStream = appContext.openFileOutput( "awlog.txt", Context.MODE_APPEND );
            logWriter = new OutputStreamWriter( outputStream );

            if ( SdkLog.isTimedLogging() ){
                openTimedLogFile( timedLevel );
            }
        }
        catch (FileNotFoundException fnfe){
            Log.e("LanriLorSDK", "Error in creating the Log file!", fnfe);
        }
    }

    public static void openTimedLogFile( int setLevelOption ){
        if (appContext == null){
            return;
        }

        try{
            setTimedLevel( setLevelOption );

            // MODE_PRIVATE truncates, so each open of the timed file starts it empty.
            FileOutputStream outputStream = appContext.openFileOutput( "awlog_timed.txt", Context.MODE_PRIVATE );
            timedWriter = new OutputStreamWriter( outputStream );
        }
        catch (FileNotFoundException fnfe){
            Log.e("LanriLorSDK", "Error in creating the Log file!", fnfe);

        }
    }

    /**
     * Instantiate a single instance of the log file writer.
     *
     * @return a current or newly created log file writer instance.
     */
    public static synchronized LogFileWriter getInstance(Context context){
        if (instance == null) {
            instance = new LogFileWriter(context);
        }

        return instance;
    }

    /**
     * The initialization state of the {@link LogFileWriter} instance.
     *
     * @return true if the logging instance is not null.
     */

    public static boolean isInitialized(){
        return (instance != null);
    }

    public static void setTimedLevel( int newLevel ){
        timedLevel = newLevel;
    }

    /**
     *  Function for truncating the log file after it exceeds the max allowed limit
     *
     * @param maxLimit the number of bytes to keep at the end of the log file
     */
    public static void truncateLogFile( long maxLimit ) {
        if (appContext == null){
            return;
        }

        File logFile = new File(appContext.getFilesDir() + File.separator + "awlog.txt");
        // Example: a 1,572,864-byte file with a 1,048,576-byte limit gives 524,288 bytes to drop
        // from the front.
        long bytesAfterMark = Math.max(logFile.length() - maxLimit, 0);

        if (bytesAfterMark > 0){
            try {
                RandomAccessFile raf = new RandomAccessFile(logFile, "rwd");
                // The buffer is 10 bytes longer than the limit and is written in full; setLength
                // then cuts the file back to maxLimit. The limit must fit in an int.
                byte[] buffer = new byte[(int)(10 + maxLimit)];
                raf.seek(bytesAfterMark);
                // the whole blob stays in buffer
                raf.read(buffer, 0, (int)maxLimit);
                raf.seek(0);
                raf.write(buffer);
                raf.setLength(maxLimit);
                raf.close();
            }
            catch (FileNotFoundException fnfe){
                Log.e("LanriLorSDK", "Error in finding to log file!", fnfe);
            }
            catch (IOException e){
                Log.e("LanriLorSDK", "Error in writing to log file!", e);
            }
            catch (IndexOutOfBoundsException iobe){
                Log.e("LanriLorSDK", "Error in reading the log file for truncating!", iobe);
            }
        }
    }

    /************ Methods to handle Caching of the LogEntries (synchronously) ********/

    public boolean addEntry( LogEntry newEntry ){
        boolean successful = false;

        // When the cache is full it is handed off first, so the new entry always fits.
        if ( cachedEntries.size() < MAX_CACHED_ENTRIES ){
            successful = cachedEntries.add( newEntry );
        }
        else{
            //We need to flush the cache to file first;
            flushCachedEntries();

            successful = cachedEntries.add( newEntry );
        }

        return successful;
    }

    /**
     *  Method for triggering the Async writing and Flushing any cached entries
     */
    public void flushCachedEntries(){

        if ( isInitialized() ){
            if ( cachedEntries.isEmpty() ){
                return;
            }
            else{
                LogEntry[] values = {};
                // The snapshot and clear are separate steps; an entry added between them would be
                // lost.
                cachedArray = cachedEntries.toArray( values );
                cachedEntries.clear();
                flushing = true;

                // Writing runs on an AsyncTask; onPostExecute later closes the shared writers on
                // the main thread.
                instance.new LogWriteTask().execute(cachedArray);
            }
        }
    }

    public boolean isFlushing(){
        return flushing;
    }

    public void writeCachedEntries(){
        if ( ! isInitialized() ){
            return;
        }

        if ( cachedEntries.isEmpty() ){
            return;
        }

        LogEntry[] values = {};
        LogEntry[] entries = cachedEntries.toArray( values );
        cachedEntries.clear();

        // This path writes on the calling thread and shares the static writers with any
        // LogWriteTask.
        flushing = true;

        try{
            openLogFiles();

            for ( LogEntry nextEntry : entries){
                logWriter.write( nextEntry.toString() );
                logWriter.flush();

                if ( SdkLog.isTimedLogging() ){
                    // Android levels rise with severity, so only entries at or above timedLevel
                    // reach the timed file.
                    if (timedLevel <= nextEntry.getLevel()){
                        timedWriter.write( nextEntry.toString() );
                        timedWriter.flush();
                    }
                }
            }

            logWriter.close();
            logWriter = null;

            if ( SdkLog.isTimedLogging() ){
                timedWriter.close();
                timedWriter = null;
            }

            // Truncation runs after the writers close, so the appended data is counted.
            truncateLogFile( MAX_LOG_BYTES );
        }
        catch (IOException ioe){
            Log.e("LanriLorSDK", "writeCachedLogsToFile : Error in writing to log file!", ioe);
        }

        flushing = false;
    }

    private class LogWriteTask extends AsyncTask<LogEntry, Void, String>
    {
        @Override
        protected String doInBackground(LogEntry... params){
            try{
                flushing = true;

                // Reopens the files on every batch; the timed file is truncated again if timed
                // logging is on.
                initLogFiles();

                for (LogEntry nextLog : params){
                    logWriter.write(nextLog.toString());
                    logWriter.flush();

                    if ( SdkLog.isTimedLogging() ){
                        if (timedLevel <= nextLog.getLevel()){
                            timedWriter.write( nextLog.toString() );
                            timedWriter.flush();
                        }
                    }
                }

                return "SUCCESS";
            }
            catch (IOException ioe){
                Log.e("LanriLorSDK", "Error in writing to log file!", ioe);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result){
            try{
                logWriter.flush();
                logWriter.close();

                if ( SdkLog.isTimedLogging() ){
                    timedWriter.flush();
                    timedWriter.close();
                }

                truncateLogFile(MAX_LOG_BYTES);
            }
            catch (IOException ioe){
                Log.e("LanriLorSDK", "Error in writing to log file!", ioe);
            }

            flushing = false;

            // A null result means doInBackground hit an IOException.
            if (result == null){
                Log.e("LanriLorSDK", "Error in writing to log file!");
            }
        }
    }
}
