package com.lanrilor.log;

import android.content.Context;

import com.lanrilor.core.MdmNetworkManager;
import com.lanrilor.net.BaseMessage;
import com.lanrilor.util.LanriLorLog;

import app.codec.StringDecoder3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import sdk.core.context.model.SdkContext;

public class CrashLogSender {
	public static final byte KIND_ONE = 1;
	public static final byte KIND_TWO = 2;
	public static final byte KIND_THREE = 3;
	public static final byte CATEGORY_ONE = 1;
	public static final byte CATEGORY_TWO = 2;
	public static final byte CATEGORY_THREE = 3;
	public static final String LINE_SEPARATOR = "\r\n";
	public static final int MAX_LOG_SIZE_BYTES = 1048576;
	public static final int TIMEOUT_MS = 50000;
	public static final String LOGGING_PATH_FORMAT = "/deviceservices/awmdmsdk/v2/platform/5/uid/%s/logging";

	public static String getFilesDirPath(Context context) {
		return context.getApplicationContext().getFilesDir().toString();
	}

	public static void sendCrashLogs(Context context, SdkContext sdkContext) throws Throwable {
		if(!MdmNetworkManager.isNetworkConnected(context)) {
			LanriLorLog.error("Error sending crash log. Network not available!!");
			return;
		}
		StringBuilder postData = new StringBuilder();
		List<File> readCrashLogs = new ArrayList<>();
		File crashLogDir = new File(getFilesDirPath(context));
		try {
			Object result = File.class.getMethod(StringDecoder3.decodeSegment("", '\u00b4', '\u0003')).invoke(crashLogDir, new Object[0]);

			if (!((Boolean) result).booleanValue())
				return;
		} catch (InvocationTargetException exception) {
			throw exception.getCause();
		}
		for (String fileName : crashLogDir.list()) {
			File crashLogFile = new File(crashLogDir + "/" + fileName);
			if (fileName.matches("AW-[0-9]+\\.stacktrace"))
				try {
					Object fileResult = File.class.getMethod(StringDecoder3.decodeString("", '\u00fa', '\u0088', '\u0001')).invoke(crashLogFile, new Object[0]);
					if (!((Boolean) fileResult).booleanValue())
						try {
							BufferedReader fileReader = new BufferedReader(new FileReader(crashLogFile));
							String line = "";
							while ((line = fileReader.readLine()) != null)
								postData.append(line).append(LINE_SEPARATOR);
							fileReader.close();
							readCrashLogs.add(crashLogFile);
						} catch (IOException e) {
							// an unreadable crash log is skipped
						}
				} catch (InvocationTargetException exception) {
					throw exception.getCause();
				}
		}

		if (postData.toString().length() > 0) {
			BaseMessage logPostMsg = 
					new LogPostMessage(context, sdkContext, context.getPackageName(), KIND_TWO, CATEGORY_THREE, postData.toString());
			try {
				logPostMsg.send();
				// The crash files are deleted only once the server has taken them, so a failed
				// upload leaves them for the next send.
				if (logPostMsg.getResponseStatusCode() == 200) {
					for (File sentFile : readCrashLogs)
						sentFile.delete();
				}
			} catch (MalformedURLException e) {
				LanriLorLog.error("Error sending crash log. " + e.getMessage());
			}
		}
	}
}
