package com.lanrilor.login;

import android.content.Context;

import com.lanrilor.core.LanriLorDevice;

/**
 * Finds whether device is rooted or not
 */
public class RootDetector {

    private Context context;

    public RootDetector(Context context) {
        this.context = context;
    }

    /**
     * Returns LanriLorDevice.isRooted for the context given at construction.
     */
    public boolean isDeviceRooted() {
        return LanriLorDevice.isRooted(context);
    }
}
