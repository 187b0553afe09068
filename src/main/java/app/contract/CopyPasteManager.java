package app.contract;

import android.content.ClipData;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import com.lanrilor.sdk.SdkScope;

/**
 * Clipboard access that applies the copy and paste policy. Copies are labelled so the app can tell
 * its own clips apart.
 */
@SdkScope(scope = 0)
public interface CopyPasteManager {

    /**
     * Set this as current clip data.
     *
     * @param content to be added in clip data
     */
    void setClipboardText(CharSequence content);

    /**
     * Gets the current clip data.
     *
     * @return ClipData
     */
    ClipData getClipData();

    /**
     * Verifies whether copy is allowed.
     *
     * @return true if copy is allowed, false otherwise
     */

    boolean isCopyAllowed();

    /**
     * This method is to be used with addJavascriptInterface(). If addJavascriptInterface() is used for WebView then in webpage there will
     * be call this method. Make sure to add a warning when using javascript interface as it should only be used for trusted source.
     */
    @JavascriptInterface
    void copyWebViewSelectedTextToClipboard(String text);

    /**
     * Invoked when an action item is clicked while the context menu is open
     */
    boolean onTextContextMenuItem(TextView textView, @IdRes int itemId);

    /**
     * Shares text with other apps
     */
    void shareText(CharSequence content);

    /**
     * Allowed values for setClipboardMode. Any other stored value is read back as MODE_DEFAULT.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({MODE_DEFAULT, MODE_ENABLED, MODE_DISABLED})
    @interface CopyPasteMode {}
    /**
     * Copy paste modes that can be configured using {@link CopyPasteManager#setClipboardMode(int)}
     */


    /**
     * Mode default.
     * The copy paste permission will be dependent on the server side configurations.
     */
    int MODE_DEFAULT = 0;

    /**
     * Mode enabled.
     * The copy permission will be granted for all apps, irrespective of configurations.
     */
    int MODE_ENABLED = 1;

    /**
     * Mode disabled.
     * The copy permission will be restricted for all apps, irrespective of configurations.
     */
    int MODE_DISABLED = 2;


    /**
     * Get the configured {@link CopyPasteManager#setClipboardMode(int)}
     */
    int getClipboardMode();

    /**
     * Verifies whether paste is allowed or not.
     *
     * @return true if paste is allowed, false otherwise
     */
    boolean isPasteIntoAllowed();

    /**
     * Pastes the text
     */
    void pasteText(TextView target, int selectionStart, int selectionEnd);

    /**
     * Sets the clipboard mode  to be changed dynamically.
     */
    public void setClipboardMode(@CopyPasteMode final int clipboardMode);
}
