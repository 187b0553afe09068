/*
 * An edit field that applies an optional font style from layout attributes and routes clipboard
 * handling through a CopyPasteManager when the application context supplies one. Each constructor
 * clears the manager field and then calls init, which resolves the font and looks up the manager.
 * Context menu items go to the manager first and fall back to the framework. Both action mode
 * entry points wrap the caller's callback in a CopyPasteCallback.
 */
package com.lanrilor.ui.widget;

import android.content.ClipData;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;

import com.lanrilor.core.R;
import com.google.android.material.textfield.TextInputEditText;

import app.actionmode.Callback2Wrapper;
import app.actionmode.CopyPasteCallback;
import app.contract.CopyPasteManager;
import app.contract.PasteDataProvider;
import app.contract.CopyPasteManagerProvider;

public class AWTextInputEditText extends TextInputEditText implements PasteDataProvider
{
    /**
     * Null unless the application context is a CopyPasteManagerProvider; getPasteData and
     * onTextContextMenuItem check for null, while the startActionMode overloads pass it along
     * unchecked.
     */
    private CopyPasteManager actionHandler;

    public AWTextInputEditText(Context context)
    {
        super(context);
        // Cleared before init assigns the manager from a CopyPasteManagerProvider application context.
        actionHandler = null;
        init(context, null, 0);
    }
    public AWTextInputEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        actionHandler = null;
        init(context,attrs,0);
    }
    public AWTextInputEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        actionHandler = null;
        init(context,attrs,defStyle);
    }
    
    
    private void init(Context context, AttributeSet attrs, int defStyle)
    {
        int fontStyle = 0;
        
        if(attrs != null)
        {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AWTextView, defStyle, 0);
            // Stays 0 when the attribute is absent or attrs is null, and 0 is still passed to
            // applyFontStyle.
            fontStyle = typedArray.getInt(R.styleable.AWTextView_awsdkFontStyle, 0);
            typedArray.recycle();
        }
    
        // The boolean result is ignored, so a style that resolves to no typeface leaves the
        // inherited typeface in place.
        applyFontStyle(context, fontStyle);
        setFocusableInTouchMode(true);
        Context appContext = context.getApplicationContext();
        if(appContext instanceof CopyPasteManagerProvider)
        {
            actionHandler = ((CopyPasteManagerProvider)appContext).provide();
        }
    }
    
    public boolean applyFontStyle(Context context, int style)
    {
        Typeface typeface = FontLoader.resolveTypeface(context, style);
        
        if(typeface != null)
        {
            setTypeface(typeface);
            return true;
        }
        else
            return false;
    }
    
    
    @Override
    public ClipData getPasteData()
    {
        // Without a manager there is no custom paste data, so callers get null.
        return actionHandler != null?actionHandler.getClipData():null;
    }
    
    @Override
    public boolean onTextContextMenuItem(int id)
    {
        // The && short-circuits, so the manager is only asked when present; if it returns false,
        // the framework handles the item.
        if(actionHandler != null && actionHandler.onTextContextMenuItem(this, id))
        {
            // The item was handled by the copy/paste manager; simulate a back key press
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            return true;
        }
        else
            return super.onTextContextMenuItem(id);
    }
    
    @Override
    public ActionMode startActionMode(ActionMode.Callback actionMode)
    {
        // The callback is wrapped even when actionHandler is null.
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
    public ActionMode startActionMode(ActionMode.Callback actionMode, int type)
    {
        CopyPasteCallback callback = new CopyPasteCallback(actionHandler, actionMode);
        // Before M the type argument is dropped and the single-argument overload is used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return super.startActionMode(new Callback2Wrapper(callback), type);
        }
        return super.startActionMode(callback);
    }
}
