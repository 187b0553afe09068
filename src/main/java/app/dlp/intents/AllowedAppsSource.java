package app.dlp.intents;

import java.util.List;

/**
 * Source of allowed apps.
 */
interface AllowedAppsSource {
    /** @return null if any app may handle a document intent, possible empty list if DLP restrctions are in place */
    List<String> getAllowedApps();
}
