package com.pspdfkit.ui.special_mode.controller.host;

import androidx.annotation.NonNull;

import com.pspdfkit.ui.DocumentFragment;

/**
 * FragmentModeController is an {@link ActiveModeExitable} that provides its fragment.
 */
public interface FragmentModeController extends ActiveModeExitable {
    /**
     * Never null, so a caller can always reach the fragment that hosts the mode.
     */
    @NonNull
    DocumentFragment getFragment();
}
