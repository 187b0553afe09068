/*
 * Pairs each API version constant with its integer number, kept through shrinking.
 */
package com.lanrilor.net

import androidx.annotation.Keep

@Keep
enum class Version(val version: Int) {
    V1(1),
    V2(2)
}
