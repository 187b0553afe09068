package core.app.database.cipher;

import android.content.Context;

import com.lanrilor.util.LanriLorLog;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Opens an SQLCipher database with its key.
 */
public final class SqlCipherDatabaseOpener {

    private SqlCipherDatabaseOpener() {
    }

    /** The writable database, or null when it can't be opened with this key. */
    public static SQLiteDatabase openDatabase(Context context, SQLiteOpenHelper helper, char[] key) {
        SQLiteDatabase.loadLibs(context);
        try {
            return helper.getWritableDatabase(key);
        } catch (RuntimeException e) {
            LanriLorLog.error("SqlCipherDatabaseOpener", "Unable to open database", e);
            return null;
        }
    }
}
