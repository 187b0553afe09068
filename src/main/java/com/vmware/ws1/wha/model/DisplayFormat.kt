/*
 * Pair of format strings, one for dates and one for times.
 */
package com.vmware.ws1.wha.model

public open class DisplayFormat (
        public val dateFormat: String,
        public val timeFormat: String
)
