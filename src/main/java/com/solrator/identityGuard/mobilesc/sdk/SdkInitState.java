package com.solrator.identityGuard.mobilesc.sdk;

/**
 * Records, once per process, that the SDK's crypto set-up has run.
 */
public final class SdkInitState {

    private static final SdkInitState INSTANCE = new SdkInitState();

    private volatile boolean initialized;

    private SdkInitState() {
    }

    public static SdkInitState getInstance() {
        return INSTANCE;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
}
