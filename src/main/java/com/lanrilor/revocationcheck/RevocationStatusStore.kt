/*
 * Keeps revocation check responses per role and alias in a content provider table, with an
 * in-memory map in front keyed as role/alias. Reads check the map first and fall back to a
 * provider query. Writes update or insert the provider row and then set the map entry. Deletes
 * remove provider rows and drop or null the matching map entries.
 */
package com.lanrilor.revocationcheck

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import com.lanrilor.storage.database.RevocationStatusTable
import com.lanrilor.util.IoUtils

class RevocationStatusStore(context: Context) {
    /**
     * A key mapped to null means the row is known to be deleted, so getResponse returns null
     * without a query; query results are not added here.
     */
    private val cache: MutableMap<String, RevocationCheckResponse?> = mutableMapOf()
    private val uri: Uri = Uri.parse("content://${context.packageName}.securepreferences").buildUpon().appendPath("RevocationStatus").build()
    private val resolver: ContentResolver = context.contentResolver

    private fun cacheKey(role: Int, alias: String): String {
        return "$role/$alias"
    }

    /**
     * Selection arguments for [ALIAS_ROLE_SELECTION], in its order: alias, then role.
     */
    private fun aliasRoleArgs(role: Int, alias: String): Array<String> {
        return arrayOf(alias, role.toString())
    }

    fun deleteResponses(@RevocationRoles.RoleAnnotation role: Int? = null): Boolean {
        // Deleting everything always reports true, whatever the provider removed.
        if(role==null) {
            resolver.delete(uri, null, null)
            cache.clear()
            return true
        } else {
            val result = resolver.delete(uri, "${RevocationStatusTable.ROLE_COLUMN} = ?", arrayOf(role.toString()))
            // The slash keeps role 1 from matching keys of role 13: "13/abc" does not start with
            // "1/".
            val prefix = "$role/"
            cache.keys.filter { it.startsWith(prefix) }.forEach { cache.remove(it) }
            // True only when the provider reported at least one deleted row.
            return result>0
        }
    }

    fun getResponse(role: Int, alias: String): RevocationCheckResponse? {
        val key = cacheKey(role, alias)
        // Uses containsKey rather than a null check, so entries nulled by deleteResponse skip the
        // query.
        return if (cache.containsKey(key)) {
            cache[key]
        } else {
            var revocationCheckResponse: RevocationCheckResponse? = null
            val columnsToQuery = arrayOf(RevocationStatusTable.SUBJECT_COLUMN, RevocationStatusTable.NEXT_UPDATE_COLUMN, RevocationStatusTable.REVOCATION_STATUS_COLUMN, RevocationStatusTable.NONCE_VERIFIED_COLUMN, RevocationStatusTable.RESPONSE_VERIFICATION_COLUMN, RevocationStatusTable.USAGE_POLICY_ERRORS_COLUMN)
            val cursor = resolver.query(uri, columnsToQuery, ALIAS_ROLE_SELECTION, aliasRoleArgs(role, alias), null)
            // Only the first matching row is read.
            if (cursor != null && cursor.moveToFirst()) {
                revocationCheckResponse = RevocationCheckResponse.fromCursor(cursor)
            }
            IoUtils.closeCursor(cursor)
            revocationCheckResponse
        }
    }

    fun deleteResponse(role: Int, alias: String) {
        resolver.delete(uri, ALIAS_ROLE_SELECTION, aliasRoleArgs(role, alias))
        // Stores null instead of removing the key, so later reads return null from memory.
        cache[cacheKey(role, alias)] = null
    }

    fun saveResponse(role: Int, alias: String, response: RevocationCheckResponse) {
        val values = ContentValues()
        values.put(RevocationStatusTable.SUBJECT_COLUMN, response.certSubject)
        values.put(RevocationStatusTable.NEXT_UPDATE_COLUMN, response.ttl)
        values.put(RevocationStatusTable.REVOCATION_STATUS_COLUMN, response.status)
        values.put(RevocationStatusTable.NONCE_VERIFIED_COLUMN, if (response.nonceVerified) 1 else 0)
        // Each save resets the retry count to 0.
        values.put(RevocationStatusTable.RETRY_COUNT_COLUMN, 0)
        values.put(RevocationStatusTable.RESPONSE_VERIFICATION_COLUMN, if (response.verified) 1 else 0)
        values.put(RevocationStatusTable.ROLE_COLUMN, role)
        values.put(RevocationStatusTable.USAGE_POLICY_ERRORS_COLUMN, response.usagePolicy.error)
        // Matches on alias and role, so each role keeps its own row for the same alias.
        val cursor = resolver.query(uri, null, ALIAS_ROLE_SELECTION, aliasRoleArgs(role, alias), null)
        if (cursor != null && cursor.moveToFirst()) {
            resolver.update(uri, values, ALIAS_ROLE_SELECTION, aliasRoleArgs(role, alias))
        } else {
            // The alias column is set only on insert, because an update already matched the row by
            // alias.
            values.put(RevocationStatusTable.SHA1_ALIAS_COLUMN, alias)
            resolver.insert(uri, values)
        }
        // The map takes the given response directly and does not read it back from the provider.
        cache[cacheKey(role, alias)] = response
        IoUtils.closeCursor(cursor)
    }

    private companion object {
        /** Matches one row by alias and role. */
        val ALIAS_ROLE_SELECTION = RevocationStatusTable.SHA1_ALIAS_COLUMN + "  LIKE ? AND " + RevocationStatusTable.ROLE_COLUMN + " = ?"
    }
}
