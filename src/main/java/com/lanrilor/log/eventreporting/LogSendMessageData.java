package com.lanrilor.log.eventreporting;

import com.lanrilor.net.HMACHeader;

/**
 * The console URL and HMAC header the event log is sent with.
 */
public interface LogSendMessageData {
    HMACHeader getHmacHeader();

    String getServerUrl();
}
