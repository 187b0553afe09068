package credentials.database

import android.content.Context
import cert.util.KeyStoreManager
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteOpenHelper
import org.koin.java.KoinJavaComponent.get

/**
 * Opens the encrypted credentials database and creates its `cred_provider` table. The database is
 * keyed with the keystore password, so it can only be opened once that password exists.
 */
internal open class BaseDbHelper(context: Context, factory: SQLiteDatabase.CursorFactory?) :
    SQLiteOpenHelper(context, DATABASE_NAME, factory, DATABASE_VERSION) {

    init {
        SQLiteDatabase.loadLibs(context)
    }

    /** Empty while the keystore password cannot be read yet. */
    val dbPassword: CharArray
        get() = get(KeyStoreManager::class.java).getPassword()

    override fun onCreate(db: SQLiteDatabase) {
        val columns = CredentialsContract.CredentialsColumns
        db.execSQL("CREATE TABLE IF NOT EXISTS ${columns.TABLE_NAME} (" +
                "${columns.COLUMN_NAME_ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${columns.COLUMN_NAME_CERT_NAME} TEXT, " +
                "${columns.COLUMN_NAME_CERT_ISSUER} TEXT, " +
                "${columns.COLUMN_NAME_CERT_EXPIRY} INTEGER, " +
                "${columns.COLUMN_NAME_THUMB_PRINT} TEXT UNIQUE, " +
                "${columns.COLUMN_NAME_ENHANCED_KEY_USAGE} TEXT, " +
                "${columns.COLUMN_NAME_KEY_USAGE} TEXT, " +
                "${columns.COLUMN_NAME_ALIAS} TEXT, " +
                "${columns.COLUMN_NAME_CERT_TYPE} TEXT, " +
                "${columns.COLUMN_NAME_CERT_SUBJECT_ALTERNATIVE_NAME} TEXT, " +
                "${columns.COLUMN_NAME_CERT_DATA} TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onCreate(db)
    }

    /** Removes every credential row; false when the password is missing or the delete fails. */
    fun deleteAllCredentials(): Boolean {
        val password = dbPassword
        if (password.isEmpty()) {
            return false
        }
        return try {
            getWritableDatabase(password).delete(CredentialsContract.CredentialsColumns.TABLE_NAME, null, null)
            true
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        private const val DATABASE_NAME = "cred_provider.db"
        private const val DATABASE_VERSION = 1
    }
}
