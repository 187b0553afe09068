/*
 * Implements the CopyPasteManager contract for text views and web views, holding the application
 * context, a preferences store for the clipboard mode, the settings and the system clipboard.
 * Copy, cut and share go through isCopyAllowed, paste goes through the view's own
 * PasteDataProvider, and both policy checks are delegated to CopyPasteHelper. From Lollipop on,
 * clips are set and read directly on the system clipboard; on older releases CopyPasteHelper is
 * used, so the channel carries the data too. Context-menu handling maps each standard item to an
 * action or hands it back by returning false.
 */
package app.contract;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Selection;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;

import com.lanrilor.core.R;
import com.lanrilor.sdk.configuration.TypedSettings;

public class DefaultCopyPasteManager implements CopyPasteManager {

    private static final String TAG = "DefaultCopyPasteManager";
    /**
     * Must match CopyPasteHelper's label, because its isAppClip check recognises the app's own
     * clips by this text.
     */
    private static final String CLIP_LABEL = "Lanrilor app content";

    private static final int MENU_ID_CUT = android.R.id.cut;
    private static final int MENU_ID_COPY = android.R.id.copy;
    private static final int MENU_ID_PASTE = android.R.id.paste;
    private static final int MENU_ID_SHARE_TEXT = android.R.id.shareText;
    private static final int MENU_ID_SELECT_ALL = android.R.id.selectAll;
    private static final int MENU_ID_COPY_URL = android.R.id.copyUrl;
    private static final int MENU_ID_REPLACE_TEXT = android.R.id.replaceText;
    private static final int MENU_ID_TEXT_ASSIST = android.R.id.textAssist;
    private static final int MENU_ID_REDO = android.R.id.redo;
    private static final int MENU_ID_UNDO = android.R.id.undo;
    private static final int MENU_ID_AUTOFILL = android.R.id.autofill;

    private ClipboardManager clipboardManager;
    private Context context;
    private SharedPreferences preferences;
    private TypedSettings configuration;

    public DefaultCopyPasteManager(Context context, SharedPreferences preferences, TypedSettings configuration, ClipboardManager clipboardManager) {
        // Only the application context is kept, which is why shareText must add
        // FLAG_ACTIVITY_NEW_TASK to start the chooser.
        this.context = context.getApplicationContext();
        this.configuration = configuration;
        this.preferences = preferences;
        this.clipboardManager = clipboardManager;
    }

    private void copyOnMainThread(String text) {
        setClipboardText(text);
    }

    @Override
    public void setClipboardText(CharSequence content) {
        // On Lollipop and later only the system clipboard is written, with the restricted-content
        // string in place of blocked text; the channel and the package tables are not updated on
        // this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CharSequence clipText = isCopyAllowed() ?
                    content :
                    context.getString(R.string.awsdk_restricted_content);
            clipboardManager.setPrimaryClip(ClipData.newPlainText(CLIP_LABEL, clipText));
        } else {
            CopyPasteHelper.copyToClipboard(context, content, clipboardManager, isCopyAllowed());
        }
    }

    @Override
    public ClipData getClipData() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Can return null when the clipboard is empty, and applies no paste policy on this
            // path; older releases get the policy-filtered clip from CopyPasteHelper.
            return clipboardManager.getPrimaryClip();
        } else {
            return CopyPasteHelper.getClipForPaste(context, clipboardManager, isPasteIntoAllowed());
        }
    }

    @Override
    public boolean isCopyAllowed() {
        return CopyPasteHelper.isCopyAllowed(configuration, this);
    }

    @Override
    @JavascriptInterface
    public void copyWebViewSelectedTextToClipboard(String text) {
        // Methods exposed to JavaScript are called on a WebView background thread, so the copy is
        // posted to the main looper before it touches the clipboard.
        Handler handler = new Handler(Looper.getMainLooper());
        String finalText = text;
        handler.post(() -> copyOnMainThread(finalText));
    }

    @Override
    public boolean onTextContextMenuItem(TextView textView, @IdRes int itemId) {

        // Without focus the whole text is used. For a focused view the selection is ordered and
        // clamped at 0, since selection offsets are -1 when there is none. Example: start 7 and
        // end 3 give min 3 and max 7.
        int min = 0;
        int max = textView.getText().length();

        if (textView.isFocused()) {
            final int selStart = textView.getSelectionStart();
            final int selEnd = textView.getSelectionEnd();

            min = Math.max(0, Math.min(selStart, selEnd));
            max = Math.max(0, Math.max(selStart, selEnd));
        }


        // Returning false means the item was not handled here; any item not listed returns the
        // copy policy instead.
        switch (itemId) {
            case MENU_ID_REDO:
            case MENU_ID_UNDO:
            case MENU_ID_AUTOFILL:
                return false;

            case MENU_ID_TEXT_ASSIST:
                return false;

            case MENU_ID_CUT:
                // Cut copies the range, or the restricted string if copy is blocked, and then
                // deletes it, which needs the view to be an EditText.
                setClipboardText(textView.getText().subSequence(min, max));
                ((EditText) textView).getText().delete(min, max);
                return true;

            case MENU_ID_PASTE:
                pasteText(textView, min, max);
                return true;

            case MENU_ID_COPY:
                setClipboardText(textView.getText().subSequence(min, max));
                return true;

            case MENU_ID_SHARE_TEXT:
                shareText(textView.getText().subSequence(min, max));
                return true;

            case MENU_ID_REPLACE_TEXT:
                return false;

            case MENU_ID_SELECT_ALL:
            case MENU_ID_COPY_URL:
                return false;

            default:
                return isCopyAllowed();
        }
    }

    @Override
    public void shareText(CharSequence content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }

        // Blocked sharing shows a short toast instead of opening the chooser.
        if (!isCopyAllowed()) {
            Toast.makeText(context, R.string.awsdk_share_disabled, Toast.LENGTH_SHORT).show();
            return;
        }

        String text = content.toString();

        if (!TextUtils.isEmpty(text)) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.removeExtra(Intent.EXTRA_TEXT);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            Intent shareIntent = Intent.createChooser(intent, null);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(shareIntent);
        }
    }

    @Override
    public int getClipboardMode() {
        // Any stored value other than ENABLED or DISABLED, including one never written, comes back
        // as DEFAULT, which leaves the decision to the settings bundle in
        // CopyPasteHelper.isCopyAllowed.
        final int clipboardMode = preferences.getInt("copy_paste_clipboard_mode", CopyPasteManager.MODE_DEFAULT);
        switch (clipboardMode) {
            case CopyPasteManager.MODE_ENABLED:
                return CopyPasteManager.MODE_ENABLED;
            case CopyPasteManager.MODE_DISABLED:
                return CopyPasteManager.MODE_DISABLED;
            default:
                return CopyPasteManager.MODE_DEFAULT;
        }
    }



    @Override
    public boolean isPasteIntoAllowed() {
        return CopyPasteHelper.isPasteIntoAllowed(configuration);
    }

    @Override
    public void pasteText(TextView target, int selectionStart, int selectionEnd) {
        // The target must be both a PasteDataProvider and an EditText, and the provider decides
        // which clip is pasted. Only the first item's text is used, so a clip without text pastes
        // nothing.
        PasteDataProvider pasteDataProvider = (PasteDataProvider) target;
        ClipData clipData = pasteDataProvider.getPasteData();
        if (null != clipData) {
            ClipData.Item item = clipData.getItemAt(0);
            CharSequence charSequenceToPaste = item.getText();
            if (null != charSequenceToPaste) {
                EditText editText = ((EditText) target);
                // The cursor is moved to the end of the range before the range is replaced by the
                // pasted text.
                Selection.setSelection(editText.getText(), selectionEnd);
                editText.getText().replace(selectionStart, selectionEnd, charSequenceToPaste);
            }

        }
    }

    @Override
    public void setClipboardMode(@CopyPasteMode final int clipboardMode) {
        // apply() writes to disk asynchronously, but getClipboardMode sees the new value
        // immediately.
        preferences.edit().putInt("copy_paste_clipboard_mode", clipboardMode).apply();
    }
}
