package com.lanrilor.sdk;

import android.content.Context;

/**
 * The base for SDK context
 */
public abstract class SDKContextBase {
    private static Context APPLICATION_CONTEXT;
    private static SDKContextBase INSTANCE;

    /**
     * Each construction overwrites both statics, so getInstance returns the most recently
     * constructed context.
     */
    protected SDKContextBase(Context context) {
        APPLICATION_CONTEXT = context.getApplicationContext();
        SDKContextBase.INSTANCE = this;
    }

    /**
     * Returns null until some subclass has been constructed.
     */
    public static SDKContextBase getInstance() {
        return INSTANCE;
    }

    /**
     * Gets the name of this context.
     *
     * @return string representation of the context
     */
    public abstract String getContextName();
}
