/*
 * Attached to the input fields, it re-checks every field on each text change and toggles the next
 * action view. The view is set INVISIBLE when any field is null or empty and VISIBLE otherwise.
 * The optional scroll container is then scrolled down so the action can be seen.
 */
package com.lanrilor.simplifiedenrollment.views;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ScrollView;

import androidx.annotation.Nullable;

/**
 * Shows the next action only while none of the watched fields is empty.
 */
public class AWEmptyTextWatcher implements TextWatcher {

    @Nullable
    private final ScrollView scrollContainer;
    private final AWNextActionView nextActionView;
    private final AWInputField[] fields;

    public AWEmptyTextWatcher(AWNextActionView nextActionView, AWInputField... fields) {
        this(null, nextActionView, fields);
    }

    public AWEmptyTextWatcher(@Nullable ScrollView scrollContainer, AWNextActionView nextActionView, AWInputField... fields) {
        this.scrollContainer = scrollContainer;
        this.nextActionView = nextActionView;
        this.fields = fields;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        for (AWInputField field : fields) {
            // A null field counts as empty. INVISIBLE, unlike GONE, keeps the view's layout space.
            if (field == null || TextUtils.isEmpty(field.getText())) {
                nextActionView.setVisibility(View.INVISIBLE);
                return;
            }
        }
        nextActionView.setVisibility(View.VISIBLE);
        if (scrollContainer != null) {
            // This runs on every edit while all fields are filled, not only when the action first
            // appears.
            scrollContainer.scrollTo(0, scrollContainer.getBottom());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
