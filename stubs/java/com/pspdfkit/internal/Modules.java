package com.pspdfkit.internal;

import android.content.Context;

import com.pspdfkit.configuration.policy.ApplicationPolicy;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/*
 * Stand-in for the PDF kit's module registry (part of the kit's native-backed core, not available).
 * The kit is never initialized by the app, so it has no application context.
 */
public final class Modules {

    private Modules() {
    }

    public static LicenseManager getLicenseFeatures() {
        return LicenseManager.getInstance();
    }

    /** The context the kit was initialized with; the app does not initialize the kit. */
    public static Context getApplicationContext() {
        return null;
    }

    /** The policy the app gives the kit when it initializes it; the app does not, so nothing is permitted. */
    public static ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy() {
            @Override
            public boolean hasPermissionForEvent(PolicyEvent event) {
                return false;
            }
        };
    }

    public static Scheduler getThreadPool() {
        return Schedulers.io();
    }

    public static Scheduler getSchedulerProvider() {
        return Schedulers.io();
    }
}
