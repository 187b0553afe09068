/*
 * Keeps certificate records and their usage codes in two tables, reached through a content
 * provider whose authority is derived from the app's package name. A certificate row holds an
 * identifier and an optional alias, and each usage row points back to one certificate by its id.
 * addCertificate must run before addCertificateUsages, because the latter looks up the new row's
 * id by identifier and alias and adds usage rows only when it finds one. Lookups return (id,
 * identifier, alias) triples. Deletion clears usage rows before the certificate row they
 * reference.
 */
package com.lanrilor.storage

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.util.CertificateUtils
import java.security.cert.Certificate
import java.security.cert.CertificateParsingException
import java.security.cert.X509Certificate

class CertificateStore(sdkContext: SDKContext) {
    private val certificateUri: Uri
    private val certificateUsageUri: Uri
    private val contentResolver: ContentResolver

    init {
        val contentProviderAuthority = "${sdkContext.context.packageName}.securepreferences"
        certificateUri = Uri.parse("content://$contentProviderAuthority").buildUpon().appendPath(certificateTableName).build()
        certificateUsageUri = Uri.parse("content://$contentProviderAuthority").buildUpon().appendPath(
            certificateUsageTableName).build()
        contentResolver = sdkContext.context.contentResolver
    }

    private fun buildUsageValues(certificateId: Int, usage: Int) = ContentValues().apply {
        put(certIdColumn, certificateId)
        put(usageColumn, usage)
    }

    /**
     * Returns -1 when the query yields a null cursor or no matching row, which callers can tell
     * apart from a real id.
     */
    private fun findCertificateId(identifier: String, alias: String?): Int {
        val projection = arrayOf(idColumn)
        // A null alias cannot be matched with "= ?", so that case matches the alias with IS NULL
        // instead.
        val cursor = if (alias != null) {
            val selection = "$identifierColumn = ? AND $aliasColumn = ?"
            val selectionArgs = arrayOf(identifier, alias)
            contentResolver.query(certificateUri, projection, selection, selectionArgs, null)
        } else {
            contentResolver.query(certificateUri, projection, "$identifierColumn = ? AND $aliasColumn IS NULL", arrayOf(identifier), null)
        }

        // Only the first matching row is read.
        val certificateId = if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            cursor.getInt(cursor.getColumnIndex(idColumn))
        } else -1

        // The cursor is closed on both the found and not-found paths.
        cursor?.close()
        return certificateId
    }

    /**
     * Returns true only when the provider hands back a URI whose trailing id is positive.
     */
    fun addCertificate(identifier: String, alias: String?): Boolean {
        val values = ContentValues().apply {
            put(aliasColumn, alias)
            put(identifierColumn, identifier)
        }
        val insertUri = contentResolver.insert(certificateUri, values)
        return insertUri != null && ContentUris.parseId(insertUri) > 0
    }

    @Throws(CertificateParsingException::class)
    fun addCertificateUsages(identifier: String, alias: String?, certificate: Certificate): Boolean {
        // Ids come from an AUTOINCREMENT column, so a found row has an id above zero and -1 means
        // "not found".
        val certificateId = findCertificateId(identifier, alias)
        if (certificateId > 0) {
            // A certificate that is not X.509 makes this cast throw ClassCastException.
            val x509certificate = certificate as X509Certificate
            val usageValuesList = mutableListOf<ContentValues>()

            // The four checks are independent, so one certificate can receive several usage rows.
            // For example, a CA certificate that also signs yields two rows.
            if (CertificateUsageChecker.isAuthenticationCertificate(x509certificate)) {
                usageValuesList.add(buildUsageValues(certificateId, SDKKeyStore.CertificateUsage.AUTHENTICATION_CERTIFICATE.value))
            }
            if (CertificateUsageChecker.isEncryptionCertificate(x509certificate)) {
                usageValuesList.add(buildUsageValues(certificateId, SDKKeyStore.CertificateUsage.ENCRYPTION_CERTIFICATE.value))
            }
            if (CertificateUsageChecker.isSigningCertificate(x509certificate)) {
                usageValuesList.add(buildUsageValues(certificateId, SDKKeyStore.CertificateUsage.SIGNING_CERTIFICATE.value))
            }
            if (CertificateUtils().isCertificateAuthority(x509certificate)) {
                usageValuesList.add(buildUsageValues(certificateId, SDKKeyStore.CertificateUsage.CA_CERTIFICATE.value))
            }

            // With no matching usage, nothing is written and the method returns false even though
            // the certificate row exists.
            if (usageValuesList.isNotEmpty()) {
                val usageValues = usageValuesList.toTypedArray()
                // bulkInsert reports how many rows were inserted. The unique (certid, usage) rule
                // with REPLACE means repeating this call replaces rows rather than duplicating
                // them.
                val bulkUpsert = contentResolver.bulkInsert(certificateUsageUri, usageValues)
                if (bulkUpsert > 0) {
                    return true
                }
            }
        }
        return false
    }

    fun deleteCertificate(rowId: Int): Boolean {
        // Usage rows go first because they hold a foreign key to the certificate row. Their delete
        // count is ignored, so the result reflects only the certificate row.
        contentResolver.delete(certificateUsageUri, "$certIdColumn = ?", arrayOf(rowId.toString()))
        return contentResolver.delete(certificateUri, "$idColumn = ?", arrayOf(rowId.toString())) > 0
    }

    /**
     * Collecting into a set means an identifier stored under two aliases appears once.
     */
    fun getIdentifiers(): Set<String> {
        val projection = arrayOf(identifierColumn)
        val cursor = contentResolver.query(certificateUri, projection, null, null, null)
        val result = mutableSetOf<String>()
        cursor?.use {
            while (it.moveToNext()) {
                result.add(it.getString(it.getColumnIndex(identifierColumn)))
            }
        }
        return result
    }

    /**
     * Runs two steps: the usage table yields certificate ids, then one extra query per id fetches
     * that row's identifier and alias. Returns null rather than an empty list when nothing
     * matches.
     */
    fun getCertificatesByUsage(certificateUsage: SDKKeyStore.CertificateUsage): List<Triple<Int, String, String?>>? {
        val projection = arrayOf(certIdColumn)
        val cursor = contentResolver.query(certificateUsageUri, projection, "$usageColumn = ?", arrayOf(certificateUsage.value.toString()), null)
        val certificates = mutableListOf<Triple<Int, String, String?>>()
        cursor?.use {
            while (it.moveToNext()) {
                val certId = it.getInt(it.getColumnIndex(certIdColumn))
                contentResolver.query(certificateUri, arrayOf(identifierColumn, aliasColumn), "$idColumn = ?", arrayOf(certId.toString()), null)?.use { certCursor ->
                    while (certCursor.moveToNext()) {
                        val identifier = certCursor.getString(certCursor.getColumnIndex(identifierColumn))
                        // The alias column is nullable, so this may be null, as the Triple type
                        // allows.
                        val alias = certCursor.getString(certCursor.getColumnIndex(aliasColumn))
                        certificates.add(Triple(certId, identifier, alias))
                    }
                }
            }
        }
        return if (certificates.isEmpty()) null else certificates
    }

    /**
     * The identifier in each triple is the argument itself, not a value read back from the row.
     * Returns null when no row matches.
     */
    fun getCertificatesByIdentifier(identifier: String): List<Triple<Int, String, String?>>? {
        val cursor = contentResolver.query(certificateUri, arrayOf(idColumn, aliasColumn), "$identifierColumn = ?", arrayOf(identifier), null)
        val certificates = mutableListOf<Triple<Int, String, String?>>()
        cursor?.use {
            while (it.moveToNext()) {
                val certId = it.getInt(it.getColumnIndex(idColumn))
                val alias = it.getString(it.getColumnIndex(aliasColumn))
                certificates.add(Triple(certId, identifier, alias))
            }
        }
        return if (certificates.isEmpty()) null else certificates
    }

    companion object {
        const val certificateTableName = "certificateTable"
        const val certificateUsageTableName = "certificateUsageTable"

        private const val idColumn = "_id"
        private const val identifierColumn = "identifier"
        private const val aliasColumn = "alias"
        private const val usageColumn = "usage"
        private const val certIdColumn = "certid"

        /**
         * ON CONFLICT IGNORE keeps the existing row when an insert repeats an (alias, identifier)
         * pair.
         */
        @JvmField
        val createCertificateTableSql = """create table $certificateTableName(
                        $idColumn INTEGER PRIMARY KEY AUTOINCREMENT, 
                        $aliasColumn TEXT, 
                        $identifierColumn  TEXT NOT NULL, 
                        UNIQUE($aliasColumn,$identifierColumn) ON CONFLICT IGNORE);"""

        /**
         * ON CONFLICT REPLACE keeps at most one row per certificate and usage pair.
         */
        @JvmField
        val createCertificateUsageTableSql = """create table $certificateUsageTableName($idColumn INTEGER PRIMARY KEY AUTOINCREMENT, 
                        $usageColumn INTEGER NOT NULL, 
                        $certIdColumn INTEGER NOT NULL, 
                        UNIQUE($certIdColumn,$usageColumn) ON CONFLICT REPLACE, 
                        FOREIGN KEY($certIdColumn) REFERENCES $certificateTableName($idColumn));"""
    }
}
