/*
 * Defines the view a settings provider gets of one request: details it can read, flags describing
 * the request, and ways to write back a result, mark the result unmodified or report an error. The
 * nested CppProxy implements all of this by wrapping a native handle and turning each method into
 * a JNI call on that handle, so the request state lives on the native side. A proxy frees its
 * native object once, either through an explicit destroy call or, if none happened, when the
 * garbage collector finalizes the proxy.
 */
package com.vmware.xsw.settings.providers;

import androidx.annotation.Keep;

import com.vmware.xsw.settings.ResultState;
import com.vmware.xsw.settings.Value;
import com.vmware.xsw.settings.ValueType;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class to communicate information between settings system and providers.
 */
@Keep
public abstract class Context {

    /**
     * @return Command type.
     */
    public abstract String getCommand();

    /**
     * @return setting specifier.
     */
    public abstract String getSpecifier();

    /**
     * @return storage principal.
     */
    public abstract String getPrincipal();

    /**
     * @return Keypath.
     */
    public abstract String getKeypath();

    /**
     * @return array index.
     */
    public abstract short getArrayIndex();

    /**
     * @return recursive Settings object.
     */
    public abstract com.vmware.xsw.settings.Settings getSettings();

    /**
     * @return current result value.
     */
    public abstract Value getResult();

    /**
     * @return result state.
     */
    public abstract ResultState getResultState();

    /**
     * @return Expected type of value.
     */
    public abstract ValueType getExpectedType();

    /**
     * @return Schema.
     */
    public abstract String getBaseSchema();

    /**
     * @return {@code true} if array indexing was used, {@code false} otherwise.
     */
    public abstract boolean hasArrayIndexing();

    /**
     * @return {@code true} if metadata indicator was used, {@code false} otherwise.
     */
    public abstract boolean hasMetadataIndicator();

    /**
     * @return {@code true} if the request carries a value, {@code false} otherwise.
     */
    public abstract boolean hasValue();

    /**
     * @return {@code true} if {@link #setError(int, String, String)} was called, {@code false} otherwise.
     */
    public abstract boolean hasError();

    /**
     * Sets the result.
     * @param value result value.
     */
    public abstract void setResult(Value value);

    /**
     * Sets result to unmodified state.
     */
    public abstract void setUnmodifiedResult();

    /**
     * Sets an error to be reported by the provider.
     */
    public abstract void setError(int errorCode, String errorDomain, String errorString);

    /**
     * Kept so that code shrinking does not remove or rename it. Its constructor is private and
     * nothing in Java calls it, so instances can only be created through JNI or reflection.
     */
    @Keep
    private static final class CppProxy extends Context {
        /**
         * Records whether the native object has been freed; getAndSet lets only the first of
         * several destroy paths call nativeDestroy.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * Handle to the native context object. Every method passes it unchanged to its native
         * counterpart, and it is never zero once constructed.
         */
        private final long nativeRef;

        private CppProxy(long nativeRef) {
            // Rejects a zero handle, so every proxy wraps a real native object and later native
            // calls never receive zero.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        /**
         * Safe to call more than once or from several threads: the first call frees the native
         * object, and every later call, including the one from finalize, does nothing.
         */
        public void _djinni_private_destroy() {
            if (!this.destroyed.getAndSet(true))
                nativeDestroy(this.nativeRef);
        }

        /**
         * Fallback for proxies that were never destroyed explicitly: releases the native object
         * when the garbage collector reclaims this wrapper, and then runs the inherited finalizer.
         */
        protected void finalize() throws java.lang.Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        private native void nativeDestroy(long nativeRef);

        /**
         * Each accessor holds no Java-side copy of the value. It asks the native object on every
         * call, so it reflects changes made by setResult, setUnmodifiedResult or setError.
         */
        public java.lang.String getCommand() {
            return native_getCommand(this.nativeRef);
        }

        private native java.lang.String native_getCommand(long _nativeRef);

        public java.lang.String getSpecifier() {
            return native_getSpecifier(this.nativeRef);
        }

        private native java.lang.String native_getSpecifier(long _nativeRef);

        public java.lang.String getPrincipal() {
            return native_getPrincipal(this.nativeRef);
        }

        private native java.lang.String native_getPrincipal(long _nativeRef);

        public java.lang.String getKeypath() {
            return native_getKeypath(this.nativeRef);
        }

        private native java.lang.String native_getKeypath(long _nativeRef);

        public short getArrayIndex() {
            return native_getArrayIndex(this.nativeRef);
        }

        private native short native_getArrayIndex(long _nativeRef);

        public com.vmware.xsw.settings.Settings getSettings() {
            return native_getSettings(this.nativeRef);
        }

        private native com.vmware.xsw.settings.Settings native_getSettings(long _nativeRef);

        public com.vmware.xsw.settings.Value getResult() {
            return native_getResult(this.nativeRef);
        }

        private native com.vmware.xsw.settings.Value native_getResult(long _nativeRef);

        public com.vmware.xsw.settings.ResultState getResultState() {
            return native_getResultState(this.nativeRef);
        }

        private native com.vmware.xsw.settings.ResultState native_getResultState(long _nativeRef);

        public com.vmware.xsw.settings.ValueType getExpectedType() {
            return native_getExpectedType(this.nativeRef);
        }

        private native com.vmware.xsw.settings.ValueType native_getExpectedType(long _nativeRef);

        public java.lang.String getBaseSchema() {
            return native_getBaseSchema(this.nativeRef);
        }

        private native java.lang.String native_getBaseSchema(long _nativeRef);

        public boolean hasArrayIndexing() {
            return native_hasArrayIndexing(this.nativeRef);
        }

        private native boolean native_hasArrayIndexing(long _nativeRef);

        public boolean hasMetadataIndicator() {
            return native_hasMetadataIndicator(this.nativeRef);
        }

        private native boolean native_hasMetadataIndicator(long _nativeRef);

        public boolean hasValue() {
            return native_hasValue(this.nativeRef);
        }

        private native boolean native_hasValue(long _nativeRef);

        public boolean hasError() {
            return native_hasError(this.nativeRef);
        }

        private native boolean native_hasError(long _nativeRef);

        /**
         * Writes the result into the native context; a later getResult call returns whatever the
         * native side then holds.
         */
        public void setResult(com.vmware.xsw.settings.Value result) {
            native_setResult(this.nativeRef, result);
        }

        private native void native_setResult(long _nativeRef, com.vmware.xsw.settings.Value result);

        public void setUnmodifiedResult() {
            native_setUnmodifiedResult(this.nativeRef);
        }

        private native void native_setUnmodifiedResult(long _nativeRef);

        /**
         * The message argument is passed through as the error string that the abstract signature
         * calls errorString.
         */
        public void setError(int errorCode, java.lang.String errorDomain, java.lang.String message) {
            native_setError(this.nativeRef, errorCode, errorDomain, message);
        }

        private native void native_setError(long _nativeRef, int errorCode, java.lang.String errorDomain, java.lang.String message);
    }
}
