/*
 * Runs delete, insert, query, replace and update on the cred_provider table of a SQLCipher
 * database, opened with the password read from the inherited dbPassword. Every method skips the
 * work when that password is empty. Otherwise it opens the writable database and runs one
 * statement. Any exception is logged and turned into a neutral result (0, false or null) instead
 * of being thrown, so callers cannot tell a failure from an empty result.
 */
package credentials.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.ArrayUtils
import net.sqlcipher.database.SQLiteDatabase

@Deprecated("")
internal class CredentialsDbHelper(context: Context?, factory: SQLiteDatabase.CursorFactory?) :
    BaseDbHelper(context!!, factory) {

  /**
   * Returns the number of rows removed. An empty password returns 0 without any log entry, unlike
   * the other methods.
   */
  fun deleteCredentials(selection: String?, selectionArgs: Array<String>?): Int {
    var retValue = 0
    val password = dbPassword
    if (!ArrayUtils.isEmptyChars(password)) try {
      val db = getWritableDatabase(password)
      retValue = db.delete(CredentialsContract.CredentialsColumns.TABLE_NAME, selection, selectionArgs)
    } catch (e: Exception) {
      LanriLorLog.error(TAG, "Error deleting entries", e)
    }
    return retValue
  }

  fun insertCredentials(values: ContentValues): Boolean {
    var insert = false
    val password = dbPassword
    if (!ArrayUtils.isEmptyChars(password)) try {
      val db = getWritableDatabase(password)
      // SQLite insert yields the new row id or -1, so only a positive id counts as success. A
      // second row with an existing thumb_print breaks the primary key and returns false.
      insert = db.insert(CredentialsContract.CredentialsColumns.TABLE_NAME, null,
          values) > 0
    } catch (e: Exception) {
      LanriLorLog.error(TAG, "error in insert", e)
    } else {
      LanriLorLog.warn(TAG, "unable to get dbPassword")
    }
    return insert
  }

  fun queryCredentials(selection: String?, selectionArgs: Array<String>?): Cursor? {
    var cursor: Cursor? = null
    LanriLorLog.debug(TAG, "query selection=$selection")
    val password = dbPassword
    if (!ArrayUtils.isEmptyChars(password)) try {
      val db = getWritableDatabase(password)
      // Opens the database writable even for reading. The caller owns the returned cursor and must
      // close it.
      cursor = db.query(CredentialsContract.CredentialsColumns.TABLE_NAME, CredentialsContract.PROJECTION, selection,
          selectionArgs, null, null, null)
    } catch (e: Exception) {
      LanriLorLog.error(TAG, "Error query", e)
    } else {
      LanriLorLog.warn(TAG, "unable to get dbPassword")
    }
    return cursor
  }

  fun replaceCredentials(values: ContentValues): Boolean {
    var replace = false
    val password = dbPassword
    if (!ArrayUtils.isEmptyChars(password)) try {
      val db = getWritableDatabase(password)
      // Replace removes any row with the same thumb_print before inserting, so it overwrites where
      // insert would fail.
      replace = db.replace(CredentialsContract.CredentialsColumns.TABLE_NAME, null,
          values) > 0
    } catch (e: Exception) {
      LanriLorLog.error(TAG, "error in replace", e)
    } else {
      LanriLorLog.warn(TAG, "unable to get dbPassword")
    }
    return replace
  }

  fun updateCredentials(contentValues: ContentValues?, whereClause: String?, whereArgs: Array<String>?): Int {
    var ret = 0
    val password = dbPassword
    if (!ArrayUtils.isEmptyChars(password)) try {
      val db = getWritableDatabase(password)
      ret = db.update(CredentialsContract.CredentialsColumns.TABLE_NAME, contentValues, whereClause,
          whereArgs)
    } catch (e: Exception) {
      LanriLorLog.warn(TAG, "error in insert" + e.message)
    } else {
      LanriLorLog.warn(TAG, "unable to get dbPassword")
    }
    return ret
  }

  companion object {
    private val TAG = "CredProviderDbHelper"
  }
}
