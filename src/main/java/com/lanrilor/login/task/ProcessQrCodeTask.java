/*
 * Turns scanned QR text into a server address and group id for enrollment. parseQrCode rejects
 * content with no query parameters or with an unrecognized prefix, returning code 43. Otherwise it
 * takes the host from an http or https URL and lets ServerURL, ActivationCode and gid parameters
 * override the values. The values are kept in the protected fields and returned in a Bundle with
 * code 44. execute() only delegates to parseQrCode.
 */
package com.lanrilor.login.task;

import android.content.Context;
import android.os.Bundle;

import androidx.core.util.Pair;

import com.lanrilor.core.R;
import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.UriUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessQrCodeTask extends BaseTask
{
	private String qrContent;

	private static final String TAG_PREFIX_HTTPS = "https://";
	private static final String TAG_PREFIX_HTTP = "http://";
	private static final String SERVER_URL_KEY = "ServerURL";
	private static final String ACTIVATION_CODE_KEY = "ActivationCode";
	private static final String GID_KEY = "gid";
	private static final String ENROLL_PATH = "enroll?";
	private static final String AWAGENT_PATH = "awagent";
	private static final String AWAGENT_COM_PATH = "awagent.com?";
	private static final String LANRILOR_ENROLL_PREFIX = "lanrilor://enroll?";
	private static final String LANRILOR_AWAGENT_PREFIX = "lanrilor://awagent.com?";

	protected String serverUrl = null;
	protected String groupId = null;
	protected boolean configured = true;
	private Context taskContext;

	public ProcessQrCodeTask(Context context, String qrContent)
	{
		super(context);
		this.taskContext = context;
		this.qrContent = qrContent;
	}

	@Override
	public String getName()
	{
		return "com.airwtach.core.login.ACTION_PROCESS_QR_CODE";
	}

	public TaskResult parseQrCode()
	{
		List<Pair<String, String>> queryParameters = UriUtils.parseQueryParameters(qrContent);
		// Both conditions must hold: content with an accepted prefix is still rejected when
		// UriUtils yields no parameters.
		if(queryParameters.size() == 0 || !(qrContent.startsWith(TAG_PREFIX_HTTP) ||
				qrContent.startsWith(TAG_PREFIX_HTTPS) || qrContent.startsWith(LANRILOR_ENROLL_PREFIX) ||
				qrContent.startsWith(ENROLL_PATH) || qrContent.startsWith(AWAGENT_PATH) ||
				qrContent.startsWith(AWAGENT_COM_PATH) || qrContent.startsWith(LANRILOR_AWAGENT_PREFIX)))
		{
			LanriLorLog.error("Invalid QR code.");
			result.setSuccess(false);
			result.setCode(43);
			result.setData(taskContext.getString(R.string.awsdk_invalid_qr_code));
			return result;
		}
		else if(qrContent.startsWith(TAG_PREFIX_HTTP) || qrContent.startsWith(TAG_PREFIX_HTTPS))
		{
			Pattern pattern = Pattern.compile("//(.*?)/");
			Matcher matcher = pattern.matcher(qrContent);
			if(matcher.find())
			{
				serverUrl = matcher.group(1);
			}

		}
		// Keys match ignoring case and parameters are applied in order, so a later match wins;
		// ActivationCode and gid both write groupId.
		for(Pair<String, String> qrContentPair : queryParameters)
		{
			if(SERVER_URL_KEY.equalsIgnoreCase(qrContentPair.first))
			{
				serverUrl = qrContentPair.second;
				LanriLorLog.info("SERVER_URL is: " + serverUrl);
			}
			if(ACTIVATION_CODE_KEY.equalsIgnoreCase(qrContentPair.first))
			{
				groupId = qrContentPair.second;
			}
			if(GID_KEY.equalsIgnoreCase(qrContentPair.first))
			{
				groupId = qrContentPair.second;
			}
		}
		configured = true;
		Bundle bundle = new Bundle();
		// Values never found are stored as null under the ServerURL and gid keys.
		bundle.putString(SERVER_URL_KEY, serverUrl);
		bundle.putString(GID_KEY, groupId);
		result.setSuccess(true);
		result.setCode(44);
		result.setData(bundle);
		return result;
	}

	@Override
	public TaskResult execute()
	{
		return parseQrCode();
	}
}
