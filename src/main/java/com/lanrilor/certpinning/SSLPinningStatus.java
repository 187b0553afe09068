/*
 * Immutable result of one host's pinning check. It records the host name, whether the host is
 * auto-discovery or device services, and one of five reachability outcomes. The constructor is
 * package-private, so only this package creates instances.
 */
package com.lanrilor.certpinning;

import androidx.annotation.Keep;

@Keep
public class SSLPinningStatus {
    public enum Reachability {
        REACHABLE_VALID, REACHABLE_INVALID, CAPTIVE, UNREACHABLE, REACHABLE_NA
    }

    public enum HostType {
        AUTO_DISCOVERY, DEVICE_SERVICES
    }

    public final String host;
    public final HostType hostType;
    public final Reachability reachability;

    SSLPinningStatus(String host, HostType hostType, Reachability reachability) {
        this.host = host;
        this.hostType = hostType;
        this.reachability = reachability;
    }
}
