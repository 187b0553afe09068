/*
 * Controls copying out of a WebView's text selection using a CopyPasteManager obtained from the
 * application context. Below API 23 the manager is exposed to page script as "AWJSInterface". When
 * it forbids copying, selection starts a custom action mode whose copy item runs script that reads
 * the page selection and hands it to that interface. From API 23 the typed startActionMode instead
 * wraps the caller's callback in MenuFilterCallback when copying is forbidden.
 * ClipboardActionCallback stores the running mode in activeActionMode so that TapFinishListener
 * can finish it on a single tap.
 */
package com.lanrilor.ui.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

import com.lanrilor.core.R;
import com.lanrilor.sdk.context.SDKContextHolder;

import app.actionmode.MenuFilterCallback;
import app.contract.CopyPasteManager;
import app.contract.CopyPasteManagerProvider;

public class CopyEnabledWebView extends WebView
{
    private final static String TAG = "CopyEnabledWebView";
    private CopyPasteManager jsInterface;
    private ActionMode activeActionMode;
    private ActionMode.Callback externalCallback;
    private GestureDetector gestureDetector;
    /**
     * Kept so the typed startActionMode can reach the application context on every call, not just
     * during construction.
     */
    private final Context context;

    /**
     * Creates the view with the SDK context.
     */
    public CopyEnabledWebView()
    {
        // SDKContextHolder must already hold a context before this constructor runs, since the
        // WebView is built with it.
        this(SDKContextHolder.getInstance().getContext());
    }

    public CopyEnabledWebView(Context context)
    {
        super(context);
        this.context = context;
        registerJsInterface(context);
    }

    public CopyEnabledWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        registerJsInterface(context);
    }

    public CopyEnabledWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        registerJsInterface(context);
    }

    @Deprecated
    public CopyEnabledWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing)
    {
        super(context, attrs, defStyle, privateBrowsing);
        this.context = context;
        registerJsInterface(context);
    }

    /**
     * Called by every constructor right after super, so jsInterface is in place before any action
     * mode can start. The interface name must match the "AWJSInterface" used by the script in
     * copySelectedText.
     */
    protected void registerJsInterface(Context context)
    {
        // JsInterface is not registered above API 22
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return;
        }
        Context appContext = context.getApplicationContext();
        // If the application is not a provider, jsInterface stays null, no interface is added, and
        // startActionMode keeps the default behaviour.
        if (appContext instanceof CopyPasteManagerProvider)
        {
            CopyPasteManagerProvider provider = (CopyPasteManagerProvider) appContext;
            jsInterface = provider.provide();
            addJavascriptInterface(jsInterface, "AWJSInterface");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The detector sees each event first, but its result is ignored; super still handles every
        // touch.
        if (gestureDetector != null)
        {
            gestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public ActionMode startActionMode(android.view.ActionMode.Callback callback)
    {
        // jsInterface is not registered above API 22
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // A null jsInterface, or one that allows copying, falls through to the default action
            // mode.
            if (jsInterface != null && !jsInterface.isCopyAllowed())
            {
                ViewParent parent = getParent();
                // Without a parent no action mode can be started, so null is returned and no menu
                // appears.
                if (parent == null)
                {
                    return null;
                }
                // The caller's callback is replaced and is not used further on this path.
                callback = new ClipboardActionCallback();
                return parent.startActionModeForChild(this, callback);
            }
        }

        return super.startActionMode(callback);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public ActionMode startActionMode(android.view.ActionMode.Callback callback, int type)
    {
        CopyPasteManager copyPasteManager = null;

        // The manager is fetched again on each call rather than cached, so the current copy policy
        // applies at the moment selection starts.
        Context appContext = context.getApplicationContext();
        if (appContext instanceof CopyPasteManagerProvider)
        {
            copyPasteManager = ((CopyPasteManagerProvider) appContext).provide();
        }

        if (null != copyPasteManager && !copyPasteManager.isCopyAllowed())
        {
            // Both branches pass the same type to super; the only difference is that the callback
            // is wrapped.
            callback = new MenuFilterCallback(callback);
            return super.startActionMode(callback, type);
        }

        return super.startActionMode(callback, type);
    }

    private void copySelectedText()
    {
        // evaluateJavascript exists from KitKat, and its result callback is null, so any return
        // value is ignored; older versions run the same script through a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // The JavaScript passed here implements the copying a selection to a string. This string is
            // then passed to the JavaScript Interface using the handler
            evaluateJavascript("javascript:" +
                    "(function getSelectedText() {" +
                    "var txt;" +
                    "if (window.getSelection) {" +
                    "txt = window.getSelection().toString();" +
                    "} else if (window.document.getSelection) {" +
                    "txt = window.document.getSelection().toString();" +
                    "} else if (window.document.selection) {" +
                    "txt = window.document.selection.createRange().text;" +
                    "}" +
                    "AWJSInterface.copyWebViewSelectedTextToClipboard(txt);" +
                    "})()", null);
        }
        else
        {
            // The script tries three selection APIs in turn; if none exists, txt stays undefined
            // and is still passed to the interface.
            loadUrl("javascript:" +
                    "(function getSelectedText() {" +
                    "var txt;" +
                    "if (window.getSelection) {" +
                    "txt = window.getSelection().toString();" +
                    "} else if (window.document.getSelection) {" +
                    "txt = window.document.getSelection().toString();" +
                    "} else if (window.document.selection) {" +
                    "txt = window.document.selection.createRange().text;" +
                    "}" +
                    "AWJSInterface.copyWebViewSelectedTextToClipboard(txt);" +
                    "})()");
        }
    }

    /**
     * Builds its menu from awsdk_clipboard_context_menu and offers only the copy action defined
     * there.
     */
    private class ClipboardActionCallback implements ActionMode.Callback
    {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            // Every click finishes the mode, but only the copy item is reported as handled.
            if (item.getItemId() == R.id.awsdk_clipboard_copy)
            {
                copySelectedText();
                mode.finish();
                return true;
            }

            mode.finish();
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // Recorded so a later single tap can finish this mode through TapFinishListener.
            activeActionMode = mode;
            int menuResId = R.menu.awsdk_clipboard_context_menu;
            mode.getMenuInflater().inflate(menuResId, menu);

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // From KitKat only focus is cleared; on earlier versions externalCallback is notified
            // when set, and activeActionMode is reset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                clearFocus();
            }
            else
            {
                if (externalCallback != null)
                {
                    externalCallback.onDestroyActionMode(mode);
                }
                activeActionMode = null;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returning false reports that the menu was not changed after creation.
            return false;
        }
    }

    /**
     * A single tap while a mode is active finishes that mode and consumes the tap; otherwise the
     * tap is left to other handling.
     */
    private class TapFinishListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            if (activeActionMode != null)
            {
                activeActionMode.finish();

                return true;
            }

            return false;
        }
    }
}
