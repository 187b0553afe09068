/*
 * An unchecked exception that carries a SigningStatus next to its message. The two constructors
 * that take no status set ERROR_UNKNOWN, so getStatus never returns null.
 */
package com.pspdfkit.signatures;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Thrown or emitted when a form field could not be signed.
 */
public class SigningFailedException extends RuntimeException {

    @NonNull
    private final SigningStatus status;

    public SigningFailedException(@NonNull SigningStatus status, @Nullable String message) {
        // When the message is null, the status name becomes the message, e.g.
        // "ERROR_ALREADY_SIGNED".
        super(message != null ? message : status.name());
        this.status = status;
    }

    public SigningFailedException(@NonNull String message) {
        super(message);
        this.status = SigningStatus.ERROR_UNKNOWN;
    }

    public SigningFailedException(@NonNull Throwable cause) {
        // Throwable then uses the cause's toString() as the message.
        super(cause);
        this.status = SigningStatus.ERROR_UNKNOWN;
    }

    @NonNull
    public SigningStatus getStatus() {
        return status;
    }
}
