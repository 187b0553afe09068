package com.lanrilor.ui.widget;

import android.content.ClipData;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;

import androidx.appcompat.widget.SearchView;

import com.lanrilor.core.R;

import app.actionmode.Callback2Wrapper;
import app.actionmode.CopyPasteCallback;
import app.contract.CopyPasteManager;
import app.contract.PasteDataProvider;
import app.contract.CopyPasteManagerProvider;

/**
 * A search field with a configurable font whose clipboard actions go through a copy/paste manager.
 */
public class AWSearchAutoComplete extends SearchView.SearchAutoComplete implements PasteDataProvider
{
    /**
     * This is left null when the application context is not a CopyPasteManagerProvider.
     */
    private CopyPasteManager actionHandler;

    public AWSearchAutoComplete(Context context) {
        super(context);
        init(context, null, 0);
    }

    public AWSearchAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }


    public AWSearchAutoComplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    /**
     * Unlike the other text widgets, this does not call setFocusableInTouchMode.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Style 0 is used when attributes are missing.
        int fontStyle = 0;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AWTextView, defStyle, 0);
            fontStyle = a.getInt(R.styleable.AWTextView_awsdkFontStyle, 0);
            // The typed array is recycled after the single read.
            a.recycle();
        }

        applyFontStyle(context, fontStyle);
        Context appContext = context.getApplicationContext();
        // Only a CopyPasteManagerProvider application context supplies the copy/paste manager.
        if(appContext instanceof CopyPasteManagerProvider) {
            actionHandler = ((CopyPasteManagerProvider) appContext).provide();
        }
    }

    public boolean applyFontStyle(Context context, int style) {
        // A null typeface leaves the current font in place and makes the method return false.
        Typeface typeface = FontLoader.resolveTypeface(context, style);
        if (typeface != null) {
            setTypeface(typeface);
            return true;
        }
        return false;
    }

    @Override
    public ClipData getPasteData() {
        // Returns null when no manager is set.
        return actionHandler != null ? actionHandler.getClipData() : null;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Items the manager handles end with a back key event; the rest go to the default handler.
        if(actionHandler != null && actionHandler.onTextContextMenuItem(this, id)) {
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
        // The wrapper is built even when actionHandler is null.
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
        // Callback2Wrapper and the typed overload need API 23; older versions use the plain
        // callback.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return super.startActionMode(new Callback2Wrapper(callback), type);
        }
        return super.startActionMode(callback);
    }
}
