/*
 * Access outcome carried by Actions: unknown, allow or block.
 */
package com.vmware.ws1.wha.model

public enum class WorkHourAccessAction {
    UNKNOWN, ALLOW, BLOCK
}
