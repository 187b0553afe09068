package app.dlp.intents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.lanrilor.core.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class DocumentOpenerImpl implements DocumentOpener {
    private AllowedAppsSource allowedAppsSource;

    public DocumentOpenerImpl(AllowedAppsSource allowedAppsSource) {
        this.allowedAppsSource = allowedAppsSource;
    }

    /** shows error dialog displaying given message
     *
     * @param currentActivity - current activity
     * @param message - message to display
     */
    private void showErrorDialog(final Activity currentActivity, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        builder.setPositiveButton(R.string.awsdk_dialog_okay, null);
        builder.setMessage(message);
        builder.create().show();
    }

    /**
     * Starts the chooser for this file
     *
     * @param currentActivity - current activity
     * @param intentList      - initial intent list
     */
    private void startChooser(final Activity currentActivity, final List<Intent> intentList) {
        // The first intent becomes the chooser target and the rest go in as extra initial intents;
        // this needs at least two intents.
        final Intent firstIntent = intentList.remove(0);

        final String title = currentActivity.getResources().getString(R.string.awsdk_open_in_dialog_title);
        final Intent chooserIntent = Intent.createChooser(firstIntent, title);
        // The list has already lost its first element, so no app appears twice in the chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0]));
        currentActivity.startActivity(chooserIntent);
    }

    @Override
    public void openDocument(Activity activity, Uri uri) {
        openDocumentWithMime(activity, uri, null, allowedAppsSource.getAllowedApps());
    }

    /**
     * Resolves intents appropriate to the file at given path
     *
     * @param currentActivity - current activity
     * @param fileUri         - file to open
     * @return resolved list of Intents
     */
    public List<Intent> resolveIntents(final Activity currentActivity, final Uri fileUri) {
        return IntentResolver.resolveIntents(currentActivity, fileUri, null);
    }

    /**
     * Open a (file) with appropriate application
     *
     * @param currentActivity - current activity
     * @param filePath        - path of the file to open
     * @param allowedList     - ignored; apps are restricted by the configured allowed apps source
     */
    public void openFile(final Activity currentActivity,
                         final String filePath,
                         @Nullable String mimeType,
                         @Nullable List<String> allowedList) {
        // A null path or activity does nothing, with no error shown.
        if (filePath != null && currentActivity != null) {
            Uri allowedUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                allowedUri = FileProvider.getUriForFile(currentActivity,
                        currentActivity.getPackageName() + ".framework.dlpprovider",
                        new File(filePath));
            } else {
                File file = new File(filePath);
                allowedUri = Uri.fromFile(file);
            }
            // The allowedList parameter is not used; the configured source is read instead.
            openDocumentWithMime(currentActivity, allowedUri, mimeType, allowedAppsSource.getAllowedApps());
        }
    }

    @Override
    public void openFileFromPath(Activity activity, String filePath) {
        openFile(activity, filePath, null, allowedAppsSource.getAllowedApps());
    }

    /**
     * Open a (file) with appropriate application with the given mime type
     *
     * @param currentActivity - current activity
     * @param fileUri         - file to open
     * @param mimeType        - mime type of the file
     * @param allowedList     - if present, user will be restricted to open apps from this list
     */
    public void openDocumentWithMime(final Activity currentActivity,
                                                     final Uri fileUri,
                                                     String mimeType,
                                                     List<String> allowedList) {
        // A caller's mime type is kept when it is non-empty; otherwise it is guessed from the URI.
        mimeType = IntentResolver.resolveMimeType(fileUri, mimeType);
        final List<Intent> intentList = resolveIntentsFiltered(currentActivity, fileUri, mimeType, allowedList);

        switch (intentList.size()) {
            case 0:
                // intents is zero - show error dialog
                showErrorDialog(currentActivity,
                        currentActivity.getResources().getString(allowedList != null ?
                         R.string.awsdk_view_common_application_error_message :
                         R.string.awsdk_view_application_error_message));
                break;
            case 1:
                currentActivity.startActivity(intentList.get(0));
                break;
            default:
                startChooser(currentActivity,intentList);
                break;
        }
    }

    @Override
    public List<Intent> resolveIntentsFiltered(Activity activity, Uri uri, String mimeType, List<String> allowedApps) {
        // Null means DLP is off, so every handler is offered; an empty list filters out all of
        // them.
        if (allowedApps == null) {
            return IntentResolver.resolveIntents(activity, uri, mimeType);
        } else {

            final Set<String> allowedAppsSet = IntentResolver.toLowerSet(allowedApps);
            final Intent filterIntent = IntentResolver.buildViewIntent(uri, mimeType);

            final PackageManager packageManager = activity.getPackageManager();
            List<ResolveInfo>  resolveInfoList = packageManager.queryIntentActivities(filterIntent, PackageManager.MATCH_DEFAULT_ONLY);
            List<Intent> encodedIntents = new ArrayList<>();
            for (ResolveInfo info :  resolveInfoList) {
                // Both sides are lowercased so matching ignores case.
                if (allowedAppsSet.contains(info.activityInfo.packageName.toLowerCase())) {
                    Intent intent = new Intent(filterIntent);
                    // Pinning the package makes each intent go only to the approved app it was
                    // found for.
                    intent.setPackage(info.activityInfo.packageName);
                    encodedIntents.add(intent);
                }
            }
            return encodedIntents;
        }
    }
}
