/*
 * Holds the name, display name and integer type of a network interface, optionally with the
 * NetworkInterface itself. Each constructor records the new object in a static field, so
 * getInstance returns the most recently constructed one, or null if none has been built.
 */
package com.lanrilor.core;

import java.net.NetworkInterface;

public class NetworkInterfaceInfo {
    public static final int DEFAULT_TYPE = 6;
    public static final int ALTERNATE_TYPE = 23;

    private String name;
    private String displayName;
    private int type;
    private NetworkInterface networkInterface;

    private static NetworkInterfaceInfo instance;


    public NetworkInterfaceInfo(String displayName, String name, int type) {
        NetworkInterfaceInfo.instance = this;
        setDisplayName(displayName);
        setName(name);
        setType(type);
    }

    public NetworkInterfaceInfo(NetworkInterface networkInterface) {
        // Copies both names from the interface and uses DEFAULT_TYPE when no type is given.
        this(networkInterface.getDisplayName(), networkInterface.getName(), DEFAULT_TYPE);
        setNetworkInterface(networkInterface);
        NetworkInterfaceInfo.instance = this;
    }

    public NetworkInterfaceInfo(NetworkInterface networkInterface, int type) {
        this(networkInterface.getDisplayName(), networkInterface.getName(), type);
        setNetworkInterface(networkInterface);
        NetworkInterfaceInfo.instance = this;
    }

    /**
     * Each new construction replaces the stored object, so earlier callers may see a different
     * instance.
     */
    public static NetworkInterfaceInfo getInstance() {
        return NetworkInterfaceInfo.instance;
    }


    private void setName(String name) {
        this.name = name;
    }

    private void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    private void setType(int type) {
        this.type = type;
    }


    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getType() {
        return type;
    }

    public NetworkInterface getNetworkInterface() {
        return networkInterface;
    }

    public void setNetworkInterface(NetworkInterface networkInterface) {
        this.networkInterface = networkInterface;
    }
}
