package com.lanrilor.sdk.profile;

/**
 * One queued analytics event: its key and its data as Base64 text.
 */
public class AnalyticsEvent {
    private final String key;
    private final String dataAsBase64;

    public AnalyticsEvent(String key, String dataAsBase64) {
        this.key = key;
        this.dataAsBase64 = dataAsBase64;
    }

    public String getKey() {
        return key;
    }

    public String getDataAsBase64() {
        return dataAsBase64;
    }
}
