package com.lanrilor.net

/**
 * The messages written in Kotlin name the server address HttpServerConnection; it is
 * [ServerAddress] under a second name.
 */
typealias HttpServerConnection = ServerAddress
