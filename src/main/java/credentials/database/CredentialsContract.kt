/*
 * Defines the column names of the cred_provider table and the fixed projection that queries read.
 * It also gives one index constant per projection slot, so cursor columns can be read by position.
 * The index constants and PROJECTION must stay in the same order; if either changes alone, a
 * reader that goes by index gets the wrong field.
 */
package credentials.database

import android.provider.BaseColumns

object CredentialsContract {

    /**
     * The order here sets each column's cursor position, from _id at 0 to cert_data at 10,
     * matching the *_INDEX constants below. Because this is a var, any array assigned to it must
     * keep that order.
     */
    @JvmField
    var PROJECTION = arrayOf(CredentialsColumns.COLUMN_NAME_ID,
            CredentialsColumns.COLUMN_NAME_CERT_NAME, CredentialsColumns.COLUMN_NAME_CERT_ISSUER,
            CredentialsColumns.COLUMN_NAME_CERT_EXPIRY, CredentialsColumns.COLUMN_NAME_THUMB_PRINT,
            CredentialsColumns.COLUMN_NAME_ENHANCED_KEY_USAGE, CredentialsColumns.COLUMN_NAME_KEY_USAGE,
            CredentialsColumns.COLUMN_NAME_ALIAS, CredentialsColumns.COLUMN_NAME_CERT_TYPE,
            CredentialsColumns.COLUMN_NAME_CERT_SUBJECT_ALTERNATIVE_NAME, CredentialsColumns.COLUMN_NAME_CERT_DATA)

    internal const val ID_INDEX = 0

    internal const val CERT_NAME_INDEX = 1

    internal const val CERT_ISSUER_INDEX = 2

    internal const val CERT_EXPIRY_INDEX = 3

    internal const val THUMB_PRINT_INDEX = 4

    internal const val ENHANCED_KEY_USAGE_INDEX = 5

    internal const val KEY_USAGE_INDEX = 6

    internal const val ALIAS_INDEX = 7

    internal const val CERT_TYPE_INDEX = 8

    internal const val CERT_SUBJECT_ALT_NAME_INDEX = 9

    internal const val CERT_DATA_INDEX = 10

    internal object CredentialsColumns : BaseColumns {
        const val TABLE_NAME = "cred_provider"

        const val COLUMN_NAME_ID = "_id"

        const val COLUMN_NAME_CERT_NAME = "cert_name"

        const val COLUMN_NAME_CERT_ISSUER = "cert_issuer"

        const val COLUMN_NAME_CERT_EXPIRY = "cert_expiry"

        const val COLUMN_NAME_ENHANCED_KEY_USAGE = "enhanced_key_usage"

        const val COLUMN_NAME_KEY_USAGE = "key_usage"

        const val COLUMN_NAME_THUMB_PRINT = "thumb_print"

        const val COLUMN_NAME_ALIAS = "alias"

        const val COLUMN_NAME_CERT_TYPE = "cert_type"

        const val COLUMN_NAME_CERT_SUBJECT_ALTERNATIVE_NAME = "cert_subject_alternative_name"

        const val COLUMN_NAME_CERT_DATA = "cert_data"
    }
}
