/*
 * Lazily creates one shared DocumentOpener whose allowed-apps source rereads the DLP settings from
 * the global SDK context on every call, so setting changes apply without recreating the opener.
 */
package app.dlp.intents;

import com.lanrilor.sdk.context.SDKContextHolder;

import java.util.List;

/**
 * Provides the shared {@link DocumentOpener} instance.
 */
public final class DocumentOpenerProvider {
    private static DocumentOpener documentOpener;
    private static AllowedAppsSource allowedAppsSource = new AllowedAppsSource() {
        @Override
        public List<String> getAllowedApps() {
            return DlpConfig.getAllowedApplications(SDKContextHolder.getInstance());
        }
    };

    private DocumentOpenerProvider(){}

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized DocumentOpener getInstance() {
        if(documentOpener == null) {
            documentOpener = new DocumentOpenerImpl(allowedAppsSource);
        }
        return documentOpener;
    }
}
