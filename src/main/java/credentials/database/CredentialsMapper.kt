/*
 * Converts between Credentials objects and cred_provider rows, and holds the SQL that creates and
 * drops that table plus the selection clauses used with it. credentialsToValues writes every
 * column by name for insert, replace or update. cursorToCredentials reads a row back by the fixed
 * positions of CredentialsContract.PROJECTION, so the cursor must come from a query that uses that
 * projection. The _id column holds the provider value, not a numeric row id. Columns are created
 * in a different order from the projection, which does no harm because reads go by projection.
 */
package credentials.database

import android.content.ContentValues
import android.database.Cursor
import com.bradaria.credentialsframework.certificate.Credentials
import credentials.database.CredentialsContract.ALIAS_INDEX
import credentials.database.CredentialsContract.CERT_DATA_INDEX
import credentials.database.CredentialsContract.CERT_EXPIRY_INDEX
import credentials.database.CredentialsContract.CERT_ISSUER_INDEX
import credentials.database.CredentialsContract.CERT_NAME_INDEX
import credentials.database.CredentialsContract.CERT_SUBJECT_ALT_NAME_INDEX
import credentials.database.CredentialsContract.CERT_TYPE_INDEX
import credentials.database.CredentialsContract.ENHANCED_KEY_USAGE_INDEX
import credentials.database.CredentialsContract.ID_INDEX
import credentials.database.CredentialsContract.KEY_USAGE_INDEX
import credentials.database.CredentialsContract.THUMB_PRINT_INDEX
import java.util.Date

@Suppress("MagicNumber")
internal object CredentialsMapper {

    /**
     * Builds one statement, "CREATE TABLE cred_provider (_id TEXT,cert_name TEXT,thumb_print
     * TEXT,...,cert_data TEXT, PRIMARY KEY (thumb_print) )", so two credentials with the same
     * thumbprint cannot both be stored. LONG is not a SQLite keyword; under SQLite's affinity
     * rules it gives cert_expiry NUMERIC affinity, which keeps millisecond values as integers.
     */
    @JvmField
    val CREATE_TABLE_SQL = arrayOf("CREATE TABLE " + CredentialsContract.CredentialsColumns.TABLE_NAME +
            " (" +
            CredentialsContract.CredentialsColumns.COLUMN_NAME_ID + TEXT_TYPE + COMMA_SEP +
            CredentialsContract.CredentialsColumns.COLUMN_NAME_CERT_NAME + TEXT_TYPE + COMMA_SEP +
            CredentialsContract.CredentialsColumns.COLUMN_NAME_THUMB_PRINT + TEXT_TYPE + COMMA_SEP +
            CredentialsContract.CredentialsColumns.COLUMN_NAME_CERT_ISSUER + TEXT_TYPE + COMMA_SEP +
            CredentialsContract.CredentialsColumns.COLUMN_NAME_CERT_EXPIRY + LONG_TYPE + COMMA_SEP +
            CredentialsContract.CredentialsColumns.COLUMN_NAME_ENHANCED_KEY_USAGE + TEXT_TYPE + COMMA_SEP +
            CredentialsContract.CredentialsColumns.COLUMN_NAME_KEY_USAGE + TEXT_TYPE + COMMA_SEP +
            CredentialsContract.CredentialsColumns.COLUMN_NAME_ALIAS + TEXT_TYPE + COMMA_SEP +
            CredentialsContract.CredentialsColumns.COLUMN_NAME_CERT_TYPE + TEXT_TYPE + COMMA_SEP +
            CredentialsContract.CredentialsColumns.COLUMN_NAME_CERT_SUBJECT_ALTERNATIVE_NAME + TEXT_TYPE + COMMA_SEP +
            CredentialsContract.CredentialsColumns.COLUMN_NAME_CERT_DATA + TEXT_TYPE +
            ", PRIMARY KEY (${CredentialsContract.CredentialsColumns.COLUMN_NAME_THUMB_PRINT}) )")

    /**
     * IF EXISTS lets this run on a database where the table was never created.
     */
    @JvmField
    val DROP_TABLE_SQL = arrayOf("DROP TABLE IF EXISTS " + CredentialsContract.CredentialsColumns.TABLE_NAME)

    const val WHERE_ID_CLAUSE = CredentialsContract.CredentialsColumns.COLUMN_NAME_ID + "=?"

    const val WHERE_CERT_NAME_CLAUSE = CredentialsContract.CredentialsColumns.COLUMN_NAME_CERT_NAME + "=?"

    /**
     * Expands to "_id=? AND cert_name=?", so selection arguments must give the provider id first,
     * then the certificate name.
     */
    const val WHERE_ID_AND_CERT_NAME_CLAUSE = "$WHERE_ID_CLAUSE AND $WHERE_CERT_NAME_CLAUSE"

    private const val TEXT_TYPE = " TEXT"
    private const val LONG_TYPE = " LONG"
    private const val COMMA_SEP = ","

    @JvmStatic
    fun cursorToCredentials(c: Cursor): Credentials {
        // Reads the cursor's current row, which the caller must already have moved to. The key
        // usage column is passed before the enhanced key usage column, the reverse of their
        // projection positions.
        return Credentials(
            c.getString(CERT_NAME_INDEX), c.getString(ID_INDEX), c.getString(CERT_ISSUER_INDEX),
                c.getString(THUMB_PRINT_INDEX), c.getString(KEY_USAGE_INDEX),
                c.getString(ENHANCED_KEY_USAGE_INDEX), c.getLong(CERT_EXPIRY_INDEX), c.getString(ALIAS_INDEX),
                c.getString(CERT_TYPE_INDEX), c.getString(CERT_SUBJECT_ALT_NAME_INDEX),
                c.getString(CERT_DATA_INDEX))
    }

    @JvmStatic
    fun credentialsToValues(credentials: Credentials): ContentValues {
        val contentValues = ContentValues()
        contentValues.put(CredentialsContract.CredentialsColumns.COLUMN_NAME_CERT_NAME, credentials.name)
        contentValues.put(CredentialsContract.CredentialsColumns.COLUMN_NAME_ID, credentials.provider)
        contentValues.put(CredentialsContract.CredentialsColumns.COLUMN_NAME_THUMB_PRINT, credentials
                .thumbprint)
        contentValues.put(CredentialsContract.CredentialsColumns.COLUMN_NAME_ENHANCED_KEY_USAGE, credentials
                .enhancedKeyUsage)
        contentValues.put(CredentialsContract.CredentialsColumns.COLUMN_NAME_KEY_USAGE, credentials.keyUsage)
        contentValues.put(CredentialsContract.CredentialsColumns.COLUMN_NAME_CERT_EXPIRY, credentials.expiry)
        contentValues.put(CredentialsContract.CredentialsColumns.COLUMN_NAME_CERT_ISSUER, credentials.issuer)
        contentValues.put(CredentialsContract.CredentialsColumns.COLUMN_NAME_ALIAS, credentials.alias)
        contentValues.put(CredentialsContract.CredentialsColumns.COLUMN_NAME_CERT_TYPE, credentials.type)
        contentValues.put(CredentialsContract.CredentialsColumns.COLUMN_NAME_CERT_SUBJECT_ALTERNATIVE_NAME,
                credentials.subjectAlternativeNames)
        contentValues.put(CredentialsContract.CredentialsColumns.COLUMN_NAME_CERT_DATA, credentials.data)
        return contentValues
    }

    /**
     * Treats the value as milliseconds since the epoch. toMillis reverses it, so
     * toMillis(toDate(1000)) returns 1000.
     */
    fun toDate(dateNumber: Long): Date {
        return Date(dateNumber)
    }

    fun toMillis(date: Date): Long {
        return date.time
    }

}
