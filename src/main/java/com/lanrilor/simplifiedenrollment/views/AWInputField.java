/*
 * Builds a Material TextInputLayout that creates its own single-line TextInputEditText and
 * forwards text, watcher, editor-action, input-type and length settings to it. The end icon serves
 * as the biometric button: showBiometricIcon sets a custom drawable, and an end-icon click calls
 * the registered OnBiometricClickListener, if any. NextActionEditorListener links the keyboard's
 * confirm action to a NextActionListener, but only while the AWNextActionView is visible, which
 * AWEmptyTextWatcher controls. biometricToggleEnabled is only stored here for callers to read.
 */
package com.lanrilor.simplifiedenrollment.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lanrilor.core.R;

/**
 * A labelled text field of the login screens, with an optional biometric icon at its end.
 */
public class AWInputField extends TextInputLayout {

    public enum INPUT_MODE {
        TEXT,
        PASSWORD_TEXT,
        PASSWORD_NUMERIC,
        PASSWORD_ALPHA_NUMERIC
    }

    /**
     * The screen that acts when the user confirms a field from the keyboard.
     */
    public interface NextActionListener {
        void onNextAction(TextView nextActionButton);
    }

    public interface OnBiometricClickListener {
        void onBiometricClick();
    }

    /**
     * Passes the keyboard's done/next/go action on to the listener while the next action is shown.
     */
    public static class NextActionEditorListener implements TextView.OnEditorActionListener {
        private final NextActionListener listener;
        private final AWNextActionView nextActionView;

        public NextActionEditorListener(NextActionListener listener, AWNextActionView nextActionView) {
            this.listener = listener;
            this.nextActionView = nextActionView;
        }

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            // Example: a hardware Enter key may arrive with an unspecified actionId but a
            // KEYCODE_ENTER event. Its ACTION_DOWN confirms, while the matching ACTION_UP does
            // not, so the listener runs once per press.
            boolean confirm = actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_GO
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN);
            // Returning false leaves the event to default handling. While the action is hidden,
            // for instance because a field is empty, confirming does nothing here.
            if (!confirm || nextActionView == null || nextActionView.getVisibility() != View.VISIBLE) {
                return false;
            }
            listener.onNextAction(textView);
            return true;
        }
    }

    private final TextInputEditText editText;
    private boolean biometricToggleEnabled;
    private OnBiometricClickListener biometricClickListener;

    public AWInputField(Context context) {
        this(context, null);
    }

    public AWInputField(Context context, AttributeSet attrs) {
        this(context, attrs, com.google.android.material.R.attr.textInputStyle);
    }

    public AWInputField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The edit text is created in code and added as the layout's child, so no layout XML is
        // needed to supply it.
        editText = new TextInputEditText(getContext());
        editText.setSingleLine(true);
        // Done is one of the actions that NextActionEditorListener accepts as a confirm.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        addView(editText);
        // Set once at construction, the lambda reads the field at click time, so
        // setOnBiometricClickListener can later change or clear the listener.
        setEndIconOnClickListener(view -> {
            if (biometricClickListener != null) {
                biometricClickListener.onBiometricClick();
            }
        });
    }

    public void setInputMode(INPUT_MODE mode) {
        switch (mode) {
            case PASSWORD_NUMERIC:
                // PASSWORD_NUMERIC gives a masked number input. PASSWORD_TEXT and
                // PASSWORD_ALPHA_NUMERIC share masked text, and TEXT falls to plain text.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                break;
            case PASSWORD_TEXT:
            case PASSWORD_ALPHA_NUMERIC:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            default:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    public void setMaxLength(int maxLength) {
        // Replaces all existing filters with one length filter; for example, setMaxLength(4)
        // accepts no fifth character.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public Editable getText() {
        return editText.getText();
    }

    public void addTextChangedListener(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editText.setOnEditorActionListener(listener);
    }

    public void enableBiometricToggle(boolean enabled) {
        biometricToggleEnabled = enabled;
    }

    public boolean isToggleBiometricEnabled() {
        return biometricToggleEnabled;
    }

    public void showBiometricIcon() {
        setEndIconMode(END_ICON_CUSTOM);
        setEndIconDrawable(R.drawable.awsdk_biometric_icon);
    }

    public void hideBiometricIcon() {
        // Removes the end icon, so the click listener from the constructor has no icon to receive
        // clicks until showBiometricIcon runs again.
        setEndIconMode(END_ICON_NONE);
    }

    public void setOnBiometricClickListener(@Nullable OnBiometricClickListener listener) {
        biometricClickListener = listener;
    }
}
