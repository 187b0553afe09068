package com.vmware.ws1.wha.ui

public final data class Field(public val id: String, public val type: Int)
