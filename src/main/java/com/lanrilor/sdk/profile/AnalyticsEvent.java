package com.lanrilor.sdk.profile;

/**
 * One queued analytics event: its key, its data as Base64 text and when it happened.
 */
public class AnalyticsEvent {
    private final String key;
    private final String dataAsBase64;
    private long date;

    public AnalyticsEvent(String key, String dataAsBase64) {
        this.key = key;
        this.dataAsBase64 = dataAsBase64;
        this.date = System.currentTimeMillis();
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getDate() {
        return date;
    }

    public String getKey() {
        return key;
    }

    public String getDataAsBase64() {
        return dataAsBase64;
    }
}
