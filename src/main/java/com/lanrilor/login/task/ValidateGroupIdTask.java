/*
 * Sends a prepared group-id check message and reports whether the server accepted the group id.
 * Without a network it fails with code 1. An accepted id gives code 47 with the group id the
 * message returns. Any other status, or a malformed URL, gives code 48 with a localized failure
 * text.
 */
package com.lanrilor.login.task;

import android.content.Context;

import com.lanrilor.core.R;
import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.login.net.ValidateGroupIdMessage;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.NetworkUtils;

import java.net.MalformedURLException;

public class ValidateGroupIdTask extends BaseTask
{
    private final String TAG = ServerResolutionTask.class.getSimpleName();

    private ValidateGroupIdMessage groupIdMessage;

    /**
     * The message arrives already built; execute() only sends it and reads back its status and
     * group id.
     */
    public ValidateGroupIdTask(Context context, ValidateGroupIdMessage groupIdMessage)
    {
        super(context);
        this.groupIdMessage = groupIdMessage;
    }

    private void setTaskResult(boolean success, int code, Object data)
    {
        result.setSuccess(success);
        result.setCode(code);
        result.setData(data);
    }

    @Override
    public String getName()
    {
        return "com.lanrilor.core.login.ACTION_VALIDATE_GROUP_ID";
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
                groupIdMessage.send();
                // status 1 marks an accepted group id
                if(groupIdMessage.getStatusCode() == 1)
                {
                    setTaskResult(true, 47, groupIdMessage.getGroupId());
                    return result;
                }
            }
            catch(MalformedURLException e)
            {
                LanriLorLog.error(TAG + ": There was an error in sending group id check message", e);
            }
            // Shared failure for a status other than 1 and for a caught malformed URL.
            setTaskResult(false, 48, context.getString(R.string.awsdk_message_group_id_validate_failed));
        }
        return result;
    }
}
