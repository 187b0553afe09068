/*
 * Turns an email address into a server host and group id. execute first extracts the domain with a
 * syntax check. If online, it sends a lookup message for that domain and reduces the returned
 * server URL to its host name. Outcomes are 45 for an address without a valid domain, 1 for no
 * network, 42 when the lookup returns nothing usable or an unparseable URL, and 46 with a Pair of
 * host and group id.
 */
package com.lanrilor.login.task;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.lanrilor.core.R;
import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.login.net.GetServerUrlGroupIdByEmailMessage;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.NetworkUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class EmailAutoDiscoverTask extends BaseTask
{
    private static final String TAG="EmailAutoDiscoverServerTask";
    private String email;

    public EmailAutoDiscoverTask(Context context, String email)
    {
        super(context);
        this.email = email;
    }

    private void setResult(boolean isSuccess, int code, Object data)
    {
        result.setSuccess(isSuccess);
        result.setCode(code);
        result.setData(data);
    }

    private String extractDomain(String email)
    {
        int emailLength = email.length();
        int firstAtIndex = email.indexOf('@');
        int lastAtIndex = email.lastIndexOf('@');
        int firstDotIndexAfterAt = email.indexOf('.', lastAtIndex + 1);
        int lastDotIndex = email.lastIndexOf('.');

        if (firstAtIndex > 0 && firstAtIndex == lastAtIndex &&
                (lastAtIndex + 1) < firstDotIndexAfterAt &&
                firstDotIndexAfterAt <= lastDotIndex &&
                lastDotIndex < (emailLength - 1))
        {
            String emailParts[] = email.split("@");
            // With exactly one '@' and characters after it, the split yields the local part and
            // the domain. Trimming happens only after validation.
            return emailParts[emailParts.length-1].trim();
        }
        return null;
    }

    @Override
    public String getName()
    {
        return "com.airwtach.core.login.ACTION_GET_SERVER_DETAILS";
    }

    @Override
    public TaskResult execute()
    {
        String domain = extractDomain(email);
        if(TextUtils.isEmpty(domain))
        {
            setResult(false, 45, context.getString(R.string.awsdk_invalid_email));
        }
        else
        {
            if (NetworkUtils.isNetworkConnected(context))
            {
                GetServerUrlGroupIdByEmailMessage message = new GetServerUrlGroupIdByEmailMessage("", domain, context);
                try
                {
                    message.send();
                    Pair<String,String> serverUrlGroupId = message.getServerUrlGroupId();
                    // A null pair or an empty host or group id counts as a failed lookup (42), the
                    // same code as a bad URL below.
                    if(serverUrlGroupId == null || TextUtils.isEmpty(serverUrlGroupId.first) || TextUtils.isEmpty(serverUrlGroupId.second))
                    {
                        setResult(false, 42,
                                context.getString(R.string.awsdk_message_email_validation_fail));
                    }
                    else
                    {
                        URL serverUrl = new URL(serverUrlGroupId.first);
                        Pair<String, String> serverDetails = new Pair<>(serverUrl.getHost(), serverUrlGroupId.second);
                        setResult(true, 46, serverDetails);
                    }
                }
                catch (MalformedURLException e)
                {
                    LanriLorLog.error(TAG, e.toString());
                    setResult(false, 42,
                            context.getString(R.string.awsdk_message_email_validation_fail));
                }
            }
            else
            {
                setResult(false, 1, context.getString(R.string.awsdk_no_internet_connection));
            }
        }
        return result;
    }
}
