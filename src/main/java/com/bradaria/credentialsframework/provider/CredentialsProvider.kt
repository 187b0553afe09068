package com.bradaria.credentialsframework.provider

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import cert.util.KeyStoreManager
import com.lanrilor.sdk.context.SDKContextHolder
import com.lanrilor.sdk.p2p.CallerVerifier
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.ArrayUtils
import com.bradaria.credentialext.KeyStoreType
import com.bradaria.credentialsframework.certificate.CredentialsHelper
import credentials.database.CredentialsDbHelper
import shared.credentials.manager.task.KeyStoreReadTask
import shared.credentials.manager.task.KeyStoreWriteTask
import app.queue.FailureListener
import app.queue.TaskQueueManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import org.koin.android.ext.android.inject

/**
 * Provider that gives permitted client apps access to the stored certificate credentials
 * and to the credentials keystore.
 * Call insert with content values containing "_id" and "cert_name".
 * Call update with content values as above and a where clause such as cert_name = ?.
 * Call delete with a where clause such as _id = ? and cert_name = ?.
 */
class CredentialsProvider : ContentProvider() {
    private var uriMatcher: UriMatcher? = null

    private val keyStore: KeyStoreManager by inject()
    private val keyStoreDao: CredentialsDbHelper by inject()

    private fun hasPkcs12Certificate(type: String): Boolean {
        val sdkContext = SDKContextHolder.getInstance()
        // The preference key is the fixed prefix followed by the keystore alias; an empty or
        // missing value means no PKCS12 keystore has been delivered for that alias.
        val p12Key = "PKCS_12_dc" + type
        return !TextUtils.isEmpty(sdkContext.consolePreferences.getString(p12Key, ""))
    }

    /**
     * Update operations using the path /cred_path with a selection
     * @param values Content Values for the credential data
     * @param selection The selection clause for the update statement
     * @param selectionArgs The arguments for the selection string
     * @return The number of rows updated
     */
    private fun updateKeyStoreRows(values: ContentValues?,
                                   selection: String?, selectionArgs: Array<String>?): Int {
        return keyStoreDao.updateCredentials(values, selection, selectionArgs)
    }

    /**
     * Update operations using the cert name in the path i.e. /cert_name/<cert name>
     * @param uri the uri containing path to update the credentials
     * @param values the values to update the credentials
     * @return the number of rows updated
     */
    private fun updateByCertName(uri: Uri, values: ContentValues?): Int {
        val certName = getCertNameSegment(uri)
        return keyStoreDao.updateCredentials(values, "cert_name=?", arrayOf(certName))
    }

    /**
     * Update operations using the path /provider_cert_cred/<id>/<cert name>
     * @param uri the URI with the path that contains information to select the rows
     * @param values The content values to update in the row
     * @return the number of rows updated
     */
    private fun updateByIdAndCertName(uri: Uri, values: ContentValues?): Int {
        val idAndCredName = getIdAndCertNameSegments(uri)
            return keyStoreDao.updateCredentials(
                values,
                "_id=? AND cert_name=?",
                arrayOf(idAndCredName[0], idAndCredName[1]))
    }

    /**
     * Update operations using the path /cred_provider/<id>
     * @param uri the uri to containing the credentials data
     * @param values for updating the credentials data
     * @return the number of rows updated
     */
    private fun updateById(uri: Uri, values: ContentValues?): Int {
        val id = getIdSegment(uri)
        return keyStoreDao.updateCredentials(
            values,
            "_id=?",
            arrayOf(id))
    }

    /**
     * Save the keystore bytes from the content values as the keystore of the given type
     * @param type the type of keystore
     * @param values the content values containing the keystore bytes
     * @return true if the keystore was saved successfully
     */
    private fun writeKeyStore(type: String, values: ContentValues?): Boolean {
        // The keystore bytes are stored under the KEYSTORE_WRITE_PATH key, not under a column
        // name. Null values throw here before the password check.
        val keystoreBytes = values!!.getAsByteArray(KEYSTORE_WRITE_PATH)
        val pwd = keyStore.getPassword()
        // Without a password the bytes cannot be loaded as PKCS12, so nothing is saved.
        if (ArrayUtils.isEmptyChars(pwd)) {
            LanriLorLog.warn(LOG_TAG, "Password is null")
            return false
        }
        val stream = ByteArrayInputStream(keystoreBytes)
        try {
            val ks = KeyStore.getInstance("PKCS12")
            // Loading with the stored password both parses the bytes and checks that they were
            // built with that password; any parse or password failure lands in the catch blocks
            // and returns false.
            ks.load(stream, pwd)
            // valueOf throws IllegalArgumentException for an unknown type name, and that exception
            // is not caught here.
            keyStore.saveKeyStore(KeyStoreType.valueOf(type), ks)
            return true
        } catch (e: IOException) {
            LanriLorLog.error(LOG_TAG, "Error writing to keystore ", e)
        } catch (e: CertificateException) {
            LanriLorLog.error(LOG_TAG, "Error writing to keystore ", e)
        } catch (e: NoSuchAlgorithmException) {
            LanriLorLog.error(LOG_TAG, "Error writing to keystore ", e)
        } catch (kx: KeyStoreException) {
            LanriLorLog.error(LOG_TAG, "Error writing to keystore ", kx)
        }
        return false
    }

    /**
     * Delete using the path /cred_path with the selection
     * and other params
     * @param selection The selection String to filter the credentials
     * @param selectionArgs The selection arguments for the credentials
     * @return Number of rows affected
     */
    private fun deleteRows(selection: String?, selectionArgs: Array<String>?): Int {
        return keyStoreDao.deleteCredentials(selection, selectionArgs)
    }

    /**
     * Delete using the cert name in the query path i.e. /cert_name with an argument
     * @param uri The URI containing the credentials data
     * @return Number of rows affected
     */
    private fun deleteByCertName(uri: Uri): Int {
            val certName = getCertNameSegment(uri)
            return keyStoreDao.deleteCredentials("cert_name=?",
                    arrayOf(certName))
    }

    /**
     * Delete using the path /provider_cert_cred/<id>/<cert name>
     * @param uri The URI containing the credentials data
     * @return Number of rows affected
     */
    private fun deleteByIdAndCertName(uri: Uri): Int {
        val idAndCredName = getIdAndCertNameSegments(uri)
            return keyStoreDao.deleteCredentials(
                    "_id=? AND cert_name=?",
                    arrayOf(idAndCredName[0], idAndCredName[1]))
    }

    /**
     * Delete using the path /cred_provider/<id>
     * @param uri The URI containing the credentials data
     * @return Number of rows affected
     */
    private fun deleteById(uri: Uri): Int {
        val id = getIdSegment(uri)
        return keyStoreDao.deleteCredentials("_id=?", arrayOf(id))
    }

    private fun deleteAllCertificates(): Int {
        val deleteCertificateResult: Boolean = keyStoreDao.deleteAllCredentials()
        // Converts the DAO's boolean into a count so that delete can report it: 1 means everything
        // was removed, 0 means failure. It is not the number of rows.
        return if (deleteCertificateResult) 1 else 0
    }

    /**
     * Get the cert name from the uri pathSegments
     */
    private fun getCertNameSegment(uri: Uri): String {
        // For /cert_name/<name> the first segment is the path name itself, so index 1 is the
        // certificate name.
        return uri.pathSegments[1]
    }

    /**
     * Get the provider id and cred name from uri pathSegments
     */
    private fun getIdAndCertNameSegments(uri: Uri): Array<String> {
        val pathSegments = uri.pathSegments
            // For /provider_cert_cred/<id>/<cert name> this gives [id, cert name]; the URI matcher
            // makes sure both segments are present.
            return arrayOf(pathSegments[1], pathSegments[2])
    }

    /**
     * Get the id from the uri pathSegments
     */
    private fun getIdSegment(uri: Uri): String {
        return uri.pathSegments[1]
    }

    private fun openKeyStorePipe(key: String, mode: String): ParcelFileDescriptor? {
        val password = keyStore.getPassword()
        val pfdPipe: Array<ParcelFileDescriptor>
        try {
            // A reliable pipe lets the closing side report an error through closeWithError, which
            // the failure handlers rely on.
            pfdPipe = ParcelFileDescriptor.createReliablePipe()
        } catch (e: IOException) {
            LanriLorLog.error(LOG_TAG, "Error creating pipes ", e)
            return null
        }

        // A read pipe is only opened when a PKCS12 entry is recorded for this key; any other mode,
        // or a read with none recorded, returns null.
        return if (mode == "r" && hasPkcs12Certificate(key)) {
            val taskQueue = TaskQueueManager.getInstance()
            // The task writes into the write end of the pipe and the caller gets the read end; the
            // auto-close stream closes the write end when the task closes it, which ends the
            // caller's stream.
            val sendResultStream = ParcelFileDescriptor.AutoCloseOutputStream(pfdPipe[1])
            // If the read task fails, the failure handler closes the write end with the error
            // message so the reading client sees an error instead of waiting forever.
            taskQueue.submitCallable(TASK_TAG, KeyStoreReadTask(context!!, key, sendResultStream)).addFailureListener(ReadPipeFailureHandler(pfdPipe))
            pfdPipe[0]
        } else if (mode == "w") {
            val taskQueue = TaskQueueManager.getInstance()
            // For writes the roles are reversed: the caller gets the write end and the task reads
            // the keystore bytes from the read end.
            val readPipe = ParcelFileDescriptor.AutoCloseInputStream(pfdPipe[0])
            // The failure handler closes the read end with the error so the writing client learns
            // that the write failed.
            taskQueue.submitCallable(TASK_TAG, KeyStoreWriteTask(context!!, key, readPipe, password)).addFailureListener(WritePipeFailureHandler(pfdPipe))
            pfdPipe[1]
        } else {
            pfdPipe[0].close()
            pfdPipe[1].close()
            null
        }
    }

    /**
     * Get the key store type from the uri pathSegments
     */
    private fun getKeyStoreTypeFromUri(keyStoreUri: Uri): String {
        return keyStoreUri.pathSegments[1]
    }

    private fun getTypeAndPasswordSegments(uri: Uri): Array<String> {
        val pathSegments: List<String> = uri.pathSegments
            // For /keystore_query/<type>/<password> this gives [type, password].
            return arrayOf(pathSegments[1], pathSegments[2])

    }

    /**
     * Write the keystore from the content values as the keystore of the type given in the uri
     * @param keyStoreUri the uri containing the type of keystore
     * @param values the content values containing the keystore
     * @return true if the keystore was saved successfully
     */
    private fun writeKeyStoreFromUri(keyStoreUri: Uri, values: ContentValues?): Boolean {
        val keyStoreType = getKeyStoreTypeFromUri(keyStoreUri)
        return writeKeyStore(keyStoreType, values)
    }

    /**
     * Query using the path /cred_path with a selection.
     * See documentation for {@link ContentProvider#query(Uri, String[], String, String[], String)}
     */
    private fun queryCertificates(selection: String?, selectionArgs: Array<String>?): Cursor? {
        return keyStoreDao.queryCredentials(selection, selectionArgs)
    }

    /**
     * Query using the cert name in the query path i.e. /cert_name with an argument.
     * See documentation for {@link ContentProvider#query(Uri, String[], String, String[], String)}
     */
    private fun queryByCertName(uri: Uri): Cursor? {
            val certName = getCertNameSegment(uri)
            return keyStoreDao.queryCredentials(
                    "cert_name=?", arrayOf(certName))
    }

    /**
     * Query using the path /provider_cert_cred/<id>/<cert name>.
     * See documentation for {@link ContentProvider#query(Uri, String[], String, String[], String)}
     */
    private fun queryByIdAndCertName(uri: Uri): Cursor? {
        val idAndCredName = getIdAndCertNameSegments(uri)
            return keyStoreDao.queryCredentials("_id=? AND cert_name=?", arrayOf(idAndCredName[0], idAndCredName[1]))
    }

    /**
     * Query using the provider id i.e. /cred_provider/<id>.
     * See documentation for {@link ContentProvider#query(Uri, String[], String, String[], String)}
     */
    private fun queryById(uri: Uri): Cursor? {
        val id = getIdSegment(uri)
            return keyStoreDao.queryCredentials("_id=?", arrayOf(id))
    }

    private fun queryKeyStoreConfigured(): Cursor {
        // Single column, single row: 1 when DC is activated, otherwise 0.
        val keyStoreConfigured = if (CredentialsHelper.isDcActivated()) 1 else 0

        val columns = arrayOf(KEYSTORE_CONFIGURED_PATH)
        val cursor = MatrixCursor(columns, 1)
        cursor.addRow(arrayOf<Any>(keyStoreConfigured))
        return cursor
    }

    private fun queryKeyStoreFromUri(storeUri: Uri): Cursor? {
        val typeAndPassword = getTypeAndPasswordSegments(storeUri)
        val pwd: CharArray
        // An empty password segment becomes an empty char array, and buildKeyStoreCursor then
        // returns null for it.
        if (TextUtils.isEmpty(typeAndPassword[1])) {
            pwd = CharArray(0)
        } else {
            pwd = typeAndPassword[1].toCharArray()
        }
        return buildKeyStoreCursor(typeAndPassword[0], pwd)
    }

    private fun queryPassword(): Cursor {
        val pwd = keyStore.getPassword()
        val columns = arrayOf(PASSWORD_COLUMN)
        val cursor = MatrixCursor(columns, 1)
        // The password is turned into a String so that it can sit in a single-row cursor under the
        // pwd column.
        val pwdStr = String(pwd)
        cursor.addRow(arrayOf<Any>(pwdStr))
        return cursor
    }

    /**
     * Build a cursor holding the serialized keystore of the given type and its password
     * @param type the type of keystore
     * @param password the password of the keystore
     * @return null if the password is empty
     */
    private fun buildKeyStoreCursor(type: String?, password: CharArray?): Cursor? {
        // An empty or null password returns null rather than an empty cursor.
        if (ArrayUtils.isEmptyChars(password)) {
            LanriLorLog.logError("Password is null")
            return null
        }
        val columnNames = arrayOf(KEYSTORE_QUERY_PATH, PASSWORD_COLUMN)
        val cursor = MatrixCursor(columnNames, 1)
        try {
            // valueOf throws IllegalArgumentException for an unknown type name, and that exception
            // is not caught here.
            val ks = keyStore.loadKeyStore(KeyStoreType.valueOf(type!!), password)
            val stream = ByteArrayOutputStream()
            ks!!.store(stream, password)
            // The row holds the re-serialized keystore bytes and the password that protects them.
            // If loading fails, the cursor is returned with no rows.
            cursor.addRow(arrayOf<Any?>(stream.toByteArray(), String(password!!)))
        } catch (e: IOException) {
            LanriLorLog.error(LOG_TAG, "Error reading keystore ", e)
        } catch (e: CertificateException) {
            LanriLorLog.error(LOG_TAG, "Error reading keystore ", e)
        } catch (e: NoSuchAlgorithmException) {
            LanriLorLog.error(LOG_TAG, "Error reading keystore ", e)
        } catch (e: KeyStoreException) {
            LanriLorLog.error(LOG_TAG, "Error reading keystore ", e)
        }
        return cursor
    }

    override fun attachInfo(context: Context, info: ProviderInfo) {
        super.attachInfo(context, info)
        // The companion authority is overwritten with the one from the manifest, so URIs built
        // later, such as by insert and buildKeyStoreUri, use the authority this provider was
        // registered under.
        authority = info.authority
        // The matcher is built here rather than in onCreate because it needs the authority; every
        // entry point dereferences it with !!.
        uriMatcher = UriMatcher(MATCH_NONE)

        uriMatcher!!.addURI(authority,
                credPath, MATCH_CRED_PATH)
        uriMatcher!!.addURI(authority,
                credPathDelete, MATCH_CRED_PATH_DELETE)
        uriMatcher!!.addURI(authority,
                credProvider + "/*", MATCH_CRED_PROVIDER)
        // The single-wildcard patterns match exactly one extra segment, which is the segment the
        // get*Segment helpers read at index 1.
        uriMatcher!!.addURI(authority,
                certName + "/*", MATCH_CERT_NAME)
        uriMatcher!!.addURI(authority,
                providerCertCred + "/*/*", MATCH_PROVIDER_CERT_CRED)
        uriMatcher!!.addURI(authority,
                KEY_STORE_PATH + "/*", MATCH_KEY_STORE)
        uriMatcher!!.addURI(authority,
                KEYSTORE_QUERY_PATH + "/*/*", MATCH_KEYSTORE_QUERY)
        uriMatcher!!.addURI(authority,
                KEY_STORE_PWD_PATH, MATCH_KEY_STORE_PWD)
        uriMatcher!!.addURI(authority,
                KEYSTORE_INSERT_PATH + "/*", MATCH_KEYSTORE_INSERT)
        uriMatcher!!.addURI(authority,
                KEYSTORE_CONFIGURED_PATH, MATCH_KEYSTORE_CONFIGURED)
    }

    /**
     * Checked again on every call, because the calling package differs from one binder transaction
     * to the next.
     */
    private val isCallerPermitted: Boolean
        get() {
            val callingPackage = CallerVerifier.getCallingPackage(context!!.applicationContext)
            val isCallerPermitted = CallerVerifier.isCallerAllowed(callingPackage, context)
            if (!isCallerPermitted) {
                LanriLorLog.warn(LOG_TAG, "app $callingPackage is not permitted access")
            }
            return isCallerPermitted
        }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        if (!isCallerPermitted) {
            return 0
        }
        LanriLorLog.debug(LOG_TAG, "deleting in credentials content provider")
        when (uriMatcher!!.match(uri)) {
            MATCH_CRED_PATH -> {
                val rowsDeleted: Int = deleteRows(selection, selectionArgs)
                if (rowsDeleted > 0) {
                    context?.contentResolver?.notifyChange(uri, null)
                }
                return rowsDeleted
            }
            // This route ignores the selection and removes all credentials.
            MATCH_CRED_PATH_DELETE -> {
                val result: Int = deleteAllCertificates()
                if (result > 0) {
                    context?.contentResolver?.notifyChange(uri, null)
                }
                return result
            }
            MATCH_PROVIDER_CERT_CRED -> {
                    val rowDeleted: Int = deleteByIdAndCertName(uri)
                    if (rowDeleted > 0) {
                        context?.contentResolver?.notifyChange(uri, null)
                    }
                    return rowDeleted
            }
            MATCH_CERT_NAME -> {
                val rowDeleted: Int = deleteByCertName(uri)
                if (rowDeleted > 0) {
                    context?.contentResolver?.notifyChange(uri, null)
                }
                return rowDeleted
            }
            MATCH_CRED_PROVIDER -> {
                val rowDeleted: Int = deleteById(uri)
                if (rowDeleted > 0) {
                    context?.contentResolver?.notifyChange(uri, null)
                }
                return rowDeleted
            }
            else -> {
                return 0
            }
        }
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (!isCallerPermitted) {
            return null
        }
        LanriLorLog.debug(LOG_TAG, "inserting in credentials content provider")
        when (uriMatcher!!.match(uri)) {
            // Each of the credential routes inserts the same way, replacing the row with the given
            // values and ignoring any id or name in the URI.
            MATCH_CRED_PATH, MATCH_CRED_PROVIDER, MATCH_CERT_NAME, MATCH_PROVIDER_CERT_CRED -> {
                val success = keyStoreDao.replaceCredentials(values!!)
                if (success) {
                    val id = values.getAsString("_id")
                    val certName = values.getAsString("cert_name")
                    // The returned URI has the form /provider_cert_cred/<id>/<cert name>, built
                    // from the inserted values, so it can be passed back to query, update or
                    // delete.
                    val insertUri = Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendEncodedPath(providerCertCred).appendPath(id).appendPath(certName).build()
                    context?.contentResolver?.notifyChange(uri, null)
                    return insertUri
                }
            }
            // Returns the request URI itself on success, and null if the write fails.
            MATCH_KEYSTORE_INSERT -> if (writeKeyStoreFromUri(uri, values))
                return uri
        }

        return null
    }

    override fun onCreate(): Boolean {
        return true
    }

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        if (!isCallerPermitted) {
            return null
        }
        val match: Int = uriMatcher!!.match(uri)
        // context is checked before use because openKeyStorePipe passes it to the tasks with !!.
        if (context == null) {
            LanriLorLog.verbose(LOG_TAG, "openFile: context is null")
            return null
        }
        when (match) {
            MATCH_KEY_STORE -> try {
                // The last segment has to be a KeyStoreType name, as built by buildKeyStoreUri. An
                // unknown name is reported as a RuntimeException to the client.
                val keyStoreType = KeyStoreType.valueOf(uri.lastPathSegment!!)
                // The pipe is keyed by the type name from the keystore manager, not by the enum
                // name, and that same key is used for the PKCS12 preference lookup.
                val keyStoreAlias = keyStore.getTypeName(keyStoreType)
                return openKeyStorePipe(keyStoreAlias, mode)
            } catch (e: IllegalArgumentException) {
                LanriLorLog.info(LOG_TAG, " exception in read or write from keystore ", e)
                throw RuntimeException("keystore p12 not found")
            }

            else -> return null
        }
    }

    override fun query(uri: Uri, projection: Array<String>?,
                       selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        if (!isCallerPermitted) {
            return null
        }
        LanriLorLog.debug(LOG_TAG, "querying credentials content provider")
        var result: Cursor? = null
        when (uriMatcher!!.match(uri)) {
            MATCH_CRED_PATH -> result = queryCertificates(
                selection, selectionArgs)
            MATCH_PROVIDER_CERT_CRED ->
                result = queryByIdAndCertName(uri)
            MATCH_CERT_NAME ->
                result = queryByCertName(uri)
            MATCH_CRED_PROVIDER -> {
                result = queryById(uri)
            }
            MATCH_KEYSTORE_QUERY -> result = queryKeyStoreFromUri(uri)
            MATCH_KEY_STORE_PWD -> result = queryPassword()
            MATCH_KEYSTORE_CONFIGURED -> result = queryKeyStoreConfigured()
        }
        // Lets observers of this URI see changes reported by the notifyChange calls in insert,
        // update and delete.
        result?.setNotificationUri(context?.contentResolver, uri)
        return result
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        if (!isCallerPermitted) {
            return 0
        }
        LanriLorLog.debug(LOG_TAG, "update in credentials content provider")
        val rowsAffected: Int
        rowsAffected = when (uriMatcher!!.match(uri)) {
            MATCH_CRED_PATH -> updateKeyStoreRows(values, selection, selectionArgs)
            MATCH_CRED_PROVIDER -> updateById(uri, values)
            MATCH_CERT_NAME -> updateByCertName(uri, values)
            MATCH_PROVIDER_CERT_CRED -> updateByIdAndCertName(uri, values)
            else -> 0
        }
        if (rowsAffected > 0) {
            context?.contentResolver?.notifyChange(uri, null)
        }
        return rowsAffected
    }

    private class ReadPipeFailureHandler(private val pfdPipe: Array<ParcelFileDescriptor>) : FailureListener {
        override fun onFailure(e: Exception) {
            try {
                // Index 1 is the write end, which the read task was feeding.
                pfdPipe[1].closeWithError(e.localizedMessage)
            } catch (e1: IOException) {
                LanriLorLog.error(LOG_TAG, "could not close pipe with error message", e1)
            }

        }
    }

    private class WritePipeFailureHandler(private val pfdPipe: Array<ParcelFileDescriptor>) : FailureListener {
        override fun onFailure(e: Exception) {
            try {
                // Index 0 is the read end, which the write task was consuming.
                pfdPipe[0].closeWithError(e.localizedMessage)
            } catch (e1: IOException) {
                LanriLorLog.error(LOG_TAG, "could not close pipe with error message", e1)
            }

        }
    }

    companion object {
        private const val LOG_TAG = "CredentialsProvider"
        const val PASSWORD_COLUMN = "pwd"
        const val PIVD_CONFIGURED = "pivd_configured"

        @JvmStatic
        var authority = "com.bradaria.credentialsframework.provider"
            private set

        // /cred_path
        @JvmField
        var credPath = "cred_path"
        // /cred_provider
        @JvmField
        var credProvider = "cred_provider"
        // /cert_name/
        @JvmField
        var certName = "cert_name"
        // /provider_cert_cred
        @JvmField
        var providerCertCred = "provider_cert_cred"
        // /cred_path_delete
        @JvmField
        var credPathDelete = "cred_path_delete"

        const val KEY_STORE_PATH = "key_store"
        const val KEY_STORE_PWD_PATH = "key_store_pwd"
        const val KEYSTORE_QUERY_PATH = "keystore_query"
        const val KEYSTORE_INSERT_PATH = "keystore_insert"
        /**
         * Key of the keystore bytes in the content values passed to insert, e.g.
         * values.put(CredentialsProvider.KEYSTORE_WRITE_PATH, keystoreBytes);
         */
        const val KEYSTORE_WRITE_PATH = "keystore_write"
        const val KEYSTORE_CONFIGURED_PATH = "keystore_configured"
        // /uri, MATCH_NONE
        private const val MATCH_NONE = 0
        // /cred_path, MATCH_CRED_PATH
        private const val MATCH_CRED_PATH = 1
        // /cred_provider, MATCH_CRED_PROVIDER
        private const val MATCH_CRED_PROVIDER = 2
        // /cert_name/, MATCH_CERT_NAME
        private const val MATCH_CERT_NAME = 3
        // /provider_cert_cred, MATCH_PROVIDER_CERT_CRED
        private const val MATCH_PROVIDER_CERT_CRED = 4
        // /key_store
        private const val MATCH_KEY_STORE = 5
        // /key_store_pwd
        private const val MATCH_KEY_STORE_PWD = 6
        // /keystore_query
        private const val MATCH_KEYSTORE_QUERY = 7
        private const val MATCH_KEYSTORE_INSERT = 8
        private const val MATCH_CRED_PATH_DELETE = 9
        private const val MATCH_KEYSTORE_CONFIGURED = 10

        private const val TASK_TAG = "CredentialsProviderTask"

        /**
         * Builds the uri of the keystore of the given type, to be opened with openFile
         */
        fun buildKeyStoreUri(type: KeyStoreType): Uri.Builder {
            // Builds /key_store/<type name>, which openFile matches as MATCH_KEY_STORE.
            return Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendEncodedPath(KEY_STORE_PATH).appendEncodedPath(type.name)
        }
    }
}
