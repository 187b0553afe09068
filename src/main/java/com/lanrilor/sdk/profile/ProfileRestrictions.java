package com.lanrilor.sdk.profile;

/**
 * Mutable set of restriction values with plain getters and setters. None of the setters checks its
 * value, so any int is accepted.
 */
public class ProfileRestrictions
{
    private int maxAttempts;
    private boolean enabled;
    private int timeout;
    private int retryCount;
    private int priority;
    private int limit;

    /**
     * Every int starts at -1 and enabled starts at false, which is the state each field keeps
     * until its setter is called.
     */
    public ProfileRestrictions()
    {
        enabled = false;
        maxAttempts = -1;
        timeout = -1;
        retryCount = -1;
        priority = -1;
        limit = -1;
    }

    public int getPriority()
    {
        return priority;
    }
    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public int getRetryCount()
    {
        return retryCount;
    }
    public void setRetryCount(int retryCount)
    {
        this.retryCount = retryCount;
    }

    public int getTimeout()
    {
        return timeout;
    }
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public int getLimit()
    {
        return limit;
    }
    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    public int getMaxAttempts()
    {
        return maxAttempts;
    }
    public void setMaxAttempts(int maxAttempts)
    {
        this.maxAttempts = maxAttempts;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
}
