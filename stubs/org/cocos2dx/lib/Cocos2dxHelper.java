/*
 * Stand-in for the Cocos2d-x engine's helper, which is not served and is not rebuilt: the engine's
 * user defaults are kept in one SharedPreferences file of the app.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class Cocos2dxHelper {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("cocos2dx_user_defaults", Context.MODE_PRIVATE);
    }

    /**
     * A value stored under another type throws ClassCastException here, unlike Cocos2d-x, which
     * catches that and converts the stored value.
     */
    public static int getIntegerForKey(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public static void setLongForKey(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public static String getStringForKey(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
