/*
 * Settings store that saves the raw settings XML under the "appSettings" console preference;
 * parsing and lookup come from BaseSettings.
 */
package com.lanrilor.sdk.configuration;

import android.content.Context;

import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;

import java.util.ArrayList;

public class AppSettingsConfiguration extends BaseSettings implements SettingsStore {

    public AppSettingsConfiguration(Context appContext) {
        super(appContext);
    }

    @Override
    public ArrayList<GeofenceArea> getEntries() {
        return null;
    }

    @Override
    public void persist(String settings) {
        // Nothing is written while the SDK context is IDLE, so applySettings still loads the XML
        // in memory but does not save it.
        if (SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE) {
            SDKContextHolder.getInstance().getConsolePreferences().edit().putString("appSettings", settings).commit();
        }
    }

    @Override
    public String getRawValue(String section, String name) {
        return null;
    }
}
