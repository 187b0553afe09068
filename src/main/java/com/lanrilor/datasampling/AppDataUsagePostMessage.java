/*
 * Sends a JSON usage report as an HMAC-signed POST to a fixed sample endpoint on the configured
 * server. The caller supplies the JSON; send signs the serialised body together with its content
 * type and a device identifier, attaches that header, and then delegates to the inherited send.
 */
package com.lanrilor.datasampling;

import android.content.Context;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.LanriLorLog;

import org.json.JSONObject;

import sdk.config.data.model.SdkConfiguration;

public class AppDataUsagePostMessage extends HttpPostMessage {

    private JSONObject payload;
    private static final String ENDPOINT_PATH = "/deviceservices/awmdmsdk/v3/samples/datausagemultipleapp";
    private SdkConfiguration sdkConfig;
    private Context context;

    public AppDataUsagePostMessage(Context context, SdkConfiguration sdkConfig, JSONObject data) {
        super(sdkConfig.getUserAgent());
        this.context = context;
        this.sdkConfig = sdkConfig;
        payload = data;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public byte[] getPostData() {
        // Serialised afresh on each call with the platform default charset; send signs this
        // output, so the payload must not change between signing and sending.
        return payload.toString().getBytes();
    }

    @Override
    public String getRequestMethod() {
        return "POST";
    }

    @Override
    public ServerAddress getServerAddress() {
        // Sets the endpoint path on the address obtained from the configuration instead of
        // building a new address.
        ServerAddress address = sdkConfig.getServerAddress();
        address.setPath(ENDPOINT_PATH);
        return address;
    }

    @Override
    public void onResponse(byte[] data) {
        String responseCode = "Response Code" + getResponseStatusCode();
    }

    @Override
    public void send() {
        try {
            // Any failure here or in the inherited send is only logged, so callers must check
            // getResponseStatusCode to learn the outcome.
            HMACHeader header = new HMACHeader(sdkConfig.getHmacToken(), sdkConfig.getHmacKey(), LanriLorDevice.getAwDeviceUid(context));
            header.setBodyWithType(getPostData(), getContentType());
            setHMACHeader(header);
            super.send();
        } catch (Exception e) {
            LanriLorLog.error("There was an error sending the Get message to the endpoint.", e);
        }
    }
}
