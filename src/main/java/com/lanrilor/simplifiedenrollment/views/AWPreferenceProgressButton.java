package com.lanrilor.simplifiedenrollment.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A settings button that is disabled while the work it started is in progress.
 */
public class AWPreferenceProgressButton extends AppCompatButton {

    public AWPreferenceProgressButton(Context context) {
        super(context);
    }

    public AWPreferenceProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressing(boolean progressing) {
        setEnabled(!progressing);
    }
}
