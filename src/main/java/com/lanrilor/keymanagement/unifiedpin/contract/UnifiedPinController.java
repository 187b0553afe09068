package com.lanrilor.keymanagement.unifiedpin.contract;

import android.content.ComponentName;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowRequestParams;
import com.lanrilor.keymanagement.unifiedpin.hwbacked.UnifiedPinToken;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.sdk.p2p.P2PChannel;

import java.util.concurrent.TimeUnit;

import app.queue.TaskFuture;

/**Contract for the controller of the Unified Pin Component. This controller provides methods to
 * manage a Unified Pin Component and it's state via the provided methods.
 *
 */
public interface UnifiedPinController extends P2PChannel{

    /**
     *  A named constant that represents the name of the Unified PIN component.
     */
    String UNIFIED_PIN_NAME = "unifiedpin";

    /**
     * Stores a new token.
     */
    void saveToken(@NonNull UnifiedPinToken tokenBundle);

    /**
     * Changes the passcode from the original value to the new value.
     *
     * @param original the original passcode
     * @param updated the passcode that will be set
     */
    @WorkerThread
    void changePasscode(@NonNull byte[] original, @NonNull byte[] updated, @Nullable AuthMetaData authMetaData);

    /**
     * Checks whether the keys have been escrowed
     *
     * @return if the escrow has successfully been performed
     */
    @WorkerThread
    TaskFuture<Boolean> checkEscrowed();

    /**
     * Clears the token from the system.
     */
    void clearState();

    /**
     * Listens for the escrow completed change.
     */
    interface Listener {

        /**
         * Triggered on the token being changed.
         *
         * @param passcodeEscrowed if the passcode has been escrowed
         */
        @MainThread
        void onStatusChanged(boolean passcodeEscrowed);

        /**
         * Fires when the component owning the token changes, with the new controller and its
         * token.
         */
        @MainThread
        void onComponentChanged(ComponentName componentName, UnifiedPinController controller, UnifiedPinToken token);

        /**
         * Reports a retrieved key and whether it came from escrow rather than local storage.
         */
        @MainThread
        void onKeyRetrieved(boolean isEscrowedKey, byte[] key);

        /**
         * Reports a key that has just been escrowed and whether it is the escrowed key.
         */
        @MainThread
        void onKeyEscrowed(boolean isEscrowedKey, byte[] key);

        /**
         * Receives both the old and new token so listeners can compare or migrate state.
         */
        @MainThread
        void onTokenReplaced(UnifiedPinController controller, UnifiedPinToken oldToken, UnifiedPinToken newToken);
    }

    /**
     * Adds a listener.
     *
     * @param listener the listener to add
     */
    void addListener(@NonNull Listener listener);

    /**
     * Removes a listener.
     *
     * @param listener the listener to remove
     */
    void removeListener(@NonNull Listener listener);

    /**
     * Resolves to whether escrow succeeded; force requests escrow even if already done, polling
     * every pollInterval until timeout.
     */
    @WorkerThread
    TaskFuture<Boolean> requestEscrowWithTimeout(@NonNull boolean force, @NonNull int timeout, @NonNull TimeUnit timeUnit,
                                             @NonNull int pollInterval);

    /**
     * True once a token has been loaded and the controller can serve requests.
     */
    boolean isInitialized();

    /**
     * Blocks for up to timeout, checking every pollInterval; may return null if no token appears.
     */
    @WorkerThread
    UnifiedPinToken pollToken(@NonNull int timeout, @NonNull TimeUnit timeUnit,
                              @NonNull int pollInterval) throws InterruptedException;
    /**
     * Persists the token bundle under the given passcode.
     */
    @WorkerThread
    void storeToken(@NonNull byte[] passcode, @NonNull UnifiedPinToken tokenBundle);

    @WorkerThread
    TaskFuture<Boolean> escrowPasscode(EscrowRequestParams escrowTaskData, @NonNull byte[] passcode, @NonNull AuthMetaData authMetaData);

    /**
     * Like pollToken, blocking the worker thread up to timeout and interruptible.
     */
    @WorkerThread
    UnifiedPinToken fetchToken(@NonNull int timeout, @NonNull TimeUnit timeUnit,
                               @NonNull int pollInterval) throws InterruptedException;

    /**
     * The existing flag tells the override whether an escrow is already on record.
     */
    @WorkerThread
    TaskFuture<Boolean> escrowPasscodeOverride(EscrowRequestParams escrowRequestParam, @NonNull byte[] passcode, @NonNull AuthMetaData authMetaData, @NonNull boolean existing);
}
