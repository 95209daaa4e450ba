/*
 * Reads and writes the templates table, one row per title and template name, holding its checksum
 * and last-modified time. Reads come back sorted by name. Writes replace any row with the same
 * title and name, and run inside a single transaction.
 */
package se.synenia.media.reader.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import se.synenia.domain.model.TemplateInfo;

/**
 * The infos of the templates the app has downloaded, one per title and template name.
 */
public final class TemplateInfoDataSource {
    private TemplateInfoDataSource() {
    }

    public static List<TemplateInfo> getTemplateInfoList(int titleId) {
        List<TemplateInfo> infos = new ArrayList<>();
        try (Cursor cursor = Database.get().query("templates", new String[]{"name", "checksum", "last_modified"},
                "title_id = ?", new String[]{String.valueOf(titleId)}, null, null, "name")) {
            while (cursor.moveToNext()) {
                // last_modified holds the text of DateTime.toString, an ISO 8601 string, which the
                // DateTime constructor parses back.
                infos.add(new TemplateInfo(titleId, cursor.getString(0), cursor.getString(1), new DateTime(cursor.getString(2))));
            }
        }
        return infos;
    }

    /**
     * Stores the infos, each in place of the one of its title and name.
     */
    public static void addTemplateInfoCollection(List<TemplateInfo> templateInfos) {
        SQLiteDatabase db = Database.get();
        // All rows commit together: an exception from any info skips setTransactionSuccessful, so
        // endTransaction rolls back the whole batch.
        db.beginTransaction();
        try {
            for (TemplateInfo info : templateInfos) {
                ContentValues values = new ContentValues();
                values.put("title_id", info.getTitleId());
                values.put("name", info.getName());
                values.put("checksum", info.getChecksum());
                values.put("last_modified", info.getLastModified().toString());
                db.insertWithOnConflict("templates", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
