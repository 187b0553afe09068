package com.lanrilor.ui.widget;

import android.content.ClipData;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

import com.lanrilor.core.R;

import app.actionmode.Callback2Wrapper;
import app.actionmode.CopyPasteCallback;
import app.contract.CopyPasteManager;
import app.contract.PasteDataProvider;
import app.contract.CopyPasteManagerProvider;

/**
 * A multi-line autocomplete field with a configurable font whose clipboard actions go through a
 * copy/paste manager.
 */
public class AWMultiAutoCompleteTextView extends AppCompatMultiAutoCompleteTextView implements PasteDataProvider {
    private CopyPasteManager actionHandler;

    public AWMultiAutoCompleteTextView(Context context) {
        super(context);
        // Cleared before init, which assigns the manager only when the application context is a
        // CopyPasteManagerProvider.
        actionHandler = null;
        init(context, null, 0);
    }

    public AWMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        actionHandler = null;
        init(context, attrs, 0);
    }

    public AWMultiAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        actionHandler = null;
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // The default style is 0 when no attribute is given.
        int fontStyle = 0;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AWTextView, defStyle, 0);
            fontStyle = a.getInt(R.styleable.AWTextView_awsdkFontStyle, 0);
            // Recycling returns the typed array to the pool after reading.
            a.recycle();
        }

        applyFontStyle(context, fontStyle);
        // Lets touch input give the field focus.
        setFocusableInTouchMode(true);
        Context appContext = context.getApplicationContext();
        // Without a CopyPasteManagerProvider application context, actionHandler stays null and the standard
        // clipboard behavior is used.
        if(appContext instanceof CopyPasteManagerProvider)
        {
            actionHandler = ((CopyPasteManagerProvider) appContext).provide();
        }
    }

    /**
     * Returns false and keeps the current typeface when none can be resolved.
     */
    public boolean applyFontStyle(Context context, int style) {
        Typeface typeface = FontLoader.resolveTypeface(context, style);
        if (typeface != null) {
            setTypeface(typeface);
            return true;
        }
        return false;
    }

    @Override
    public ClipData getPasteData() {
        // Returns null when no manager is available.
        return actionHandler != null ? actionHandler.getClipData() : null;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The manager gets the first chance to handle the item; anything it rejects falls through
        // to the superclass.
        if(actionHandler != null && actionHandler.onTextContextMenuItem(this,id))
        {
            // The item was handled by the copy/paste manager; simulate a back key press
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            return true;
        }
        else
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
        // CopyPasteCallback wraps the caller's callback and receives actionHandler even if it is
        // null.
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
        // The typed overload and Callback2 need API 23; below that the untyped overload is used
        // and the type is ignored.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return super.startActionMode(new Callback2Wrapper(callback), type);
        }
        return super.startActionMode(callback);    }
}
