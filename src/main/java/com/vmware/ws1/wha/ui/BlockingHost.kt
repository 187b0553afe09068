/*
 * Host-side hooks: an optional custom BlockUI and a foreground check.
 */
package com.vmware.ws1.wha.ui

internal interface BlockingHost {
    fun getCustomBlockUI(): BlockUI?
    fun isAppInForeground(): Boolean
}
