/*
 * Moves plain text between the system clipboard, a peer-to-peer copy-paste channel and a
 * per-package content-provider table, and decides from a clipboard mode and a settings bundle
 * whether copying out or pasting in is permitted. A copy sets a labelled clip, stores the real
 * text in the channel and pushes it, then queues a write to each known package's table. A paste
 * checks the label to tell the app's own clips from foreign ones, then takes the text either from
 * the clipboard or from the channel. The channel exists only when the context implements both
 * provider interfaces, and every channel step is skipped otherwise.
 */
package app.contract;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.lanrilor.core.R;
import com.lanrilor.sdk.configuration.TypedSettings;
import com.lanrilor.sdk.p2p.ChannelProvider;
import com.lanrilor.sdk.p2p.CopyPasteChannel;
import com.lanrilor.sdk.p2p.P2PChannel;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.AppInfoUtils;

import app.queue.DefaultTaskQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Contains all helper functions for copy paste
 * Handles clipboard read and write information
 * Handles p2p channel copy paste data transfer
 * Performs business logic for copy paste
 */
public class CopyPasteHelper {

    /**
     * Marks a clip as set by this code, and isAppClip compares against it ignoring case;
     * DefaultCopyPasteManager writes the same string, so the two must stay equal.
     */
    private static final String CLIP_LABEL = "Lanrilor app content";
    private static final String LOG_TAG = "LanriLor Clipbard";

    public static void clearClipboard(ClipboardManager clipboardManager) {
        ClipData clip = ClipData.newPlainText("", "");
        clipboardManager.setPrimaryClip(clip);
    }

    private static ClipData getPrimaryClipOrNull(ClipboardManager clipboardManager) {
        // hasPrimaryClip is checked first, so callers get null instead of reading an absent clip.
        return clipboardManager.hasPrimaryClip() ?
                clipboardManager.getPrimaryClip() :
                null;
    }

    /**
     * Every returned clip is relabelled with CLIP_LABEL, so a pasted clip always reads as the
     * app's own afterwards.
     */
    public static ClipData getClipForPaste(Context context, ClipboardManager clipboardManager, boolean isPasteAllowed) {
        ClipData clip = getPrimaryClipOrNull(clipboardManager);
        String clipboardText;

        // A foreign clip gives its clipboard text only when paste is allowed; every other case
        // goes to the channel branch below.
        if (isPasteAllowed && !isAppClip(clip)) {
            // Clip from outside the app: paste its text as is
            clipboardText = readClipText(clipboardManager);
            clip = ClipData.newPlainText(CLIP_LABEL, clipboardText);
        } else {
            // App's own clip or paste restricted: use the data shared over the copy-paste channel
            clipboardText = readLocalClipData(context);

            // Cases in this branch: paste allowed with the app's own clip gives the channel text,
            // and so does paste blocked with the app's own clip; only a foreign clip under a
            // blocked policy gets the restricted message.
            if (isPasteAllowed || isAppClip(clip)) {
                clip = ClipData.newPlainText(CLIP_LABEL, clipboardText);
            } else {
                clipboardText = context.getString(R.string.awsdk_copy_in_restricted);
                clip = ClipData.newPlainText(CLIP_LABEL, clipboardText);
            }
        }
        return clip;
    }

    /**
     * A channel is returned only when the context implements both ChannelProvider and CopyPasteManagerProvider.
     * Otherwise this returns null and callers skip the channel step.
     */
    private static P2PChannel getCopyPasteChannel(Context context) {
        if (!(context instanceof ChannelProvider)) {
            return null;
        }

        if (!(context instanceof CopyPasteManagerProvider)) {
            return null;
        }

        String sitHId = CopyPasteChannel.getChannelId(context);
        return ((ChannelProvider) context).getChannel(sitHId);

    }

    private static String readLocalClipData(Context context) {

        // Returns the text that copyToClipboard saved under copy_paste_data, waiting at most 2
        // seconds for the channel; with no channel, or if the wait is interrupted, it returns an
        // empty string.
        P2PChannel channel = getCopyPasteChannel(context);

        if (channel != null) {

            try {
                return channel.fetchLocalData(2, TimeUnit.SECONDS).getString("copy_paste_data");
            } catch (InterruptedException ex) {
                LanriLorLog.error(LOG_TAG, "Exception while getting local data from CopyPaste channel");
            }
        }
        return "";
    }

    private static String readClipText(ClipboardManager clipboardManager) {
        String clipboardText = "";
        ClipData clip = getPrimaryClipOrNull(clipboardManager);

        // Only the first item's text is read, so a clip whose first item has no text, such as a
        // URI-only item, yields an empty string.
        if (clip != null &&
                clip.getItemAt(0) != null &&
                clip.getItemAt(0).getText() != null) {
            clipboardText = clip.getItemAt(0).getText().toString();
        }
        return clipboardText;
    }

    private static boolean isAppClip(ClipData clip) {
        // The null checks run in order, so a missing clip, description or label counts as a
        // foreign clip instead of throwing.
        return clip != null
                && clip.getDescription() != null
                && clip.getDescription().getLabel() != null
                && CLIP_LABEL.equalsIgnoreCase(clip.getDescription().getLabel().toString());
    }

    public static boolean isPasteIntoAllowed(TypedSettings typedSettings) {
        // Paste defaults to allowed. Boolean.parseBoolean turns a missing key (null) into false,
        // so the paste flag is read only when EnableDataLossPrevention is present and reads true.
        // In that case a missing EnableCopyPasteInTo still defaults to true.
        boolean isPasteIntoAllowed = true;

        Bundle data = typedSettings.getFirstBundle("DataLossPreventionV2");
        if (data != null) {
            boolean dataLossPrevention = Boolean.parseBoolean(data.getString("EnableDataLossPrevention"));
            if (dataLossPrevention) {
                isPasteIntoAllowed = Boolean.parseBoolean(data.getString("EnableCopyPasteInTo", "true"));
            }
        }

        return isPasteIntoAllowed;
    }

    public static boolean isCopyAllowed(TypedSettings typedSettings, CopyPasteManager copyPasteManager) {
        boolean isCopyAllowed = true;

        // An explicit clipboard mode overrides the settings: DISABLED always blocks and ENABLED
        // always allows. Only the default mode consults the bundle.
        if (copyPasteManager.getClipboardMode() == CopyPasteManager.MODE_DISABLED) {
            return false;
        } else if (copyPasteManager.getClipboardMode() == CopyPasteManager.MODE_ENABLED) {
            return true;
        } else {
            Bundle data = typedSettings.getFirstBundle("DataLossPreventionV2");
            if (data != null) {
                boolean dataLossPrevention = Boolean.parseBoolean(data.getString("EnableDataLossPrevention"));
                if (dataLossPrevention) {
                    // Unlike paste, a missing EnableCopyPaste defaults to false here, so with
                    // prevention on and no key, copying is blocked; with no bundle, or with
                    // prevention off, copying stays allowed.
                    isCopyAllowed = Boolean.parseBoolean(data.getString("EnableCopyPaste", "false"));
                }
            }
        }

        return isCopyAllowed;
    }

    /**
     * Save copied data to legacy clipboard
     *
     * @param data
     */
    private static void syncLegacyClipboard(final String data, final Context context) {
        // The writes run on the task queue, so the caller does not wait on the provider calls.
        DefaultTaskQueue.submit(() -> {
                    // sync clipboard changes across all lanrilor apps
                    List<String> packageNames = new ArrayList<>();
                    packageNames.addAll(Arrays.asList(AppInfoUtils.getKnownLanriLorPackages()));
                    packageNames.add("com.sample.airwatchsdk");
                    final String URI_SAVE_CLIPBOARD = "clipboardTable";
                    for (String packageName : packageNames) {
                        Cursor cursor = null;
                        // Clipboard copy
                        Uri uri = Uri.parse("content://" + packageName +
                                ".securepreferences").buildUpon().appendPath(
                                URI_SAVE_CLIPBOARD).build();
                        ContentValues values = new ContentValues();
                        values.put("clipMimeType", "text/plain");
                        values.put("clipPackage", packageName);
                        values.put("clipData", data);
                        try {
                            cursor = context.getContentResolver().query(uri, null, null, null, null);
                            // If the table already has rows, the row with _ID 1 is overwritten;
                            // otherwise a row is inserted.
                            if (cursor != null && cursor.getCount() > 0) {
                                context.getContentResolver().update(uri, values, BaseColumns._ID + " == 1", null);
                            } else {
                                context.getContentResolver().insert(uri, values);
                            }
                        } catch (IllegalArgumentException iae) {
                        } catch (Exception ex) {
                            LanriLorLog.error(LOG_TAG, "Exception while saving to legacy lanrilor clipboard");
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
        );
    }

    public static void copyToClipboard(Context context, CharSequence data, ClipboardManager clipboardManager,
                                       boolean isCopyAllowed) {
        // Null or empty input returns before the clipboard is touched.
        if (TextUtils.isEmpty(data)) {
            return;
        }

        // When copy is blocked, the system clipboard receives the restricted-content string
        // instead of the text.
        ClipData clip = isCopyAllowed ?
                ClipData.newPlainText(CLIP_LABEL, data) :
                ClipData.newPlainText(CLIP_LABEL, context.getString(R.string.awsdk_restricted_content));
        clipboardManager.setPrimaryClip(clip);

        // The channel copy always carries the real text, even when copy is blocked, and
        // getClipForPaste reads it back for the app's own clips. The data is merged into the
        // channel before pushLocalData sends it.
        Bundle extras = new Bundle();
        extras.putString("copy_paste_data", data.toString());
        P2PChannel channel = getCopyPasteChannel(context);
        if (channel != null) {
            channel.saveMergedData(extras);
            channel.pushLocalData();
        }


        syncLegacyClipboard("", context); // Clear Previous copied data!!
    }
}
