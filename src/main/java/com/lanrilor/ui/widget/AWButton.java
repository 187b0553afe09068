package com.lanrilor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.lanrilor.core.R;
import com.lanrilor.util.LanriLorLog;

/**
 * <p>
 * Represents a widget to be used in place of an Android Button.
 * <p>
 * Developers can apply a font style to any instance of this widget by using the attribute awsdkFontStyle in the XML layout or programmatically by calling {@link #applyFontStyle(Context, int)}
 *
 */
public class AWButton extends AppCompatButton {

    public AWButton(Context context) {
        super(context);
        this.init(context, null, 0);
    }

    public AWButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs, 0);
    }

    public AWButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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
        // Style 4 matches no case in applyFontStyle, so it selects Roboto-Regular by default.
        int fontStyle = 4;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AWTextView, defStyle, 0);
            // A missing attribute keeps the default of 4, which maps to regular.
            fontStyle = a.getInt(R.styleable.AWTextView_awsdkFontStyle, 4);
            a.recycle();
            // Both branches apply the font; the only difference is whether the style came from
            // XML.
            applyFontStyle(context, fontStyle);
        }
        else {
            applyFontStyle(context, fontStyle);
        }
    }

    /**
     * Apply the font style to the view
     *
     * @param context - A instance of Context
     * @param style - An integer value representing a font style: 1 bold, 2 light, 3 medium, anything else regular
     * @return - boolean result indicating success or failure
     */
    public boolean applyFontStyle(Context context, int style) {
        String fontName;
        // Values 1 to 3 select bold, light and medium; any other value, including 0 and 4, selects
        // regular.
        switch(style) {
            case 1:
                fontName = "Roboto-Bold.ttf";
                break;
            case 2:
                fontName = "Roboto-Light.ttf";
                break;
            case 3:
                fontName = "Roboto-Medium.ttf";
                break;
            default:
                fontName = "Roboto-Regular.ttf";
        }

        Typeface typeface;

        try {
            // Any exception from loading is logged and leaves the current typeface in place.
            typeface = FontLoader.loadTypeface(context, fontName);
        }
        catch (Exception e) {
            LanriLorLog.error("Could not get typeface: " + e.getMessage());
            return false;
        }
        setTypeface(typeface);
        return true;
    }
}
