/*
 * Stores the context token, a copy of the user token and the token expiry in a private
 * SharedPreferences file. The file is opened once during class initialization. The current token
 * is read from Preferences, and the context token is saved together with that value so the two
 * stay paired. Getters return "" or 0 when nothing is stored, and clearing removes every key in
 * the file.
 */
package se.synenia.media.reader.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.jetbrains.annotations.NotNull;

import se.synenia.media.reader.activity.SyneniaReaderApplication;

import unnamed.TokenStorage;

public final class RepositoryContextTokenStorageProvider implements TokenStorage {
    /**
     * The file name is the same string as the KEY_TOKEN key; the two are used in different places
     * and do not conflict.
     */
    @NotNull
    private static final String PREF_CONTEXT_TOKEN = "ContextToken";
    @NotNull
    private static final String KEY_TOKEN = "ContextToken";
    @NotNull
    private static final String KEY_USER_TOKEN = "UserToken";
    @NotNull
    private static final String KEY_TOKEN_EXPIRE_DATE = "TokenExpireDate";

    @NotNull
    public static final RepositoryContextTokenStorageProvider INSTANCE;
    @NotNull
    private static final SharedPreferences preferences;


    private RepositoryContextTokenStorageProvider() {
    }


    private final SharedPreferences createPreference(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREF_CONTEXT_TOKEN, Context.MODE_PRIVATE);

        return preference;
    }


    @Override
    @NotNull
    public String getPrenlyToken() {
        String prenlyToken = Preferences.getPrenlyToken();

        return prenlyToken;
    }


    @Override
    @NotNull
    public String getUserToken() {
        // Defaults to "", and the null check keeps the @NotNull contract.
        String userToken = preferences.getString(KEY_USER_TOKEN, "");

        return userToken != null ? userToken : "";

    }


    @Override
    public void saveContextTokenInfo(@NotNull String tokenValue, long expireDate) {
        SharedPreferences.Editor editor = preferences.edit();
        // All three values are written in one editor with apply(), so they are saved together but
        // asynchronously. The user token comes from Preferences at the moment of saving.
        editor.putString(KEY_TOKEN, tokenValue).putString(KEY_USER_TOKEN, Preferences.getPrenlyToken()).putLong(KEY_TOKEN_EXPIRE_DATE, expireDate).apply();

    }


    @Override
    @NotNull
    public String getContextToken() {
        String contextToken = preferences.getString(KEY_TOKEN, "");

        return contextToken != null ? contextToken : "";

    }


    @Override
    public long getTokenExpirationDate() {

        // 0 means no expiry has been stored, including after clearCacheTokenInfo.
        return preferences.getLong(KEY_TOKEN_EXPIRE_DATE, 0L);

    }

    @Override
    public void clearCacheTokenInfo() {
        // clear() removes the context token, user token and expiry all at once.
        preferences.edit().clear().apply();

    }


    @NotNull
    public final SharedPreferences getPreferences() {
        return preferences;
    }


    static {
        // INSTANCE must be assigned first, because createPreference is an instance method called
        // through it.
        INSTANCE = new RepositoryContextTokenStorageProvider();
        preferences = INSTANCE.createPreference(SyneniaReaderApplication.getContext());
    }

}
