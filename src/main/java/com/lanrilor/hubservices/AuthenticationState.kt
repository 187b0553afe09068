package com.lanrilor.hubservices

/**
 * How a hub service request is authenticated; requests use the client's token by default.
 */
enum class AuthenticationState {
    Default
}
