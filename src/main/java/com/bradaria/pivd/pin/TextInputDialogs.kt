@file:JvmName("TextInputDialogs")

package com.bradaria.pivd.pin

import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.widget.EditText
import androidx.annotation.StringRes
import androidx.annotation.UiThread
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.bradaria.pivd.R

/**
 * Shows a text input dialog.
 * Responsible for handling the text input and passing the result back to the caller.
 * The title and hint for the input field can be customized.
 */
@UiThread
fun showTextInputDialog(
    context: Context,
    @StringRes title: Int = R.string.unlock_accessory,
    @StringRes hint: Int = R.string.yubikey_pin,
    onSuccess: (String) -> Unit
) {
    // Inflating with a null parent is fine here because the dialog sets the view itself; layout
    // params from the root element are not applied.
    val dialogView = LayoutInflater.from(context).inflate(R.layout.text_input_dialog_fragment, null)
    // User defined hint for the dialog.
    dialogView.findViewById<TextInputLayout>(R.id.textInputLayout)!!.apply {
        // The hint is resolved to a string before it is set, so the layout always shows localized
        // text.
        setHint(context.getString(hint))
    }

    // Set the input type to be a password type.
    dialogView.findViewById<TextInputEditText>(R.id.inputEditText)!!.apply {
        setSingleLine()
        // These flags are bit masks, so adding them gives the same value as combining them with
        // "or" as long as each bit is set only once.
        inputType = InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD
        // Masks the characters on screen even when the keyboard ignores the password variation.
        transformationMethod = PasswordTransformationMethod.getInstance()
    }

    // Dialog setup
    val dialog = AlertDialog.Builder(context)
        .setTitle(title) // User defined title
        .setView(dialogView)
        .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, i: Int) {
                val etInput = dialogView.findViewById<EditText>(R.id.inputEditText)!!
                val inputText = etInput.text.toString()
                // An empty string is passed on as is; checking the text is up to the caller.
                onSuccess(inputText)
            }

        })
        .setNegativeButton(R.string.alert_cancel, null)
        // Cancels the dialog when it is dismissed without a button tap.
        .setOnCancelListener { it.cancel() }
        .create()
    // Must be called on the UI thread, as the annotation on this function says.
    dialog.show()
}
