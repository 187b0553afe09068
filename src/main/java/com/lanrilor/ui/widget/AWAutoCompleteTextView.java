package com.lanrilor.ui.widget;

import android.content.ClipData;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.lanrilor.core.R;

import app.actionmode.Callback2Wrapper;
import app.actionmode.CopyPasteCallback;
import app.contract.CopyPasteManager;
import app.contract.PasteDataProvider;
import app.contract.CopyPasteManagerProvider;

/**
 * <p>
 * Represents a widget to be used in place of an Android AutoCompleteTextView.
 * <p>
 * Developers can apply a font style to any instance of this widget by using the attribute awsdkFontStyle in the XML layout or programmatically by calling applyFontStyle()
 *
 */
public class AWAutoCompleteTextView extends AppCompatAutoCompleteTextView implements PasteDataProvider {
    private CopyPasteManager actionHandler;

    public AWAutoCompleteTextView(Context context) {
        super(context);
        // Set before init, which assigns the copy/paste manager only when the application context
        // provides one.
        actionHandler = null;
        // Attributes are null here, so init applies font style 0.
        init(context, null, 0);
    }

    public AWAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        actionHandler = null;
        init(context, attrs, 0);
    }

    public AWAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        actionHandler = null;
        init(context, attrs, defStyle);
    }

    /**
     * perform the initialization process.
     *
     * @param context - a instance of Context
     * @param attributeSet - a instance of AttributeSet
     * @param defStyle - the default style attribute
     */
    private void init(Context context, AttributeSet attributeSet, int defStyle) {
        // Stays 0 when no attributes are given or awsdkFontStyle is absent.
        int fontStyle = 0;

        if (attributeSet != null) {
            // The typed array must be recycled after reading so it can be reused.
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.AWTextView, defStyle, 0);
            fontStyle = typedArray.getInt(R.styleable.AWTextView_awsdkFontStyle, 0);
            typedArray.recycle();
        }

        applyFontStyle(context, fontStyle);
        // Lets the field take focus from touch input.
        setFocusableInTouchMode(true);
        Context appContext = context.getApplicationContext();
        // Without a CopyPasteManagerProvider application context, actionHandler stays null and copy and paste use
        // the default platform handling.
        if(appContext instanceof CopyPasteManagerProvider) {
            actionHandler = ((CopyPasteManagerProvider) appContext).provide();
        }

    }

    /**
     * Apply the font style to the view
     *
     * @param context - A instance of Context
     * @param style - An integer value representing a font style
     * @return - boolean result indicating success or failure
     */
    public boolean applyFontStyle(Context context, int style) {
        Typeface typeface = FontLoader.resolveTypeface(context, style);
        // A null typeface leaves the current typeface unchanged and reports false.
        if (typeface != null) {
            this.setTypeface(typeface);
            return true;
        }
        return false;
    }


    @Override
    public ClipData getPasteData() {
        // Returns null when no copy/paste manager is available.
        return actionHandler != null ? actionHandler.getClipData() : null;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The manager is consulted first; only items it does not handle reach the default text
        // view handling.
        if(actionHandler != null && actionHandler.onTextContextMenuItem(this,id)) {
            // The item was handled by the copy/paste manager; simulate a back key press
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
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
        // The callback is wrapped even if actionHandler is null, so CopyPasteCallback receives
        // that null as well.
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
        // The typed overload with a Callback2 wrapper exists only from API 23 onward; older
        // versions use the untyped overload and lose the type.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return super.startActionMode(new Callback2Wrapper(callback), type);
        }
        return super.startActionMode(callback);    }
}
