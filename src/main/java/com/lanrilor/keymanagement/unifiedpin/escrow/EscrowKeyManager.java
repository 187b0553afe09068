package com.lanrilor.keymanagement.unifiedpin.escrow;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinConfig;

/**
 * Escrow key management: storing the key locally, sending it to and fetching it from the server.
 */
public interface EscrowKeyManager {

    /**
     * This is the main API method used to fetch the escrow key, using the provided
     * {@link com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinConfig}
     * @param context The context using which the key is retrieved.
     * @param options The {@link com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinConfig} containing all the params
     * @return The escrow key, received from server
     */
    @WorkerThread
    String fetchEscrowKey(Context context, UnifiedPinConfig options);

    /**
     * Main API method used to send an existing escrow key, using the provided
     * {@link com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinConfig}
     * @param context The context using which the key is send to the server
     * @param options The {@link com.lanrilor.keymanagement.unifiedpin.contract.UnifiedPinConfig} containing all the params
     * @return the result type once the key has been send
     */
    @WorkerThread
    DefaultEscrowKeyManager.Result sendEscrowKey(Context context, UnifiedPinConfig options);

    /**
     * Has the passcode been sent to the server using the Escrow endpoint
     * @return true if sent, false otherwise
     * @see #sendEscrowKey(Context, UnifiedPinConfig)
     */
    boolean isPasscodeEscrowed();

    /**
     * Stores the escrow key locally.
     * @param escrowKey the escrowKey, which needs to be stored locally before sending and fetching.
     */
    void storeEscrowKey(@NonNull byte[] escrowKey);

    /**
     * Provides a method to say if the escrow key functionality is allowed.
     * @return true if escrow is allowed, false otherwise
     */
    @WorkerThread
    boolean isEscrowAllowed();

    /**
     * Resets any locally used flags.
     */
    void reset();

}
