package com.lanrilor.sdk.profile;

/**
 * Holds enabled and locked flags and a mode. The stored mode is exposed only through getModeCode,
 * which maps it to another int.
 */
public class ProfileStateFlags
{
    private int mode;
    private boolean enabled;
    private boolean locked;

    public ProfileStateFlags()
    {
        enabled = false;
        // With this default, getModeCode returns 4.
        mode = 4;
        locked = false;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    // Maps the stored mode to its code; unlisted modes give 4.
    public int getModeCode()
    {
        // For example, mode 0 gives 6, 1 gives 5, 3 gives 3, and 2 falls to the default and gives
        // 4.
        switch (mode)
        {
            case 0:
                return 6;
            case 1:
                return 5;
            case 3:
                return 3;
            default:
                return 4;
        }
    }

}
