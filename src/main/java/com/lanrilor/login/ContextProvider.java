package com.lanrilor.login;

import android.app.Activity;

/**
 * Interface to abstract each activity and provide context of that activity
 */
public interface ContextProvider
{
    public abstract boolean isAvailable();
    /**
     * Returns an Activity, not a plain Context, for the implementing activity.
     */
    public abstract Activity getContext();
}
