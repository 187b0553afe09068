package com.pspdfkit.signatures.storage;

import androidx.annotation.NonNull;

import com.pspdfkit.signatures.Signature;

import java.util.List;

/**
 * Interface for signature storage. This coordinates storing and retrieving signatures.
 */
public interface SignatureStorage {
    /**
     * @return A list of all signatures.
     * @throws Exception Any exception thrown.
     */
    @NonNull
    List<Signature> getSignatures() throws Exception;

    /**
     * Stores the passed list of signatures.
     *
     * @param signatures The list of signatures to be stored.
     * @throws Exception Any exception thrown.
     */
    void setSignatures(@NonNull final List<Signature> signatures) throws Exception;

    /**
     * Adds a list of signatures to the storage.
     *
     * @param signatures The list of signatures to be added.
     * @throws Exception Any exception thrown.
     */
    void addAll(@NonNull final List<Signature> signatures) throws Exception;

    /**
     * Adds a single signature to the storage.
     *
     * @param signature The signature to be added.
     * @throws Exception Any exception thrown.
     */
    void add(@NonNull final Signature signature) throws Exception;

    /**
     * Removes a signature from the storage.
     *
     * @param signature The signature to be removed.
     * @throws Exception Any exception thrown.
     */
    void remove(@NonNull final Signature signature) throws Exception;

    /**
     * Clears the storage of all signatures.
     *
     * @throws Exception Any exception thrown.
     */
    void clear() throws Exception;

}
