/*
 * Stand-in for the settings_jni native library (the settings system's Java binding, not served by
 * any registry): the base of a settings provider; the settings system calls one method per
 * request with the request's Context.
 */
package com.vmware.xsw.settings.providers;

public abstract class Provider {

    public abstract void configured(Context context);

    public abstract void count(Context context);

    public abstract void custom(Context context);

    public abstract void exists(Context context);

    public abstract void get(Context context);

    public abstract void remove(Context context);

    public abstract void set(Context context);
}
