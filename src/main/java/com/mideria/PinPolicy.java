/*
 * Holds a PIN length range and checks a candidate PIN against it.
 */
package com.mideria;

/**
 * The PIN rules a provisioned identity requires.
 */
public final class PinPolicy {
    public final int minLength;
    public final int maxLength;

    public PinPolicy(int minLength, int maxLength) {
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    public boolean accepts(String pin) {
        // A maxLength of zero or below means no upper limit, and a null PIN never passes.
        return pin != null && pin.length() >= minLength && (maxLength <= 0 || pin.length() <= maxLength);
    }
}
