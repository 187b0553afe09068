/*
 * Abstract base for conditions tested against a PinningState, each keeping an optional parent
 * condition given at construction.
 */
package com.lanrilor.certpinning.service;

import androidx.annotation.Nullable;

import com.lanrilor.certpinning.PinningState;

public abstract class TrustCondition {

    final TrustCondition parent;

    TrustCondition(@Nullable TrustCondition parent) {
        this.parent = parent;
    }

    abstract public boolean matches(PinningState state);
}
