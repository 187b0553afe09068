package com.lanrilor.privacy

import android.os.Parcel

// A nullable Boolean is stored as 1 (true), 0 (false) or -1 (null).
fun Parcel.readBooleanCustom(): Boolean? = when (readInt()) {
    1 -> true
    0 -> false
    else -> null
}

/**
 * Writes must be read back in the same order as they were written.
 */
fun Parcel.writeBooleanCustom(flag: Boolean?) = when (flag) {
    true -> writeInt(1)
    false -> writeInt(0)
    else -> writeInt(-1)
}
