/*
 * Value pairing a string id with an integer type; toString prints it as Field(id=..., type=...).
 */
package com.vmware.ws1.wha.ui

public final data class Field2(public val id: String, public val type: Int) {
    override fun toString(): String = "Field(id=$id, type=$type)"
}
