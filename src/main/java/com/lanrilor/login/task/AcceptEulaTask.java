/*
 * Sends an EULA-acceptance message and turns its outcome into the result object inherited from
 * BaseTask. Without a network connection it reports code 1 with the no-connection string and sends
 * nothing. Otherwise it sends the message, and code 56 with the success string is set only when
 * the message reports acceptance; any other outcome ends in code 57.
 */
package com.lanrilor.login.task;

import android.content.Context;

import com.lanrilor.core.R;
import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.login.net.AcceptEulaMessage;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.NetworkUtils;

import java.net.MalformedURLException;

public class AcceptEulaTask extends BaseTask
{
    private AcceptEulaMessage eulaMessage;

    private final String logTag = "Login: AcceptEulaTask: ";

    public AcceptEulaTask(Context context, AcceptEulaMessage eulaMessage)
    {
        super(context);
        this.eulaMessage = eulaMessage;
    }

    /**
     * Fills all three fields of the shared result at once, so every outcome of execute leaves
     * success flag, code and data consistent with each other.
     */
    private void setResult(boolean isSuccess, int code, Object data)
    {
        result.setSuccess(isSuccess);
        result.setCode(code);
        result.setData(data);
    }

    @Override
    public String getName()
    {
        return "com.lanrilor.core.login.ACTION_ACCEPT_EULA";
    }

    @Override
    public TaskResult execute()
    {
        if (!NetworkUtils.isNetworkConnected(context))
        {
            setResult(false, 1,
                    context.getString(R.string.awsdk_no_internet_connection));
        }
        else
        {
            try
            {
                eulaMessage.send();
                if (eulaMessage.isAccepted())
                {
                    setResult(true, 56,
                            context.getString(R.string.awsdk_accept_eula_message_success));
                    // Returning here is needed: without it, control would reach the code-57
                    // assignment below and overwrite the success.
                    return result;
                }
            }
            catch (MalformedURLException e)
            {
                // A URL failure is only logged, then falls through to the same code 57 as a
                // refused acceptance.
                LanriLorLog.error(logTag + ": There was an exception in fetch eula task ", e);
            }
            setResult(false, 57,
                    context.getString(R.string.awsdk_accept_eula_message_fail));
        }
        return result;
    }
}
