package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.btprotocol.EntBTSessionOptions;
import com.solrator.identityGuard.mobilesc.sdk.exception.InitializationException;
import com.solrator.identityGuard.mobilesc.sdk.model.OptionsStore;

/**
 * Holds the SDK's two settings stores once {@link #init(Context)} has given it the application.
 */
public final class DataStore {

    private static Context appContext;
    private static OptionsStore optionsStore;
    private static EntBTSessionOptions btOptionsStore;

    private DataStore() {
    }

    public static synchronized void init(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            SdkSettings.init(appContext);
        }
    }

    public static synchronized OptionsStore getOptionsStore() throws InitializationException {
        if (appContext == null) {
            throw new InitializationException("DataStore.init has not been called.");
        }
        if (optionsStore == null) {
            optionsStore = new OptionsStore(appContext);
        }
        return optionsStore;
    }

    public static synchronized EntBTSessionOptions getBTOptionsStore() throws InitializationException {
        if (appContext == null) {
            throw new InitializationException("DataStore.init has not been called.");
        }
        if (btOptionsStore == null) {
            btOptionsStore = new EntBTSessionOptions(appContext);
        }
        return btOptionsStore;
    }
}
