/*
 * Declares how callers open a document or file in another app and list the view intents that can
 * handle it; in resolveIntentsFiltered, a null allowed-apps list leaves packages unrestricted.
 */
package app.dlp.intents;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.List;

public interface DocumentOpener {
    void openDocument(Activity activity, Uri uri);

    List<Intent> resolveIntents(Activity activity, Uri uri);

    void openFile(Activity activity, final String filePath, @Nullable String mimeType, @Nullable List<String> allowedAppsList);

    void openFileFromPath(Activity activity, String filePath);

    void openDocumentWithMime(Activity activity, Uri uri, @Nullable String mimeType, @Nullable List<String> allowedApps);

    List<Intent> resolveIntentsFiltered(Activity activity, Uri uri, @Nullable String mimeType, @Nullable List<String> allowedApps);
}
