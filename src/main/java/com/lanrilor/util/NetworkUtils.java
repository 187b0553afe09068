/*
 * Reads the active network from ConnectivityManager to tell whether the device is connected and
 * what kind of network it uses. Also finds a local IPv4 address from the interface list and keeps
 * a registry of change listeners. NetworkAccessState caches the result of getNetworkState, while
 * notifyListeners samples connectivity once per call and hands that result to every registered
 * listener.
 */
package com.lanrilor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connectivity checks made before each network job, and the listeners that
 * NetworkChangeReceiver tells of each connectivity change.
 */
public final class NetworkUtils
{
    /** Network modes as the data-usage sampler stores them. */
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_CELLULAR = 2;
    public static final int NETWORK_ROAMING = 3;
    /**
     * Returned whenever no active network is connected, including when the context is null.
     */
    public static final int NETWORK_NONE = 4;

    /** Told of each connectivity change with the new state. */
    public interface NetworkChangeListener
    {
        void onNetworkChanged(Context context, boolean connected);
    }

    /**
     * CopyOnWriteArrayList lets notifyListeners iterate over a snapshot, so a listener that adds
     * or removes listeners while it is being notified causes no ConcurrentModificationException.
     */
    private static final List<NetworkChangeListener> listeners = new CopyOnWriteArrayList<>();

    private NetworkUtils()
    {
    }

    /**
     * Null for a null context, a missing connectivity service or no active network; every caller
     * treats null as disconnected.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context)
    {
        if (context == null)
        {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context)
    {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context)
    {
        return isNetworkConnected(context);
    }

    /**
     * @return {@link #NETWORK_WIFI}, {@link #NETWORK_CELLULAR}, {@link #NETWORK_ROAMING} or
     * {@link #NETWORK_NONE}
     */
    public static int getNetworkState(Context context)
    {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected())
        {
            return NETWORK_NONE;
        }
        // Only TYPE_MOBILE is split by roaming. Any other connected type, such as Ethernet or VPN,
        // is reported as NETWORK_WIFI.
        if (info.getType() == ConnectivityManager.TYPE_MOBILE)
        {
            return info.isRoaming() ? NETWORK_ROAMING : NETWORK_CELLULAR;
        }
        return NETWORK_WIFI;
    }

    /** The first IPv4 address of an interface that is up and not loopback, or null. */
    public static String getLocalIpAddress(Context context)
    {
        try
        {
            // If getNetworkInterfaces returns null, Collections.list throws NullPointerException,
            // and the catch below turns that into a logged null result.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (!networkInterface.isUp() || networkInterface.isLoopback())
                {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                {
                    // IPv6 addresses are skipped, so an interface that has only IPv6 addresses is
                    // passed over for the next one.
                    if (address instanceof Inet4Address)
                    {
                        return address.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException | NullPointerException e)
        {
            LanriLorLog.warn("NetworkUtils", "could not read the local IP address", e);
        }
        return null;
    }

    public static void addNetworkChangeListener(NetworkChangeListener listener)
    {
        // The contains check keeps a listener from being notified twice per change; a null
        // listener is ignored.
        if (listener != null && !listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public static void removeNetworkChangeListener(NetworkChangeListener listener)
    {
        listeners.remove(listener);
    }

    public static void notifyListeners(Context context)
    {
        // Connectivity is read once before the loop, so all listeners get the same value even if
        // the network changes during notification.
        boolean connected = isNetworkConnected(context);
        for (NetworkChangeListener listener : listeners)
        {
            listener.onNetworkChanged(context, connected);
        }
    }
}
