/*
 * Builds the password prompt in code as a vertical stack: a message line that starts hidden, a
 * masked password field, then Cancel and OK buttons. Button clicks go to the Listener if one is
 * set and are ignored otherwise. The show methods update only the message line and the field, so
 * the caller reports each step of loading the key through them.
 */
package com.pspdfkit.internal.ui.dialog.signatures;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.R;

/**
 * The signing dialog's content: asks for the password that unlocks the signer's certificate and shows how loading
 * it went.
 */
public class PasswordDialog extends LinearLayout {

    /** What the user does with the password prompt. */
    public interface Listener {
        void onPasswordCanceled();

        void onPasswordEntered(@NonNull String password);
    }

    /**
     * Hidden until showMessage sets text on it; showLoadingCompleted hides it again.
     */
    @NonNull private final TextView messageView;
    @NonNull private final EditText passwordView;
    /**
     * Stays null until setListener is called, and clicks made while it is null do nothing.
     */
    @Nullable private Listener listener;

    public PasswordDialog(@NonNull Context context) {
        super(context);
        // Vertical orientation makes the children appear in the order they are added: message,
        // field, Cancel, OK.
        setOrientation(VERTICAL);
        messageView = new TextView(context);
        messageView.setVisibility(View.GONE);
        addView(messageView);
        passwordView = new EditText(context);
        passwordView.setHint(R.string.pspdf__password);
        // The password variation only takes effect together with TYPE_CLASS_TEXT, and it masks the
        // typed characters.
        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addView(passwordView);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPasswordCanceled();
            }
        });
        addView(cancel);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            if (listener != null) {
                // Passes on whatever text is in the field, with no check, so an empty field gives
                // an empty string.
                listener.onPasswordEntered(passwordView.getText().toString());
            }
        });
        addView(ok);
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    /** The certificate is loaded: nothing more to ask. */
    public void showLoadingCompleted() {
        messageView.setVisibility(View.GONE);
        // Disables the field but keeps its text; both buttons stay enabled.
        passwordView.setEnabled(false);
    }

    public void showPasswordMissing() {
        showMessage(getContext().getString(R.string.pspdf__password_missing));
    }

    public void showPasswordInvalid() {
        // Clears the rejected entry so the user types the password again from scratch.
        passwordView.setText("");
        showMessage(getContext().getString(R.string.pspdf__password_invalid));
    }

    /**
     * Replaces any earlier message and makes the message line visible.
     */
    public void showMessage(@NonNull String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }
}
