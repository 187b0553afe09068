package app.sdk.config.server;

import com.lanrilor.net.ServerAddress;

/**
 * Where a staging message is sent: the console address it posts to.
 */
public interface ServerConfig {

    ServerAddress getServerAddress();
}
