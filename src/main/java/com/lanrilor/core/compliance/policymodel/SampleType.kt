package com.lanrilor.core.compliance.policymodel

/**
 * Kind of a compliance report sample: the live one or one kept from an earlier failed send.
 */
enum class SampleType {
    CURRENT,
    HISTORY
}
