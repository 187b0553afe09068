package credentials.manager

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import com.lanrilor.util.LanriLorLog
import com.bradaria.credentialsframework.certificate.Credentials
import com.bradaria.credentialsframework.provider.CredentialsProvider
import credentials.database.CredentialsMapper
import java.util.LinkedList

/**
 * Interface for saving, retrieving, and removing credentials
 *
 * @param context The context of the application
 */


class CredentialsManager constructor(private val context: Context) {

    /**
     * Path is providerCertCred/provider/certificateName; segment order matters because the
     * provider resolves the provider first.
     */
    private fun buildProviderCertUri(provider: String, certificateName: String): Uri =
            Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(CredentialsProvider.authority)
                    .path(CredentialsProvider.providerCertCred)
                    .appendPath(provider)
                    .appendPath(certificateName)
                    .build()

    private fun buildCertUri(certificateName: String): Uri =
            Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(CredentialsProvider.authority)
                    .path(CredentialsProvider.certName)
                    .appendPath(certificateName)
                    .build()

    /**
     * A dedicated path, separate from CRED_PATH, so that deleteDatabase can be told apart from
     * deleting every row.
     */
    private fun buildDeleteUri(): Uri =
            Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(CredentialsProvider.authority)
                    .path(CredentialsProvider.credPathDelete)
                    .build()


    private fun buildProviderUri(provider: String): Uri =
            Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(CredentialsProvider.authority)
                    .path(CredentialsProvider.credProvider)
                    .appendPath(provider)
                    .build()

    private fun buildCredentialsUri(): Uri {
        return Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(CredentialsProvider.authority)
                .path(CredentialsProvider.credPath)
                .build()
    }

    /**
     * Builds the same shape as buildProviderCertUri, with the alias taking the certificate-name
     * segment, so both address the same rows.
     */
    private fun buildAliasUri(provider: String, alias: String): Uri {
        return Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(CredentialsProvider.authority)
                .path(CredentialsProvider.providerCertCred)
                .appendPath(provider)
                .appendPath(alias)
                .build()
    }

    /**
     * Delete all credentials
     *
     * @return true if a credentials were deleted, false otherwise
     */
    fun deleteAll(): Boolean {
        LanriLorLog.debug(logTag, "deleting all credentials.")
        // The provider's row count is turned into a Boolean, so an already empty store returns
        // false rather than failing.
        return context.contentResolver.delete(buildCredentialsUri(), null, null) > 0
    }

    /**
     * Delete a credentials with a given certificate name.
     *
     * @param certificateName The name of the certificate to be deleted
     * @return true if a credentials object was deleted, false otherwise
     */
    fun deleteByCertificate(certificateName: String): Boolean {
        LanriLorLog.debug(logTag, "deleting credential with certificate name $certificateName.")
        return context.contentResolver.delete(buildCertUri(certificateName), null, null) > 0
    }

    /**
     * Delete the credentials with a given provider certificate.
     *
     * @param providerName the name of the provider
     * @return true if a credentials object was deleted, false otherwise
     */
    fun deleteByProvider(providerName: String): Boolean {
        LanriLorLog.debug(logTag, "deleting credentials for provider $providerName.")
        return context.contentResolver.delete(buildProviderUri(providerName), null, null) > 0
    }

    /**
     * Delete the credentials with the a given certificate and provider.
     *
     * @param providerName the name of the provider
     * @param certificateName the name of the certificate
     * @return true if a credentials object was deleted, false otherwise.
     */
    fun deleteByProviderAndCertificate(providerName: String, certificateName: String): Boolean {
        LanriLorLog.debug(logTag, "deleting credential with certificate name $certificateName in provider $providerName.")
        return context.contentResolver.delete(buildProviderCertUri(providerName, certificateName), null, null) > 0
    }

    /**
     * Delete the credentials database.
     *
     * @return true if anything was deleted, false otherwise
     */
    fun deleteDatabase(): Boolean {
        LanriLorLog.debug(logTag, "deleting credential database.")
        // A false result can mean nothing was removed, not that the call failed; the provider
        // decides what it counts.
        return context.contentResolver.delete(buildDeleteUri(), null, null) > 0
    }

    /**
     * Delete the credentials entries whose certificate type is empty.
     *
     * @return the number of deleted entries
     */
    fun deleteEmptyCertTypes(): Int {
        LanriLorLog.debug(logTag, "deleting empty credential type entries.")
        // Matches only rows whose cert_type is exactly empty. Rows where the column is NULL do not
        // match "= ?" and are kept.
        return context.contentResolver.delete(buildCredentialsUri(), "cert_type = ? ", arrayOf(""))
    }

    /**
     * Inserts credentials into the keystore
     *
     * @param credentials The credentials to save
     * @return true if credentials were saved in the keystore, false otherwise
     */
    fun insert(credentials: Credentials?): Boolean {
        LanriLorLog.debug(logTag, "inserting credentials.")
        // A null Uri from the provider means the insert was refused. A null argument throws here
        // instead of returning false.
        return context.contentResolver.insert(
                buildCredentialsUri(),
                CredentialsMapper.credentialsToValues(credentials!!)
        ) != null
    }

    /**
     * Retrieve credentials with a certificate of a given type
     *
     * @param certType The type of certificate
     * @return List of credentials that contain certificates of the given type
     */
    fun getByCertType(certType: String): List<Credentials> {
        LanriLorLog.debug(logTag, "querying credential type for certType:" + certType)
        val certList = mutableListOf<Credentials>()
        context.contentResolver.query(
                buildCredentialsUri(),
                null,
                "cert_type LIKE ?",
                arrayOf("%$certType%"),
                null
        )?.use {
            // The query may return null if the provider is unavailable; that case and an empty
            // cursor both yield an empty list.
            if (it.moveToFirst()) {
                do {
                    val cred = CredentialsMapper.cursorToCredentials(it)
                    certList.add(cred)
                } while (it.moveToNext())
            }
        }
        return certList
    }

    /**
     * Retrieve all credentials stored in the keystore
     *
     * @return List of credentials
     */
    fun getAll(): List<Credentials> {
        LanriLorLog.debug(logTag, "querying all credentials stored")
        val certList = LinkedList<Credentials>()
        context.contentResolver.query(
                buildCredentialsUri(),
                null,
                null,
                null,
                null
        )?.use {
            if (it.moveToFirst()) {
                do {
                    certList.add(CredentialsMapper.cursorToCredentials(it))
                } while (it.moveToNext())
            }
        }
        return certList
    }

    /**
     * Retrieve credentials with that contain the given certificate name.
     *
     * @param certificateName The certificate name as specified in the certificate subject
     * @return List of credentials that contain the given certificate.
     */
    fun getByCertificate(certificateName: String): List<Credentials> {
        LanriLorLog.debug(logTag, "querying credentials with certificate: $certificateName")
        val credList = LinkedList<Credentials>()
        context.contentResolver.query(buildCertUri(certificateName), null, null, null, null)?.use {
            if (it.moveToFirst()) {
                do {
                    credList.add(CredentialsMapper.cursorToCredentials(it))
                } while (it.moveToNext())
            }
        }
        return credList
    }

    /**
     * Retrieve credentials that contain certificate that belong to a given provider
     *
     * @param providerName The name of the provider
     * @return List of credentials that contain certificates belonging to the given provider.
     */
    fun getByProvider(providerName: String): List<Credentials> {
        LanriLorLog.debug(logTag, "querying credentials for provider: $providerName")
        val credList = LinkedList<Credentials>()
        context.contentResolver.query(buildProviderUri(providerName), null, null, null, null)?.use {
            if (it.moveToFirst()) {
                do {
                    credList.add(CredentialsMapper.cursorToCredentials(it))
                } while (it.moveToNext())
            }
        }
        return credList
    }

    /**
     * Retrieve credentials that contain the given certificate name and belongs to the given provider.
     *
     * @param certificateName The certificate name as specified in the certificate subject
     * @param providerName The name of the provider
     * @return Credentials that contain the given certificate. Null if no such credentials are found.
     */
    fun getByCertificateAndProvider(certificateName: String, providerName: String): Credentials? {
        LanriLorLog.debug(logTag, "querying credentials with certificate $certificateName in provider: $providerName")
        // Only the first row is returned even if the provider yields several; use closes the
        // cursor on the early return too.
        context.contentResolver.query(buildProviderCertUri(providerName, certificateName), null, null, null, null)?.use {
            if (it.moveToFirst())
                return CredentialsMapper.cursorToCredentials(it)
        }

        return null
    }

    /**
     * Sets the certtype in the credentials database
     *
     * @param thumbprint The thumbprint of the certificate to set the certtype for.
     * @param certType The name of the certificate type
     * @return True if exactly one entry was updated, false otherwise
     */
    fun setCertType(thumbprint: String, certType: String): Boolean {
        LanriLorLog.debug(logTag, "setting credential type for cert:" + thumbprint)
        val values = ContentValues().apply {
            put("cert_type", certType)
        }
        // Requires exactly one updated row, so a thumbprint that matches none or duplicate rows
        // reports false, even though duplicates still get updated.
        return context.contentResolver.update(buildCredentialsUri(), values, "thumb_print = ? ", arrayOf(thumbprint)) == 1
    }

    /**
     * Update the credentials matching the given certificate name with the given credentials object.
     *
     * @param certificateName The certificate name as specified in the certificate subject
     * @param credentials Credentials object with the new information
     * @return True if a credentials object was updated, false otherwise
     */
    fun updateByCertificate(certificateName: String, credentials: Credentials?): Boolean {
        LanriLorLog.debug(logTag, "updating credentials with certificate: $certificateName")
        // Writes every mapped field of credentials over each matching row. Passing null throws
        // before any update.
        return context.contentResolver.update(buildCertUri(certificateName), CredentialsMapper.credentialsToValues(credentials!!), null, null) > 0
    }

    /**
     * Update the credentials belonging to the given provider with the given credentials object.
     *
     * @param providerName The name of the provider
     * @param credentials Credentials object with the new information
     * @return True if a credentials object was updated, false otherwise
     */

    fun updateByProvider(providerName: String, credentials: Credentials?): Boolean {
        LanriLorLog.debug(logTag, "updating credentials for provider: $providerName")
        // Every row for the provider receives the same values, so a provider holding several
        // certificates ends up with identical entries.
        return context.contentResolver.update(buildProviderUri(providerName), CredentialsMapper.credentialsToValues(credentials!!), null, null) > 0
    }

    /**
     * Update the credentials matching both the given provider name and certificate name with the
     * given credentials object.
     *
     * @param providerName The name of the provider
     * @param certificateName The certificate name as specified in the certificate subject
     * @param credentials Credentials object with the new information
     * @return True if a credentials object was updated, false otherwise
     */
    fun updateByProviderAndCertificate(providerName: String, certificateName: String, credentials: Credentials?): Boolean {
        LanriLorLog.debug(logTag, "updating credentials with certificate: $certificateName in provider $providerName")
        return context.contentResolver.update(buildProviderCertUri(providerName, certificateName), CredentialsMapper.credentialsToValues(credentials!!), null, null) > 0
    }

    companion object {
        private const val logTag = "CredentialsManager"
    }
}
