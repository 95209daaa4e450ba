package se.synenia.media.reader.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.UncheckedIOException;

import se.synenia.domain.model.DomainJson;
import se.synenia.domain.model.InterstitialAd;
import se.synenia.domain.model.TitleInterstitialAd;

/**
 * The interstitial ads of each title as last fetched, with the time they were saved.
 */
public class AdsDataSource {
    /**
     * @return the title's ads when saved between the times (inclusive), else null
     */
    public TitleInterstitialAd getAds(int titleId, long savedFrom, long savedTo) {
        try (Cursor cursor = Database.get().query("ads", new String[]{"json"}, "title_id = ? AND saved_at BETWEEN ? AND ?",
                new String[]{String.valueOf(titleId), String.valueOf(savedFrom), String.valueOf(savedTo)}, null, null, null)) {
            return cursor.moveToNext() ? read(cursor.getString(0)) : null;
        }
    }

    /**
     * @return the saved ad with the id, else null
     */
    public InterstitialAd getInterstitialAd(String adId) {
        try (Cursor cursor = Database.get().query("ads", new String[]{"json"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                for (InterstitialAd ad : read(cursor.getString(0)).getInterstitialAds()) {
                    if (ad.getId().equals(adId)) {
                        return ad;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Deletes the ads saved outside the times (inclusive).
     *
     * @return the number of titles whose ads were deleted
     */
    public int clearEntriesRange(long savedFrom, long savedTo) {
        return Database.get().delete("ads", "saved_at < ? OR saved_at > ?",
                new String[]{String.valueOf(savedFrom), String.valueOf(savedTo)});
    }

    public void saveAds(TitleInterstitialAd ads, long savedAt) {
        ContentValues values = new ContentValues();
        values.put("title_id", ads.getTitleId());
        values.put("saved_at", savedAt);
        try {
            values.put("json", DomainJson.mapper.writeValueAsString(ads));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Database.get().insertWithOnConflict("ads", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static TitleInterstitialAd read(String json) {
        try {
            return DomainJson.mapper.readValue(json, TitleInterstitialAd.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
