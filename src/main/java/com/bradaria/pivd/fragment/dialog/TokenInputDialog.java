/*
 * Asks for the WS1 token in a masked single-line field and passes it as a char array to the host
 * activity's TokenInputListener. Unlike the other input dialogs, OK is wired through the builder,
 * so the dialog closes on every press without any check here. Cancel shows a toast and finishes
 * the host activity.
 */
package com.bradaria.pivd.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.bradaria.pivd.R;

import java.lang.ref.WeakReference;

public class TokenInputDialog extends DialogFragment {
    private static final String TAG = "TokenInputDialog";
    private TextInputEditText inputEditText;
    private TextInputLayout inputLayout;
    private TokenInputListener listener;
    private WeakReference<Context> contextRef;

    public interface TokenInputListener {
        void onTokenEntered(char[] token);
    }

    public static TokenInputDialog newInstance() {
        return new TokenInputDialog();
    }

    /**
     * Cancelling ends the host activity, not only the dialog.
     */
    private void onCancelClicked(DialogInterface dialogInterface, int which) {
        Toast.makeText(contextRef.get(), R.string.cert_manual_import_cancelled, Toast.LENGTH_SHORT).show();
        getActivity().finish();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // The host must implement TokenInputListener, otherwise attachment fails with
            // ClassCastException.
            listener = (TokenInputListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement TokenInputListener." + e);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        contextRef = new WeakReference<>(getActivity());
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.text_input_dialog_fragment, null);
        inputEditText = (TextInputEditText) dialogLayout.findViewById(R.id.inputEditText);

        inputLayout = (TextInputLayout) dialogLayout.findViewById(R.id.textInputLayout);
        inputLayout.setHint(getString(R.string.ws1_token));

        AlertDialog.Builder builder = new AlertDialog.Builder(contextRef.get());
        builder.setTitle(getString(R.string.cert_manual_import)).setView(dialogLayout)
           .setPositiveButton(getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int which) {
                   // The token goes from the editable straight into a char array, never a String.
                   // Any input, including an empty one, is forwarded.
                   char[] token = com.lanrilor.crypto.keyderivation.SecureBuffers.registerEditable(inputEditText.getText(), 100);
                   listener.onTokenEntered(token);
               }
           }).setNegativeButton(getString(R.string.cancel).toUpperCase(), (dialogInterface, which) -> onCancelClicked(dialogInterface, which));
        AlertDialog alertDialog = builder.create();
        // Outside touches do not close the dialog, so it ends only through OK or Cancel.
        alertDialog.setCanceledOnTouchOutside(false);

        inputEditText.setSingleLine();
        // The password input type together with the transformation below keeps the token hidden
        // while typed.
        inputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        inputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        return alertDialog;
    }
}
