package com.pspdfkit.callbacks;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Listener for views visibility changed.
 */
public interface ViewVisibilityListener {

    /**
     * Called when the view has been shown.
     *
     * @param view The shown view.
     */
    void onShow(@NonNull View view);

    /**
     * Called when the view has been hidden.
     *
     * @param view The hidden view.
     */
    void onHide(@NonNull View view);
}
