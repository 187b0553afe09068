/*
 * Watches one path and, on a file event, runs the compromised-device policy task through the
 * compliance manager, dropping events that arrive too soon after the last handled one.
 */
package com.lanrilor.core.security;

import android.content.Context;
import android.os.FileObserver;

import com.lanrilor.core.compliance.AWRestrictionPolicies;
import com.lanrilor.core.compliance.ComplianceManager;
import com.lanrilor.core.compliance.AppLifecycleDelegate;
import com.lanrilor.core.compliance.policy.CompromisedProtectionTask;
import com.lanrilor.sdk.context.SDKContextHolder;

import org.koin.java.KoinJavaComponent;

/**
 * Observes changes under a path and runs the compromised protection task, at most once every five minutes.
 */
public class RootAttemptFileObserver extends FileObserver {

    /**
     * Catches writes, attribute changes, creation, deletion and moves inside the path, and
     * deletion or moving of the path itself.
     */
    public static final int WATCH_MASK = FileObserver.MODIFY | FileObserver.ATTRIB | FileObserver.CLOSE_WRITE
            | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE
            | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF;

    public static final String TAG = "RootAttemptFileObserver";
    /**
     * 5 * 60 * 1000 = 300000 milliseconds.
     */
    private final int throttleMs = 5 * 60 * 1000;
    private long lastEventTime;

    public RootAttemptFileObserver(String path) {
        super(path, WATCH_MASK);
    }

    public RootAttemptFileObserver(String path, int mask) {
        super(path, mask);
    }

    @Override
    public void onEvent(int event, String path) {
        long now = System.currentTimeMillis();
        // lastEventTime starts at 0, so the first event passes; one arriving 299999 ms after a
        // handled event is dropped.
        if (now - lastEventTime < throttleMs) {
            return;
        }
        // Stamped before the null checks, so an event that runs no task still starts a new window.
        lastEventTime = now;

        Context context = SDKContextHolder.getInstance().getContext().getApplicationContext();
        CompromisedProtectionTask.CompromisedProtectionPolicy policy = AWRestrictionPolicies.INSTANCE.getCompromisedPolicy();
        if (context != null && policy != null) {
            ComplianceManager manager = ComplianceManager.INSTANCE;
            manager.initialize(context);
            manager.executeTask(new CompromisedProtectionTask(policy), KoinJavaComponent.get(AppLifecycleDelegate.class));
        }
    }
}
