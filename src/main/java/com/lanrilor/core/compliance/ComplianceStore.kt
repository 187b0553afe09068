/*
 * Gives compliance code a preferences store plus payload validation and optional encryption and
 * decryption.
 */
package com.lanrilor.core.compliance

import android.content.SharedPreferences

interface ComplianceStore {
    val preferences: SharedPreferences
    fun isValidPayload(payload: String): Boolean
    fun isEncrypted(): Boolean
    fun decrypt(encryptedPayload: String): String?
    fun encrypt(payload: String): String?
}
