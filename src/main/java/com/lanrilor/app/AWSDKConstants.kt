/*
 * Holds one private log tag, unreachable outside this object.
 */
package com.lanrilor.app

object AWSDKConstants {
    private const val TAG = "AWSDKApplicationDelegate"
}
