/*
 * Exposes the parts of the Unified Pin component through one facade: its controller, launch
 * intent, token store, key manager, change-passcode channel, escrow manager and attempt counter.
 * The rotation tasks reach them by casting the application context to this type.
 */
package com.lanrilor.keymanagement.unifiedpin.contract;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenKeyManager;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.TokenManager;

/**
 * Facade of the Unified Pin component.
 */
public interface UnifiedPinComponent {

    @NonNull
    UnifiedPinController getPinController();

    @NonNull
    Intent getLaunchIntent();

    @NonNull
    TokenManager getTokenStore();

    @NonNull
    TokenKeyManager getKeyManager();

    @NonNull
    ChangePasscodeIntents getChangePasscodeIntents();

    @NonNull
    EscrowKeyManager getEscrowManager();

    @NonNull
    AttemptCounter getAttemptCounter();

}
