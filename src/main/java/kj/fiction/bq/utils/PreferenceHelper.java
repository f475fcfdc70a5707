/*
 * Wraps one private SharedPreferences file in a lazily created singleton. Every put goes through a
 * single shared Editor and is committed at once, while reads fall back to an empty string or the
 * caller's default. RemoteConfig and StringUtils keep their settings through getInstance.
 */
package kj.fiction.bq.utils;

import android.content.Context;
import android.content.SharedPreferences;

import kj.fiction.bq.App;

public class PreferenceHelper {
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;
    private static final String PREFS_NAME = "FreeNovelPenBook";
    private static PreferenceHelper instance;

    private PreferenceHelper() {
        // App.getContext() must already return a context before the first getInstance call,
        // because the file is opened here.
        this.prefs = App.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        this.editor = this.prefs.edit();
    }

    public static PreferenceHelper getInstance() {
        // The unlocked check skips the lock once the instance exists; the second check inside the
        // lock stops two racing first callers from both constructing one.
        if (instance == null) {
            synchronized (PreferenceHelper.class) {
                if (instance == null) {
                    instance = new PreferenceHelper();
                }
            }
        }
        return instance;
    }


    public String getString(final String key) {
        // A missing key yields "" rather than null, so an absent key and a stored empty string
        // look the same to callers.
        return prefs.getString(key, "");
    }

    public void putString(final String key, final String value) {
        editor.putString(key, value);
        // commit writes synchronously on the calling thread, so each put costs its own disk write
        // before returning.
        editor.commit();
    }

    public void putInt(final String key, final int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public void putBoolean(final String key, final boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public int getInt(final String key, final int defValue) {
        return prefs.getInt(key, defValue);
    }

    public boolean getBoolean(final String key, final boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }
}
