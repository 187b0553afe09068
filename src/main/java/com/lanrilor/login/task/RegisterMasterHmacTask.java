/*
 * Registers the device with the server through an HMAC-signed registration message and returns the
 * device auth token it receives. execute() checks connectivity and builds the message on first use
 * from the constructor values. It then attaches a header made from the same body and nonce plus
 * the device UID, and sends the message. A registered reply gives code 59 with the token as a
 * string. A refused registration or a malformed URL gives code 60 with empty data.
 */
package com.lanrilor.login.task;

import android.content.Context;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.core.R;
import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.login.net.RegisterApplicationHmacMessage;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.NetworkUtils;

import java.net.MalformedURLException;

public class RegisterMasterHmacTask extends BaseTask
{

    private static final String TAG = "ValidateMasterHmacTasks";
    private String deviceId;
    private String hmacKey;
    private String contentType;
    private byte[] body;
    private String nonce;
    /**
     * Package-visible and only built when null, so a message can be set beforehand and used in
     * place of the built one.
     */
    RegisterApplicationHmacMessage hmacMessage;

    public RegisterMasterHmacTask(Context context, String deviceId,
                                  String hmacKey, String contentType, byte[] body, String nonce)
    {
        super(context);
        this.deviceId = deviceId;
        this.hmacKey = hmacKey;
        this.contentType = contentType;
        this.body = body;
        this.nonce = nonce;
    }

    private void setTaskResult(boolean success, int code, Object data)
    {
        result.setSuccess(success);
        result.setCode(code);
        result.setData(data);
    }

    private RegisterApplicationHmacMessage createHmacMessage()
    {
        // The body bytes are decoded with the platform default charset for the message, while the
        // header below receives the raw bytes.
        RegisterApplicationHmacMessage hmacMessage = new RegisterApplicationHmacMessage(deviceId,
                hmacKey, contentType, new String(body), nonce);
        return hmacMessage;
    }

    @Override
    public String getName()
    {
        return "com.lanrilor.core.login.ACTION_REGISTER_BY_MASTER_HMAC";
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
            if (hmacMessage == null) {
                hmacMessage = createHmacMessage();
            }
                // The header is rebuilt on each execute() call, and its content type is read back
                // from the message rather than from the field.
                HMACHeader header = new HMACHeader.Builder().withData(body).withNonce(nonce)
                        .withDeviceUid(LanriLorDevice.getAwDeviceUid(context)).withContentType(hmacMessage.getContentType()).build();
                hmacMessage.setHMACHeader(header);
            try
            {
                hmacMessage.send();

                if(!hmacMessage.isRegistered())
                {
                    setTaskResult(false, 60, "");
                    return result;
                }
                else
                {
                    String reply = new String(hmacMessage.getServerResponse());
                    setTaskResult(true, 59, new String(hmacMessage.getDeviceAuthToken()));
                    return result;
                }

            }
            catch(MalformedURLException e)
            {
                LanriLorLog.error(TAG, "Exception in AuthenticationRequest.", e);
                setTaskResult(false, 60, "");
            }

        }
        return result;
    }
}
