package sdk.core.context.model;

import com.lanrilor.net.ServerAddress;

/**
 * What the log and crash uploaders need from the SDK that hosts them: the console address, the
 * user agent, and the HMAC key and package the uploads are signed with. When none is handed in,
 * the uploaders read the SDK's stored console URL and HMAC token instead.
 */
public interface SdkContext
{
    String getUserAgent();

    byte[] getHmacKey();

    String getHmacPackage();

    ServerAddress getServerAddress();

    String getAppVersion();
}
