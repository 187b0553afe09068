/*
 * Three connection phases, idle, connecting and connected, as singleton objects.
 */
package com.lanrilor.hubservices

sealed class ConnectionState {
    object Idle : ConnectionState()
    object Connecting : ConnectionState()
    object Connected : ConnectionState()
}
