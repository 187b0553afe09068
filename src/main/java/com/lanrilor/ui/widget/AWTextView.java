package com.lanrilor.ui.widget;

import android.content.ClipData;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

import com.lanrilor.core.R;

import app.actionmode.CopyPasteCallback;
import app.actionmode.Callback2Wrapper;
import app.contract.CopyPasteManagerProvider;
import app.contract.CopyPasteManager;
import app.contract.PasteDataProvider;

/**
 * Text view that applies an optional font style attribute and routes its copy/paste action modes
 * through the application's CopyPasteManager.
 */
public class AWTextView extends AppCompatTextView implements PasteDataProvider
{
	/**
	 * Stays null unless the application context is a CopyPasteManagerProvider; CopyPasteCallback receives it
	 * either way.
	 */
	private CopyPasteManager actionHandler = null;

	public AWTextView(Context context)
	{
		super(context);
		init(context, null, 0);
	}

	public AWTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs, 0);
	}

	public AWTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle)
	{
		int fontStyle = 0;
		if (attrs != null)
		{
			// The attribute is read only when inflated from XML; code-constructed views keep style
			// 0, which resolves to no typeface.
			final TypedArray awTextViewTypedArray = context.obtainStyledAttributes(attrs, R.styleable.AWTextView, defStyle, 0);
			fontStyle = awTextViewTypedArray.getInt(R.styleable.AWTextView_awsdkFontStyle, 0);
			awTextViewTypedArray.recycle();
		}
		applyFontStyle(context, fontStyle);

		// The manager comes from the application context, so an app that is not a CopyPasteManagerProvider gets
		// no manager.
		Context appContext = context.getApplicationContext();
		if (appContext instanceof CopyPasteManagerProvider)
		{
			actionHandler = ((CopyPasteManagerProvider) appContext).provide();
		}
	}

	/**
	 * @param context the context used to load the typeface
	 * @param fontStyle the font style
	 * @return true if a typeface was applied
	 */
	public boolean applyFontStyle(Context context, int fontStyle)
	{
		Typeface typeface = FontLoader.resolveTypeface(context, fontStyle);
		if (typeface != null)
			setTypeface(typeface);
		return typeface != null;
	}

	/**
	 * Clears an active text selection when a new touch starts.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Resetting the text drops the current selection.
		if (getSelectionStart() != getSelectionEnd() && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			CharSequence text = getText();
			// Setting null before restoring the same text forces a real reset, which drops the
			// selection before the touch is handled.
			setText(null);
			setText(text);
		}

		return super.dispatchTouchEvent(event);

	}

	/**
	 * This view provides no paste data.
	 */
	@Override
	public ClipData getPasteData()
	{
		return null;
	}

	@Override
	public boolean onTextContextMenuItem(int id)
	{
		Context appContext = getContext().getApplicationContext();
		// The manager is looked up again here rather than reusing actionHandler; when it handles
		// the item, the action mode is closed and the default handling is skipped.
		if (appContext instanceof CopyPasteManagerProvider && ((CopyPasteManagerProvider) appContext).provide().onTextContextMenuItem(this, id))
		{
			// Send a back key event to close the action mode.
			KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			dispatchKeyEvent(keyEvent);

			return true; // Consume the event
		}
		return super.onTextContextMenuItem(id);
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback)
	{
		return super.startActionMode(new CopyPasteCallback(actionHandler, callback));
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback, int type)
	{
		CopyPasteCallback copyPasteCallback = new CopyPasteCallback(actionHandler, callback);
		// From API 23, typed action modes need the Callback2 wrapper; older releases fall back to
		// the untyped call and drop the type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return super.startActionMode(new Callback2Wrapper(copyPasteCallback), type);
		}

		return super.startActionMode(copyPasteCallback);
	}
}
