package app.dlp.intents;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Resolves intents to view a file.
 */
class IntentResolver {

    /**
     * Null gives an empty set, which allows no app.
     */
    public static Set<String> toLowerSet(List<String> allowedApps) {
        Set<String> allowedAppsSet = new HashSet<String>();
        if(allowedApps != null) {
            for (String app : allowedApps) {
                allowedAppsSet.add(app.toLowerCase());
            }
        }
        return allowedAppsSet;
    }

    
    /**
     * Resolves one view intent per activity able to handle the file.
     * @param currentActivity - current activity
     * @param viewFileUri - file to view
     * @param viewFileMimeType - mime type of the file
     */
    public static List<Intent> resolveIntents(final Activity currentActivity,
                                              final Uri viewFileUri,
                                              final String viewFileMimeType) {

        final Intent intent = buildViewIntent(viewFileUri, viewFileMimeType);

        final PackageManager packageManager = currentActivity.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that take implicit intents.
        List<ResolveInfo>  resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        List<Intent> indentList = new ArrayList<Intent>();
        for (ResolveInfo info :  resolveInfoList) {
            // Each copy is pinned to one package, giving one intent per activity; two activities
            // in one package give two identical intents.
            Intent encodedIntent = new Intent(intent);
            encodedIntent.setPackage(info.activityInfo.packageName);
            indentList.add(encodedIntent);
        }
        return indentList;

    }

    /**
     * Builds an intent to view a file with given uri or mime type...
     * @param viewFileUri - file to view
     * @param viewFileMimeType - mime type of the file
     */
    public static Intent buildViewIntent(final Uri viewFileUri, final String viewFileMimeType) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(viewFileUri, viewFileMimeType);
        // The read grant lets the chosen app open a content URI; the new-document flag opens it as
        // a separate task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        return intent;
    }



    /**
     * Gets the mime type for the give file URI
     * @param fileUri - file
     * @return mime type
     */
    public static String getMimeType(final Uri fileUri) {
        String mimeType = null;
        if (fileUri != null && !TextUtils.isEmpty(fileUri.toString())) {

            // getFileExtensionFromUrl returns empty for characters it does not accept, so the URI
            // is stripped of quotes and bangs, encoded, and parsed again.
            String maybeExtension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
            if (TextUtils.isEmpty(maybeExtension)) {
                String urlCleanedForMimeType = fileUri.toString().replace("'", "").replace("!", "");
                String encodedUrl = Uri.encode(urlCleanedForMimeType);
                maybeExtension = MimeTypeMap.getFileExtensionFromUrl(encodedUrl);
            }
            String fileExtension = maybeExtension;

            if (fileExtension != null) {
                // MimeTypeMap keys are lowercase, so "PDF" is lowercased to "pdf" first; an
                // unknown extension gives null.
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
            }
        }
        return mimeType;
    }



    /**
     * if maybeMimeType is empty, resolve the mime type
     * @param fileUri - file
     * @param maybeMimeType - given mime type, may be empty
     */
    public static String resolveMimeType(Uri fileUri, String maybeMimeType) {
        String mimeType = null;
        // An empty string counts as missing, just like null.
        if (!TextUtils.isEmpty(maybeMimeType)) {
            mimeType = maybeMimeType;
        } else {
            mimeType = getMimeType(fileUri);
        }
        return mimeType;
    }



}
