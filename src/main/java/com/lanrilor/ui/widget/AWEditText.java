package com.lanrilor.ui.widget;

import android.content.ClipData;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.lanrilor.core.R;

import app.actionmode.Callback2Wrapper;
import app.actionmode.CopyPasteCallback;
import app.contract.CopyPasteManager;
import app.contract.PasteDataProvider;
import app.contract.CopyPasteManagerProvider;
import app.view.ViewAction;

/**
 * An edit text that routes copy and paste through a copy/paste manager and reports text changes to
 * a ViewAction host.
 */
public class AWEditText extends AppCompatEditText implements PasteDataProvider {

    /**
     * Static, so suppressing callbacks on one instance suppresses them for every AWEditText in the
     * process until it is reset.
     */
    private static boolean suppressCallbacks;
    private CopyPasteManager actionHandler;

    public AWEditText(Context context) {
        super(context);
        // Set before init assigns the manager from the application context when one is available.
        this.actionHandler = null;
        this.init(context, null, 0);
    }

    public AWEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.actionHandler = null;
        this.init(context, attrs, 0);
    }

    public AWEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.actionHandler = null;
        this.init(context, attrs, defStyle);
    }

    /**
     * perform the initialization process.
     *
     * @param context - a instance of Context
     * @param attrs - a instance of AttributeSet
     * @param defStyle - the default style attribute
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Stays 0 when there are no attributes or no awsdkFontStyle attribute.
        int fontStyle = 0;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AWTextView, defStyle, 0);
            fontStyle = a.getInt(R.styleable.AWTextView_awsdkFontStyle, 0);
            a.recycle();
        }

        this.applyFontStyle(context, fontStyle);
        this.setFocusableInTouchMode(true);
        Context appContext = context.getApplicationContext();
        // If the application context is not a CopyPasteManagerProvider, actionHandler stays null and the
        // framework handles clipboard actions.
        if(appContext instanceof CopyPasteManagerProvider) {
            this.actionHandler = ((CopyPasteManagerProvider)appContext).provide();
        }
    }

    // The flag is shared by all instances
    public void setSuppressCallbacks(Boolean enabled) {
        // The Boolean is unboxed here, so passing null throws.
        AWEditText.suppressCallbacks = enabled;
    }

    /**
     * Apply the font style to the view
     *
     * @param context - A instance of Context
     * @param style - An integer value representing a font style
     * @return - boolean result indicating success or failure
     */
    public boolean applyFontStyle(Context context, int style) {
        // A null result leaves the typeface unchanged and returns false.
        Typeface typeface = FontLoader.resolveTypeface(context,  style);
        if (typeface != null) {
            this.setTypeface(typeface);
            return true;
        }
        return false;
    }



    /**
     * Returns the paste data provided by the copy/paste manager, or null if there is none.
     * @return ClipData
     */
    @Override
    public ClipData getPasteData() {
        // Returns null when no copy/paste manager is set.
        return actionHandler != null ? this.actionHandler.getClipData() : null;
    }

    /**
     * Notifies the hosting context of the text change unless callbacks are suppressed.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // The superclass can call this during construction, before init has run, so it must not
        // rely on actionHandler.
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Only a host context that implements ViewAction is notified, on every text change while
        // suppression is off.
        if(this.getContext() instanceof ViewAction && !AWEditText.suppressCallbacks) {
            ((ViewAction)this.getContext()).apply(this);
        }

    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The manager is asked first; items it does not handle go to the default handling.
        if(this.actionHandler != null && this.actionHandler.onTextContextMenuItem(this,id)) {
            // The item was handled by the copy/paste manager; simulate a back key press
            this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            return true;
        }
        // Otherwise fall back to the default handling
        return super.onTextContextMenuItem(id);
    }

    /**
     * Starts an action mode whose callback goes through the copy/paste manager.
     *
     * @param actionMode the callback to wrap
     * @return the started action mode
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback actionMode) {
        // The manager is passed into the wrapper even when it is null.
        return super.startActionMode(new CopyPasteCallback(actionHandler, actionMode));
    }

    /**
     * Starts an action mode of the given type whose callback goes through the copy/paste manager.
     *
     * @param actionMode the callback to wrap
     * @param type the action mode type
     * @return the started action mode
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback actionMode, int type) {
        CopyPasteCallback callback = new CopyPasteCallback(actionHandler, actionMode);
        // The typed overload with Callback2Wrapper requires API 23; earlier versions drop the
        // type.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return super.startActionMode(new Callback2Wrapper(callback), type);
        }
        return super.startActionMode(callback);
    }
}
