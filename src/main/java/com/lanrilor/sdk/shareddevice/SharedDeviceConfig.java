package com.lanrilor.sdk.shareddevice;

/**
 * Read-only view: level defaults to 1, enabled to false and name to null, and no method changes
 * them.
 */
public class SharedDeviceConfig
{
    private int level = 1;
    private String name;
    private boolean enabled = false;

    public int getLevel()
    {
        return level;
    }

    public String getName()
    {
        return name;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
