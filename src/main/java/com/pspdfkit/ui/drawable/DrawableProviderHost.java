package com.pspdfkit.ui.drawable;

import androidx.annotation.NonNull;

/**
 * Host to which drawable providers can be added.
 */
public interface DrawableProviderHost {
    /**
     * Adds drawable provider to the host.
     * @param drawableProvider drawable provider to add.
     */
    void addDrawableProvider(@NonNull DrawableProvider drawableProvider);

    /**
     * Removes drawable provider from the host.
     * @param drawableProvider drawable provider that should be removed from the host's list.
     */
    void removeDrawableProvider(@NonNull DrawableProvider drawableProvider);
}
