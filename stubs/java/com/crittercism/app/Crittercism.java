package com.crittercism.app;

/*
 * Stand-in for the Crittercism (Apteligent) crash and user-flow reporting SDK, which is not
 * available: a reporting service is not rebuilt, so breadcrumbs and user flows are accepted and
 * not sent anywhere.
 */
public final class Crittercism {

    private Crittercism() {
    }

    public static void leaveBreadcrumb(String breadcrumb) {
    }

    public static void beginUserFlow(String name) {
    }

    public static void endUserFlow(String name) {
    }

    public static void failUserFlow(String name) {
    }
}
