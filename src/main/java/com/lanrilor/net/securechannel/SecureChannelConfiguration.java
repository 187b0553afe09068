package com.lanrilor.net.securechannel;

/**
 * Who the secure channel speaks for: the messages sent through it take their user agent, bundle id
 * and device uid from here.
 */
public interface SecureChannelConfiguration
{
    String getUserAgent();

    String getPackageName();

    String getDeviceUid();
}
