/*
 * Static helpers: an empty-string check and a string store kept in one private SharedPreferences
 * file named FileSimple.
 */
package com.brimelia.s1.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class MUtil {
    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    /** Values kept under their keys in the app's private storage. */
    public static class FileSimple {
        private static SharedPreferences prefs(Context context) {
            return context.getSharedPreferences("FileSimple", Context.MODE_PRIVATE);
        }

        public static void save(String key, String value, Context context) {
            // apply writes to disk later, but load sees the new value at once.
            prefs(context).edit().putString(key, value).apply();
        }

        public static String load(String key, Context context) {
            // Gives an empty string, not null, for a key never saved.
            return prefs(context).getString(key, "");
        }
    }
}
