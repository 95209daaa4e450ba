/*
 * Stores issue infos as JSON rows of the issues table and reads them back, with every query sorted
 * newest first. Beside the JSON, each row copies the title id, issue id, publication date and
 * offline flag into columns, so queries filter and sort without parsing. saveIssues fills those
 * columns from the same info it serialises, which keeps them in step with the JSON.
 */
package se.synenia.media.reader.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.synenia.domain.model.DomainJson;
import se.synenia.domain.model.IssueInfo;

/**
 * The issue infos kept in the database, with what the device knows of each issue.
 */
public final class IssuesDataSource {
    /**
     * Dates are compared as the stored toString text, and issue_id breaks ties between equal
     * dates; in SQLite NULLs sort lowest, so issues with no publication date come last in this
     * DESC order.
     */
    private static final String NEWEST_FIRST = "publication_date DESC, issue_id DESC";

    private IssuesDataSource() {
    }

    /**
     * @return the title's issues, newest first
     */
    public static List<IssueInfo> getIssues(int titleId) {
        return query("title_id = ?", new String[]{String.valueOf(titleId)});
    }

    public static List<IssueInfo> getDownloadedIssues() {
        return query("available_offline = 1", null);
    }

    /**
     * @return by title id, the title's count newest issues, newest first
     */
    public static Map<Integer, List<IssueInfo>> getLatestIssues(int count) {
        // This relies on query's newest-first order: the first count rows met for a title are its
        // newest. With count 0 or less, each title still gets a key but with an empty list.
        Map<Integer, List<IssueInfo>> latest = new LinkedHashMap<>();
        for (IssueInfo info : query(null, null)) {
            List<IssueInfo> issues = latest.computeIfAbsent(info.getTitleId(), id -> new ArrayList<>());
            if (issues.size() < count) {
                issues.add(info);
            }
        }
        return latest;
    }

    public static void saveIssues(Collection<IssueInfo> infos) {
        SQLiteDatabase db = Database.get();
        // The whole batch is one transaction: if serialising any info throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every row written
        // before it.
        db.beginTransaction();
        try {
            for (IssueInfo info : infos) {
                ContentValues values = new ContentValues();
                values.put("title_id", info.getTitleId());
                values.put("issue_id", info.getIssueId());
                values.put("publication_date", info.getPublicationDate() == null ? null : info.getPublicationDate().toString());
                // The Boolean is stored as the integer 1 or 0, which is what the available_offline
                // = 1 filter in getDownloadedIssues matches.
                values.put("available_offline", info.isAvailableOffline());
                values.put("json", DomainJson.mapper.writeValueAsString(info));
                db.insertWithOnConflict("issues", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            db.endTransaction();
        }
    }

    private static List<IssueInfo> query(String selection, String[] args) {
        List<IssueInfo> infos = new ArrayList<>();
        try (Cursor cursor = Database.get().query("issues", new String[]{"json"}, selection, args, null, null, NEWEST_FIRST)) {
            while (cursor.moveToNext()) {
                infos.add(DomainJson.mapper.readValue(cursor.getString(0), IssueInfo.class));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return infos;
    }
}
