/*
 * Holds the table name, column names and creation SQL for a table that stores raw keys and
 * timestamps as text under an autoincrementing id.
 */
package com.lanrilor.storage.database

object SqlCipherRawKeySchema {
    const val TABLE_NAME: String = "SQLCipherRawKey"
    const val ID_COLUMN: String = "_id"
    const val KEY_COLUMN: String = "key"
    const val TIMESTAMP_COLUMN: String = "timestamp"

    const val CREATE_TABLE_SQL: String =
        "create table $TABLE_NAME($ID_COLUMN INTEGER PRIMARY KEY AUTOINCREMENT, $KEY_COLUMN TEXT NOT NULL, $TIMESTAMP_COLUMN TEXT NOT NULL);"
}
