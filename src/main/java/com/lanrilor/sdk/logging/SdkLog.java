package com.lanrilor.sdk.logging;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.lanrilor.log.SDKLogManager;
import com.lanrilor.util.LanriLorLog;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The SDK Logging class.
 *
 * Forwards log statements to {@link LanriLorLog} and gives access to the log file written by
 * {@link LogFileWriter}.
 *
 * Before reading the log file, initialize this class using {@link #getInstance(Context)} so that
 * it holds the application {@link Context}.
 */
@Deprecated
public class SdkLog {

	//region Static Variable fields
	
	/**
	 * The SDK logging instance representation.
	 */
	private static SdkLog instance = null;
	
	
	/**
	 * The application {@link Context}.
	 */
	private static Context appContext;
	
	
	/**
	 * The SDK Default tag.
	 */
	private static String tag = "LanriLor";
	
	/**
	 *  The File Writer for the Logging
	 */
	private static LogFileWriter fileWriter;
	
	/**
	 * Prefix that marks method entry and exit lines.
	 */
	private static final String METHOD_SEPARATOR = "-----";
	private static boolean timedLogging = false;
	
	//endregion
	
	
	//region Public Log Statements
	
	/**
	 * Log with a VERBOSE level
	 *
	 * @param message the message to log.
	 *
	 * @return always 1.
	 */
	public static int logVerbose(String message){
		// Verbose messages are discarded; the method only returns 1.
		return logIgnored(SdkLog.tag, message, null);
	}
	
	/**
	 * Log with a VERBOSE level and allows for component tagging.
	 *
	 * @param tag     the tagged component for the log statement.
	 * @param message the message to log.
	 *
	 * @return always 1.
	 */
	public static int logVerboseTagged(String tag, String message){
		return logIgnored(tag, message, null);
	}
	
	/**
	 * Log with a VERBOSE level for a {@link Throwable} object.
	 *
	 * @param message to log be logged.
	 * @param stackTrace the stack trace object.
	 *
	 * @return always 1.
	 */
	public static int logVerboseThrowable(String message, Throwable stackTrace){
		return logIgnored(SdkLog.tag, message, stackTrace);
	}
	
	/**
	 * Log with a INFO level
	 *
	 * @param message the message to log.
	 *
	 * @return always 1.
	 */
	public static int logInfo(String message){
		return logInfoFull(SdkLog.tag, message, null);
	}
	
	/**
	 *  Log with a INFO level and allows for component tagging.
	 *
	 * @param tag     the tagged component for the log statement.
	 * @param message the message to log.
	 *
	 * @return always 1.
	 */
	public static int logInfoTagged(String tag, String message){
		return logInfoFull(tag, message, null);
	}
	
	/**
	 * Log with a INFO level for a {@link Throwable} object. Tag is set to the default tag.
	 *
	 * @param message to log be logged.
	 * @param stackTrace the stack trace object.
	 *
	 * @return always 1.
	 */
	public static int logInfoThrowable(String message, Throwable stackTrace){
		return logInfoFull(SdkLog.tag, message, stackTrace);
	}
	
	/**
	 * Log a WhatATerribleFailure {@code WTF} which is equivalent to {@link Log#wtf(String, String)}
	 *
	 * @param tag     tagged component for the log statement.
	 * @param message the message to be logged.
	 *
	 * @return the result of {@link Log#wtf(String, String)}.
	 */
	public static int logWtf(String tag, String message){
		return Log.wtf(tag, message);
	}
	
	/**
	 * Log a WhatATerribleFailure {@code WTF} which is equivalent to {@link Log#wtf(String, String, Throwable)}
	 *
	 * @param tag    tagged component for the log statement.
	 * @param message the message to be logged.
	 * @param stackTrace the stack trace object.
	 *
	 * @return the result of {@link Log#wtf(String, String, Throwable)}.
	 */
	public static int logWtfFull(String tag, String message, Throwable stackTrace){
		return Log.wtf(tag, message, stackTrace);
	}
	
	/**
	 * Log a WhatATerribleFailure {@code WTF} for a {@link Throwable} content.
	 *
	 * @param tag tagged component for the log statement.
	 * @param stackTrace the stack trace object.
	 *
	 * @return the result of {@link Log#wtf(String, Throwable)}.
	 */
	public static int logWtfThrowable(String tag, Throwable stackTrace){
		return Log.wtf(tag, stackTrace);
	}
	//endregion
	
	
	//region Protected Constructor
	/**
	 * Initialize the SDK log writer
	 */
	protected SdkLog(Context context){
		// With a null context the static context and writer keep their earlier values, possibly
		// still null.
		if (context == null){
			return;
		}
		
		// Only the application context is kept, so an activity passed in is not retained.
		appContext = context.getApplicationContext();
		fileWriter = LogFileWriter.getInstance(context);
	}
	//endregion
	
	
	/**
	 * Clears the SDK logging instance.
	 */
	private void clearInstance(){
		instance = null;
	}
	
	
	//region Public Log Statements
	/**
	 * Log with a DEBUG level
	 *
	 * @param message the message to log.
	 *
	 * @return always 1.
	 */
	public static int logDebug(String message){
		return logIgnoredDebug(SdkLog.tag, message, null);
	}
	
	/**
	 * Log with a DEBUG level and allows for component tagging.
	 *
	 * @param tag     the tagged component for the log statement.
	 * @param message the message to log.
	 *
	 * @return always 1.
	 */
	public static int logDebugTagged(String tag, String message){
		return logIgnoredDebug(tag, message, null);
	}
	
	/**
	 * Log with a DEBUG level for a {@link Throwable} object. Tag is set to the default tag.
	 *
	 * @param message to log be logged.
	 * @param stackTrace the stack trace object.
	 *
	 * @return always 1.
	 */
	public static int logDebugThrowable(String message, Throwable stackTrace){
		return logIgnoredDebug(SdkLog.tag, message, stackTrace);
	}
	
	/**
	 * Log with a WARN level.
	 *
	 * @param message the message to log.
	 *
	 * @return always 1.
	 */
	public static int logWarn(String message){
		return logWarnFull(SdkLog.tag, message, null);
	}
	
	/**
	 * Log with a WARN level and allows for component tagging.
	 *
	 * @param tag     the tagged component for the log statement.
	 * @param message the message to log.
	 *
	 * @return always 1.
	 */
	public static int logWarnTagged(String tag, String message){
		return logWarnFull(tag, message, null);
	}
	
	/**
	 * Log with a WARNING level for a {@link Throwable} object.
	 *
	 * @param message to log be logged.
	 * @param stackTrace the stack trace object.
	 *
	 * @return always 1.
	 */
	public static int logWarnThrowable(String message, Throwable stackTrace){
		return logWarnFull(SdkLog.tag, message, stackTrace);
	}
	
	/**
	 * Logs the message for entering a method.
	 *
	 * @param methodName the method which the logging is designed for.
	 */
	public static void logMethodEntry(String methodName){
		// The format gives "----- name  entered.", with two spaces, because the suffix also begins
		// with one.
		logDebug(String.format("%s %s %s", SdkLog.METHOD_SEPARATOR, methodName, " entered."));
	}
	
	/**
	 * Logs the message for exiting a method.
	 *
	 * @param methodName the method which the logging is designed for.
	 */
	public static void logMethodExit(String methodName){
		logDebug(String.format("%s %s %s", SdkLog.METHOD_SEPARATOR, methodName, " exited."));
	}
	
	/**
	 * Writes the cached entries to the log file and returns a read-only {@link ParcelFileDescriptor} for the active log file.
	 *
	 * @return the file descriptor of the active log file if the logging was initialized and the file exists. Otherwise null.
	 */
	public static ParcelFileDescriptor openLogFile(){
		String logFilename;
		File file;
		// The name matches the files LogFileWriter opens: awlog_timed.txt in timed mode, awlog.txt
		// otherwise.
		if ( ! SdkLog.isTimedLogging() ){
			logFilename = "awlog.txt";
			// appContext must already be set by getInstance; it is dereferenced before the
			// initialization check.
			file = new File(appContext.getFilesDir() + File.separator + logFilename);
			
		}else{
			logFilename = "awlog_timed.txt";
			file = new File(appContext.getFilesDir() + File.separator + logFilename);
		}
		Log.i( "LanriLorSDK", "Path to the Log file is : " + file.getAbsolutePath() );
		
		ParcelFileDescriptor pfd = null;
		// Without an instance nothing is flushed or opened and null is returned.
		if (isInitialized()) {
			try {
				//Flush any cached entries
				fileWriter.writeCachedEntries();
				
				// A missing file gives null, not an exception.
				if (file.exists()){
					pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
				}
				Log.i("LanriLorSDK", "PFD is : " + (pfd == null ? "NULL" : "NOT NULL"));
				
			}catch (FileNotFoundException fnfe){
				Log.e("LanriLorSDK", "Error in finding the Log file!", fnfe);
			}catch (Exception e){
				Log.e("LanriLorSDK", "Error in writing to the Log file!", e);
			}
		}
		return pfd;
	}
	
	//endregion
	
	
	//region Getter/Setter methods
	public static String getStackTraceText(Throwable throwable){
		return Log.getStackTraceString(throwable);
	}
	
	/**
	 * Get the default SDK tag.
	 *
	 * @return the default tag used for logging statements.
	 */
	public static String getTag(){
		return SdkLog.tag;
	}
	
	/**
	 * The initialization state of the {@link SdkLog} instance.
	 *
	 * @return true if the logging instance is not null.
	 */
	public static boolean isInitialized(){
		return instance != null;
	}
	
	/**
	 * Sets the logging level.
	 *
	 * @param level the log level passed to the SDK log manager.
	 */
	public static void setLogLevel(int level){
		SDKLogManager.INSTANCE.setLogLevel(level);
	}
	
	public static void setTag(String newTag ){
		SdkLog.tag = newTag;
	}
	
	public static boolean isTimedLogging(){
		return timedLogging;
	}
	
	public static void setTimedLogging(boolean state){
		timedLogging = state;
	}
	//endregion
	
	
	//region Error/Fatal/Assert
	
	/**
	 * Logs with an ERROR level.
	 *
	 * @param message the message to log.
	 *
	 * @return always 1.
	 */
	public static int logError(String message)
	{
		return logErrorFull(SdkLog.tag, message, null);
	}
	
	/**
	 * Logs with an ERROR level and allows for component tagging.
	 *
	 * @param tag     the tagged component for the log statement.
	 * @param message the message to log.
	 *
	 * @return always 1.
	 */
	public static int logErrorTagged(String tag, String message){
		return logErrorFull(tag, message, null);
	}
	
	/**
	 * Logs with an ERROR level for a {@link Throwable} object. Tag is set to the default tag.
	 *
	 * @param message to log be logged.
	 * @param stackTrace the stack trace object.
	 *
	 * @return always 1.
	 */
	public static int logErrorThrowable(String message, Throwable stackTrace){
		return logErrorFull(SdkLog.tag, message, stackTrace);
	}
	
	public static int printLine(int priority, String tag, String message){
		return Log.println(priority, tag, message);
	}
	
	//endregion
	
	
	//region LogFileWriter bridges
	
	/**
	 * Instantiate a single instance of the SDK logging.
	 *
	 * @param context the application context which is used for property and file locations.
	 *
	 * @return a current or initialized SDK logging instance, or null if the context is null.
	 */
	public static synchronized SdkLog getInstance(Context context){
		// Passing null clears the instance, so isInitialized then reports false.
		if (context == null){
			instance = null;
		}else if (instance == null){
			// Only the first non-null context creates the instance; later contexts are ignored.
			instance = new SdkLog(context);
		}
		
		return instance;
	}
	
	public static boolean isLoggableAt(String tag, int level ){
		return Log.isLoggable(tag, level);
	}
	
	//endregion
	
	
	public static int logIgnored(String tag, String message, Throwable stackTrace){
		// The message and throwable are dropped; only 1 is returned.
		return 1;
	}
	
	public static int logWarnFull(String tag, String message, Throwable stackTrace){
		LanriLorLog.warn(tag, message, stackTrace);
		return 1;
	}
	
	public static int logInfoFull(String tag, String message, Throwable stackTrace){
		LanriLorLog.info(tag, message, stackTrace);
		return 1;
	}
	
	/**
	 * Debug messages are dropped the same way as verbose ones.
	 */
	public static int logIgnoredDebug(String tag, String message, Throwable stackTrace){
		return 1;
	}
	
	public static int logErrorFull(String tag, String message, Throwable stackTrace){
		LanriLorLog.error(tag, message, stackTrace);
		return 1;
	}
}
