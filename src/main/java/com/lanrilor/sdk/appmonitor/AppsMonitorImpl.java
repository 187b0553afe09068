package com.lanrilor.sdk.appmonitor;

import android.os.FileObserver;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;

/**
 * AppsMonitor implementation
 */

class AppsMonitorImpl implements AppsMonitor {
    private static final String NULL_APPS_MESSAGE = "Monitored Apps cannot be null.";
    private static final String NULL_LISTENER_MESSAGE = "Listener cannot be null.";
    private static final String NOT_SET_MESSAGE = "Monitored apps list has not been set.";

    @SuppressWarnings("FieldCanBeLocal")
    private final FileObserver observer;
    private final ProcessSource system;
    private final Debouncer debouncer;
    private final Handler handler;
    private final ArrayList<AppsListener> listeners = new ArrayList<>();
    /**
     * Stays null until setMonitoredApps runs; every query and addListener throws
     * IllegalStateException before then. Volatile so a set made on one thread is seen by the timer
     * and observer threads.
     */
    private volatile HashSet<String> monitoredApps = null;


    AppsMonitorImpl(ProcessSource system, Handler handler) {
        if (system == null) throw new IllegalArgumentException("\"system\" is null");
        if (handler == null) throw new IllegalArgumentException("\"handler\" is null");

        this.system = system;
        this.handler = handler;
        AppsMonitorImpl monitor = this;
        // The callback runs on the Timer's own thread, so checkAndNotify never runs on the
        // caller's thread.
        debouncer = new Debouncer(new Timer(), () -> monitor.checkAndNotify());

        // Watches the task directory of the parent process for OPEN events only; a flood of such
        // events is collapsed by the debouncer.
        observer = new FileObserver(system.getTaskPath(), FileObserver.OPEN) {
            @Override
            public void onEvent(int event, String path) {
                String message;
                message = "onEvent() 0x" + Integer.toHexString(event).toUpperCase();
                // The event is a bit mask, so OPEN is tested by masking rather than by equality.
                if ((event & FileObserver.OPEN) == FileObserver.OPEN) {
                    onFileChanged();
                }
            }
        };
    }

    private void postNotifyListeners() {
        synchronized (listeners) {
            // Listeners are always invoked through the handler, so they run on its thread, not on
            // the timer thread.
            handler.post(() -> notifyListeners());
        }
    }

    private List<String> toUnmodifiableList(Set<String> apps) {
        return Collections.unmodifiableList(new ArrayList<>(apps));
    }

    private Set<String> getRunningMonitoredApps() {
        Set<String> apps = system.getRunningApps(); // get running apps from the system

        // retainAll changes the set returned by the source, leaving only running apps that are
        // also monitored.
        apps.retainAll(monitoredApps);
        return apps;
    }

    private void notifyListeners() {
        for (AppsListener listener : listeners) {
            listener.onAppsChanged();
        }
    }

    private void checkAndNotify() {
        // Listeners hear nothing when a check finds no monitored app running.
        if (isAnyMonitoredAppRunning()) postNotifyListeners();
    }

    private void onFileChanged() {
        debouncer.schedule();
    }


    /**
     * Returns the currently running monitored apps list.
     * @return list of apps being monitored
     */
    @Override
    public List<String> getMonitoredApps() {
        if (monitoredApps == null) throw new IllegalStateException(NOT_SET_MESSAGE);

        return toUnmodifiableList(getRunningMonitoredApps());
    }

    /**
     * Check if monitored apps are running.
     * @return true if any monitored apps are running.
     */
    @Override
    public boolean isAnyMonitoredAppRunning() {
        if (monitoredApps == null) throw new IllegalStateException(NOT_SET_MESSAGE);

        return system.isAnyRunning(monitoredApps);
    }

    /**
     * Sets a list of package names to monitor.
     * @param monitoredApps package names of apps to monitor within the SDK
     */
    @Override
    public void setMonitoredApps(List<String> monitoredApps) {
        if (monitoredApps == null) throw new IllegalArgumentException(NULL_APPS_MESSAGE);
        // Copying detaches the monitor from later changes to the caller's list and drops duplicate
        // names.
        this.monitoredApps = new HashSet<>(monitoredApps);
    }

    /**
     * Add a listener for application changes.
     * @param listener listener for any changes to the client application
     */
    @Override
    public void addListener(AppsListener listener) {
        // Apps must be set first, because the observer's checks need monitoredApps.
        if (monitoredApps == null) throw new IllegalStateException(NOT_SET_MESSAGE);
        if (listener == null) throw new IllegalArgumentException(NULL_LISTENER_MESSAGE);

        synchronized (listeners) {
            listeners.add(listener);

            // The list is never empty after the add, so every add (re)starts watching.
            if (!listeners.isEmpty()) observer.startWatching();
        }
    }

    /**
     * Remove a listener for application changes.
     * @param listener listener for any changes to the client application
     */
    @Override
    public void removeListener(AppsListener listener) {
        if (listener == null) throw new IllegalArgumentException(NULL_LISTENER_MESSAGE);

        synchronized (listeners) {
            listeners.remove(listener);

            // Watching stops only once the last listener is removed; removing an unknown listener
            // leaves watching as it is.
            if (listeners.isEmpty()) observer.stopWatching();
        }
    }

    /**
     * Defines access to information about running processes on the system.
     */
    interface ProcessSource {
        Set<String> getRunningApps();
        String getTaskPath();
        boolean isAnyRunning(HashSet<String> apps);
    }
}
