/*
 * Determines whether the user must accept an EULA and, if so, fetches its text. Offline it reports
 * 1 and sends nothing. Otherwise the check message goes first, and the fetch message is sent only
 * when the check says an EULA is required. Results are 54 when none is needed, 53 with the fetched
 * content, and 55 when fetching fails or either send throws MalformedURLException.
 */
package com.lanrilor.login.task;

import android.content.Context;

import com.lanrilor.core.R;
import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.login.net.CheckEulaMessage;
import com.lanrilor.login.net.FetchEulaMessage;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.NetworkUtils;

import java.net.MalformedURLException;

public class FetchEulaTask extends BaseTask
{
    private CheckEulaMessage checkEulaMessage;
    private FetchEulaMessage fetchEulaMessage;

    private final String logTag = "Login: FetchEulaTask: ";

    public FetchEulaTask(Context context, CheckEulaMessage checkEulaMessage, FetchEulaMessage fetchEulaMessage)
    {
        super(context);
        this.checkEulaMessage = checkEulaMessage;
        this.fetchEulaMessage = fetchEulaMessage;
    }

    private void setResult(boolean isSuccess, int code, Object data)
    {
        result.setSuccess(isSuccess);
        result.setCode(code);
        result.setData(data);
    }

    @Override
    public String getName()
    {
        return "com.lanrilor.core.login.ACTION_FETCH_EULA";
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
                checkEulaMessage.send();
                if (!checkEulaMessage.isEulaRequired())
                {
                    setResult(true, 54,
                            context.getString(R.string.awsdk_message_eula_not_needed));
                    // Early return so the failure code 55 below does not overwrite this result;
                    // the fetch is skipped entirely.
                    return result;
                }

                fetchEulaMessage.send();
                if (fetchEulaMessage.isFetched())
                {
                    setResult(true, 53, fetchEulaMessage.getEulaContent());
                    // Same early return; reaching the end of the try means the content was not
                    // fetched.
                    return result;
                }
            }
            catch (MalformedURLException e)
            {
                // Logged only; a URL failure in the check step also ends as 55, never as 54.
                LanriLorLog.error(logTag + ": There was an exception in fetch eula task ", e);
            }
            setResult(false, 55, context.getString(R.string.awsdk_message_eula_failure));
        }
        return result;
    }
}
