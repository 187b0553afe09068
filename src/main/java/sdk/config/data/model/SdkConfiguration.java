package sdk.config.data.model;

import com.lanrilor.net.ServerAddress;

/**
 * What an SDK message needs to reach the console and sign its request: the user agent, the
 * console address and the HMAC token and key.
 */
public interface SdkConfiguration {

    String getUserAgent();

    ServerAddress getServerAddress();

    String getHmacToken();

    String getHmacKey();
}
