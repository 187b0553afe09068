package com.lanrilor.storage.entity

/**
 * Stored as these int codes through PinConverters; DS, code 0, is HostRecord's default source.
 */
enum class PinSource(val value: Int) {
    DS(0),
    AUTODISCOVERY(1)
}
