/*
 * Posts a JSON array of events as application/json to a fixed device-services path on the
 * configured host, signed with the given HMAC header.
 */
package com.lanrilor.log.eventreporting;

import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;

import org.json.JSONArray;

public class EventSendMessage extends HttpPostMessage {
    private String url;
    private static final String PATH = "/deviceservices/firedeviceevent";
    private JSONArray data;

    public EventSendMessage(String hostUrl, HMACHeader hmac, JSONArray data) {
        super("");
        this.url = hostUrl;
        this.data = data;
        this.setHMACHeader(hmac);
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public byte[] getPostData() {
        // String.getBytes uses the platform default charset to encode the JSON text.
        return data.toString().getBytes();
    }

    @Override
    public ServerAddress getServerAddress() {
        // The host URL is parsed again on each call, and its path is replaced with the fixed event
        // path.
        ServerAddress serverAddress = ServerAddress.parse(url, false);
        serverAddress.setPath(PATH);
        return serverAddress;
    }

}
