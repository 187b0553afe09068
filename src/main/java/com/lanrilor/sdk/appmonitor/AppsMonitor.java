package com.lanrilor.sdk.appmonitor;

import java.util.List;

/**
 * AppsMonitor interface
 */

public interface AppsMonitor {
    /**
     * Returns the currently running monitored apps list.
     * @return list of apps being monitored
     */
    List<String> getMonitoredApps();

    /**
     * Check if monitored apps are running.
     * @return true if any monitored apps are running.
     */
    boolean isAnyMonitoredAppRunning();

    /**
     * Sets a list of package names to monitor.
     * @param monitoredApps package names of apps to monitor within the SDK
     */
    void setMonitoredApps(List<String> monitoredApps);

    /**
     * Add a listener for application changes.
     * @param listener listener for any changes to the client application
     */
    void addListener(AppsListener listener);

    /**
     * Remove a listener for application changes.
     * @param listener listener for any changes to the client application
     */
    void removeListener(AppsListener listener);
}
