/*
 * A check box that applies one of four Roboto font files at construction, chosen from the
 * awsdkFontStyle layout attribute, with regular used when the attribute or the whole attribute set
 * is absent; applyFontStyle can also be called later to switch fonts.
 */
package com.lanrilor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.lanrilor.core.R;
import com.lanrilor.util.LanriLorLog;

public class AWCheckBox extends AppCompatCheckBox {

    public AWCheckBox(Context context) {
        super(context);
        this.init(context, null, 0);
    }

    public AWCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs, 0);
    }

    public AWCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // 4 matches no case in applyFontStyle, so it selects the default Roboto-Regular.ttf.
        int fontStyle = 4;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AWTextView, defStyle, 0);
            fontStyle = a.getInt(R.styleable.AWTextView_awsdkFontStyle, 4);
            // The TypedArray is recycled as soon as the value is read, as Android requires.
            a.recycle();
            this.applyFontStyle(context, fontStyle);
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
        // Example: a style of 2 selects Roboto-Light.ttf, while 0, 4 or any other value outside 1
        // to 3 selects Roboto-Regular.ttf.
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
            typeface = FontLoader.loadTypeface(context, fontName);
        }
        catch (Exception e) {
            LanriLorLog.error("Could not get typeface: " + e.getMessage());
            return false;
        }
        this.setTypeface(typeface);
        return true;
    }

}
