/*
 * Declares suspend calls for device registration and token acquisition, each marked to throw
 * SDKMSALException, along with PartnerDeviceState codes.
 */
package com.vmware.ws1sdkoauthapilib.microsoft

import android.app.Activity
import android.content.Context
import androidx.annotation.Keep

public interface SDKMSALClient {

    public enum class PartnerDeviceState(port: Int) {
        UNKNOWN(0),
        CONDITIONAL_ACCESS_NOT_CONFIGURED(1),
        REGISTRATION_REQUIRED(2),
        REGISTRATION_FAILED(3),
        USER_INTERACTION_REQUIRED(4),
        DEVICE_WAITING_TO_BE_COMPLIANT(5),
        DEVICE_COMPLIANT(6),
        DEVICE_NOT_COMPLIANT(7);

        public val value: Int = port

        /**
         * Keeps the companion through code shrinking so that getState stays reachable by name.
         */
        @Keep
        public companion object {
            /**
             * Looks a state up by its declaration index, not by value. The two agree because the
             * codes run from 0 to 7 in order, and an out-of-range value throws
             * ArrayIndexOutOfBoundsException.
             */
            public fun getState(value: Int): PartnerDeviceState {
                return values()[value]
            }
        }
    }


    public fun isSupported(): Boolean

    @Throws(SDKMSALException::class)
    public suspend fun isDeviceRegistered(context: Context): Boolean

    @Throws(SDKMSALException::class)
    public suspend fun acquireToken(context: Context, scopes: List<String>): TokenResult?

    @Throws(SDKMSALException::class)
    public suspend fun acquireTokenWithPolling(context: Context, scopes: List<String>, interval: Int, timeout: Int): TokenResult?

    @Throws(SDKMSALException::class)
    public suspend fun acquireTokenInteractive(activity: Activity, scopes: List<String>): TokenResult?
}
