/*
 * Exception whose message is the name of the unsupported device state.
 */
package com.lanrilor.sdk.context

class UnsupportedDeviceStateException(cause: State) : SDKContextException(cause.name) {

    enum class State {
        DIRECT_BOOT
    }
}
