/*
 * Fetches the system clipboard service from a Context and casts it to ClipboardManager.
 */
package app.contract;

import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardProvider {

    public static ClipboardManager getClipboardManager(Context context)
    {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }
}
