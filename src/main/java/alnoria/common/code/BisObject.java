/*
 * Wraps a Context so checkDB can find EnAmDB.db in its files directory. The check never writes: it
 * opens the file read-only, forces one read and closes it again.
 */
package alnoria.common.code;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;

public class BisObject {
    private final Context mContext;

    public BisObject(Context context) {
        mContext = context;
    }

    // the database is valid when EnAmDB.db is in the files dir and opens as an SQLite database
    public boolean checkDB() {
        File dbFile = new File(mContext.getFilesDir(), "EnAmDB.db");
        if (!dbFile.exists())
            return false;
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            // SQLite reads the file only at the first statement
            db.getVersion();
            db.close();
            return true;
        } catch (SQLiteException e) {
            // Bytes that are not SQLite, or a file that cannot be opened, end here, so the caller
            // sees false in every failing case.
            Log.e("Check DB", "invalid database", e);
            return false;
        }
    }
}
