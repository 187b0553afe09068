package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.os.AsyncTask;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.util.Log;

import java.util.concurrent.Executors;

/**
 * Looks for the SIM's secure element through the platform's Open Mobile API and registers it as
 * the library's UICC identity source. Parameters: the context and the library's private part.
 */
final class ScanForUiccTask extends AsyncTask<Object, Void, Void> {
    private SEService service;

    @Override
    protected Void doInBackground(Object... parameters) {
        Context context = (Context) parameters[0];
        final MyIDSecurityLibraryPrivate library = (MyIDSecurityLibraryPrivate) parameters[1];
        final SEService[] connecting = new SEService[1];
        try {
            connecting[0] = new SEService(context, Executors.newSingleThreadExecutor(), () -> {
                if (isCancelled()) {
                    return;
                }
                for (Reader reader : connecting[0].getReaders()) {
                    if (reader.getName().startsWith("SIM")) {
                        library.registerUiccIdentitySource(new UiccIdentitySource(new SecureElementAPI(connecting[0], reader)));
                        return;
                    }
                }
                MyIDSecurityLibraryPrivate.log(Log.DEBUG, "No SIM secure element reader");
            });
            service = connecting[0];
        } catch (RuntimeException e) {
            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Open Mobile API not available: " + e.getMessage());
        }
        return null;
    }

    /** Stops the scan and releases the service if it is still connecting. */
    void doCancel() {
        cancel(true);
        if (service != null && !service.isConnected()) {
            service.shutdown();
        }
    }
}
