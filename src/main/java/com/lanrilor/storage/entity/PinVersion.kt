package com.lanrilor.storage.entity

/**
 * Stored as 1 and 2 rather than by position, so reordering the entries leaves saved rows readable.
 */
enum class PinVersion(val value: Int) {
    V1(1),
    V2(2)
}
