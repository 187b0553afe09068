package com.pspdfkit.signatures.signers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A signer whose key may need user interaction (a password) before it can be loaded.
 */
public interface InteractiveSigner {

    void setLoadingFeedbackListener(@NonNull LoadingFeedbackListener listener);

    /** Retries loading the key with the password the user entered. */
    void unlockWithPassword(@Nullable String password);

    /**
     * Reports how loading the signer's key went.
     */
    interface LoadingFeedbackListener {

        void onSuccess();

        void onError(@NonNull String message, @Nullable Throwable error);

        void onInteractionRequired(@NonNull InteractionRequiredEvent event);

        enum InteractionRequiredEvent {
            PASSWORD_MISSING,
            PASSWORD_INVALID
        }
    }
}
