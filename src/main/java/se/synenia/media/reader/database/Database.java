/*
 * Owns the single SQLiteOpenHelper behind this package's data sources. open closes any earlier
 * helper before replacing it, and get hands out the writable database of the current one. The
 * schema is version 1 with three tables. issues and templates are keyed by title plus an issue id
 * or template name, and ads by title alone, so a replace-on-conflict insert keeps one row per key.
 */
package se.synenia.media.reader.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database: issue infos, template infos and cached ads.
 */
final class Database extends SQLiteOpenHelper {
    private static Database instance;

    private Database(Context context) {
        super(context, "reader.db", null, 1);
    }

    static synchronized void open(Context context) {
        if (instance != null) {
            instance.close();
        }
        instance = new Database(context);
    }

    static synchronized SQLiteDatabase get() {
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE issues (title_id INTEGER NOT NULL, issue_id TEXT NOT NULL, publication_date TEXT,"
                + " available_offline INTEGER NOT NULL, json TEXT NOT NULL, PRIMARY KEY (title_id, issue_id))");
        db.execSQL("CREATE TABLE templates (title_id INTEGER NOT NULL, name TEXT NOT NULL, checksum TEXT NOT NULL,"
                + " last_modified TEXT NOT NULL, PRIMARY KEY (title_id, name))");
        // Ads have one row per title, so saving a title's ads again replaces the earlier row and
        // its saved_at time.
        db.execSQL("CREATE TABLE ads (title_id INTEGER PRIMARY KEY, saved_at INTEGER NOT NULL, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
