package com.bradaria.pivd.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The "next" button of the PIN screen: a click starts loading, which shows the button as activated
 * and ignores further clicks until the screen calls {@link #stopLoading()} with the result.
 */
public class NextLoadingButton extends AppCompatButton {
    private boolean loading;

    public NextLoadingButton(Context context) {
        super(context);
    }

    public NextLoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NextLoadingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean performClick() {
        if (loading) {
            return false;
        }
        loading = true;
        setActivated(true);
        return super.performClick();
    }

    public boolean isLoading() {
        return loading;
    }

    public void stopLoading() {
        loading = false;
        setActivated(false);
    }
}
