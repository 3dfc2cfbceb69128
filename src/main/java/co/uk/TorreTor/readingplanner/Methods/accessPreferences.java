package co.uk.TorreTor.readingplanner.Methods;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Saves and reads settings in the default SharedPreferences, where other classes read the same
 * keys directly.
 */
public class accessPreferences {

    public static void save(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.commit(); // store preferences
    }

    public static void save(Context context, String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.commit(); // store preferences
    }

    /**
     * Callers cast the result to the type they name. "BOOLEAN" gives false for an unset key; any
     * other type gives null.
     */
    public static Object get(Context context, String key, String type) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (type.equals("BOOLEAN")) {
            return preferences.getBoolean(key, false);
        }
        return null;
    }
}
