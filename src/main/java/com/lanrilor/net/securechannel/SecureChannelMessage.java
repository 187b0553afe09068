package com.lanrilor.net.securechannel;

/**
 * A message that can travel through the secure channel: SecureMessage envelopes its body under the
 * endpoint name, which tells the server where the decrypted body goes.
 */
public interface SecureChannelMessage
{
    String getEndpointName();
}
