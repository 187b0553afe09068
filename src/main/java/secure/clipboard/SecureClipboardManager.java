/*
 * Clipboard that decides, each time a clip is set, whether to pass it to the wrapped system
 * clipboard or keep it in an in-process field. Reads prefer the held clip over the system one, and
 * clearing empties both. One instance is shared per process, and the clip methods synchronize on
 * it.
 */
package secure.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ServiceManager;

import androidx.annotation.Nullable;

import com.lanrilor.sdk.configuration.TypedSettings;

/**
 * The application's clipboard service (AWSDKApplicationDelegate hands it out for
 * CLIPBOARD_SERVICE). While the console's data loss prevention forbids copying out of the app
 * (DataLossPreventionV2: EnableDataLossPrevention true, EnableCopyPaste not true), a clip set
 * in the app stays in the app; otherwise clips go to the system clipboard.
 */
public class SecureClipboardManager extends ClipboardManager {

    private static SecureClipboardManager instance;

    @Nullable
    private final ClipboardManager systemClipboard;
    private final TypedSettings settings;
    private ClipData appClip;

    private SecureClipboardManager(Context context, @Nullable ClipboardManager systemClipboard, TypedSettings settings)
            throws ServiceManager.ServiceNotFoundException {
        super(context, new Handler(Looper.getMainLooper()));
        this.systemClipboard = systemClipboard;
        this.settings = settings;
    }

    /**
     * The first call fixes the context, system clipboard and settings. Later calls return that
     * same instance and ignore their arguments.
     */
    public static synchronized SecureClipboardManager getInstance(Context context, @Nullable ClipboardManager systemClipboard, TypedSettings settings) {
        if (instance == null) {
            try {
                instance = new SecureClipboardManager(context, systemClipboard, settings);
            } catch (ServiceManager.ServiceNotFoundException e) {
                throw new IllegalStateException("No clipboard service", e);
            }
        }
        return instance;
    }

    @Nullable
    public static synchronized SecureClipboardManager getExistingInstance() {
        return instance;
    }

    private boolean isCopyOutAllowed() {
        Bundle dlp = settings == null ? null : settings.getFirstBundle("DataLossPreventionV2");
        // Copying out is allowed when there are no settings, no bundle, or
        // EnableDataLossPrevention is not "true" (case is ignored by parseBoolean). Only otherwise
        // is EnableCopyPaste read, with an absent value counting as false.
        if (dlp == null || !Boolean.parseBoolean(dlp.getString("EnableDataLossPrevention"))) {
            return true;
        }
        return Boolean.parseBoolean(dlp.getString("EnableCopyPaste", "false"));
    }

    @Override
    public synchronized void setPrimaryClip(ClipData clip) {
        // A null system clipboard keeps the clip in memory even when copying out is allowed.
        if (isCopyOutAllowed() && systemClipboard != null) {
            // Dropping the held clip here stops an older in-app clip from hiding the new system
            // clip in getPrimaryClip.
            appClip = null;
            systemClipboard.setPrimaryClip(clip);
        } else {
            appClip = clip;
        }
    }

    @Override
    public synchronized ClipData getPrimaryClip() {
        // A held clip wins over whatever the system clipboard has, including clips copied in from
        // other apps.
        if (appClip != null) {
            return appClip;
        }
        return systemClipboard != null ? systemClipboard.getPrimaryClip() : null;
    }

    @Override
    public synchronized boolean hasPrimaryClip() {
        return getPrimaryClip() != null;
    }

    @Override
    public synchronized void clearPrimaryClip() {
        appClip = null;
        if (systemClipboard != null) {
            systemClipboard.clearPrimaryClip();
        }
    }
}
