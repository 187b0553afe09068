/*
 * Finds out which login type a server expects. It first sends the newer login-type check message
 * and, only when that endpoint answers 404, falls back to the legacy message. The login type of
 * whichever message authenticated goes to processResponse, which sets the shared result's success
 * flag, code and data. Any path that resolves nothing ends with code 19 and a localized error
 * string. Both message fields are created on first use, so the test constructor can inject them
 * beforehand.
 */
package com.lanrilor.login.task;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.lanrilor.auth.saml.LoginTypeCheckMessage;
import com.lanrilor.auth.saml.LoginTypeCheckMessageV2;
import com.lanrilor.core.R;
import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.NetworkUtils;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;

/**
 * Resolve the authentication types of a server. On success, the AuthenticationType of the resolved Server will be
 * stored in the TaskResult.
 */
public class LoginTypeCheckTask extends BaseTask
{
	private static final String TAG = "LoginTypeCheckTask";

	private String serverUrl;
	private String groupId;
	private String userName;
	private String credentials;

	private LoginTypeCheckMessage legacyMessage;
	private LoginTypeCheckMessageV2 messageV2;

	/**
	 * Injected messages are used as given, and serverUrl, groupId, userName and credentials stay
	 * null, so execute() never builds its own messages.
	 */
	@VisibleForTesting
	LoginTypeCheckTask(Context context, LoginTypeCheckMessage loginTypeCheckMessage,
					   LoginTypeCheckMessageV2 loginTypeCheckMessageV2)
	{
		super(context);
		this.legacyMessage = loginTypeCheckMessage;
		this.messageV2 = loginTypeCheckMessageV2;
	}

	public LoginTypeCheckTask(Context context, String server, String groupId, String userName, String credentials)
	{
		super(context);
		this.serverUrl = server;
		this.groupId = groupId;
		this.userName = userName;
		this.credentials = credentials;
	}

	private void setTaskResult(boolean success, int code, Object data)
	{
		result.setSuccess(success);
		result.setCode(code);
		result.setData(data);
	}

	/**
	 * Maps a login type to the result. -1 fails with code 19. 2 and 3 succeed with their own value
	 * as the code and a log-style text as data, so type 3 gives success with code 3. 4 succeeds
	 * with code 4 and a redirect URL as data. Any other type keeps whatever result already holds.
	 */
	private void processResponse(int authType)
	{
		String msg = null;
		int code = 0;
		boolean success = true;

		if(authType == -1)
		{
			success = false;
			code = 19;
			msg = context.getString(R.string.awsdk_login_type_not_resolved_error);
		}
		else if(authType == 2)
		{
			code = 2;
			msg = "proceeding login with username password type authentication";
		}
		else if(authType == 3)
		{
			code = 3;
			msg = "proceeding login with token type authentication";
		}
		else if(authType == 4)
		{
			code = 4;
			// The redirect comes from the newer message when it returned 200, or else from the
			// legacy message when it returned 401. If neither matches, the data is null.
			if(messageV2.getResponseStatusCode() == HttpURLConnection.HTTP_OK)
			{
				msg = messageV2.getRedirectUrl();
			}
			else if(legacyMessage.getResponseStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
			{
				msg = legacyMessage.getRedirectUrl();
			}
		}
		else
		{
			// any other login type leaves the task result untouched
			return;
		}

		setTaskResult(success, code, msg);
	}

	@Override
	public String getName()
	{
		return "com.lanrilor.core.login.ACTION_LOGIN_TYPE";
	}

	@Override
	public TaskResult execute()
	{
		if(!NetworkUtils.isNetworkConnected(context))
		{
			setTaskResult(false, 1, context.getString(R.string.awsdk_no_internet_connection));
		}
		else
		{
			try
			{
				if(messageV2 == null)
				{
					messageV2 = new LoginTypeCheckMessageV2(serverUrl, groupId, userName, credentials);
				}

				messageV2.send();

				// An authenticated newer response ends the task. Otherwise only a 404 leads to the
				// legacy request; any other status falls through to the code 19 failure below.
				if(messageV2.isAuthenticated())
				{
					processResponse(messageV2.getLoginType());
					return result;
				}

				if(messageV2.getResponseStatusCode() == HttpURLConnection.HTTP_NOT_FOUND)
				{
					if(legacyMessage == null)
					{
						legacyMessage = new LoginTypeCheckMessage(serverUrl, groupId, userName, credentials);
					}

					legacyMessage.send();

					if(legacyMessage.isAuthenticated())
					{
						processResponse(legacyMessage.getLoginType());
						return result;
					}
				}
			}
			catch(MalformedURLException e)
			{
				LanriLorLog.error(TAG, "MalformedUrl exception while sending login type check message", e);
			}

			// Reached by every unresolved online path, including a malformed URL caught above.
			setTaskResult(false, 19, context.getString(R.string.awsdk_login_type_not_resolved_error));
		}
		return result;
	}
}
