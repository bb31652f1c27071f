/*
 * Stand-in for the bridge to the game's native code, which is not among these sources: each report
 * row is written to the log instead of being handed to the engine.
 */
package com.ixvotec.util;

import android.util.Log;

public class NativeUtil {

    public static void reportData(String table, String data, boolean realtime) {
        Log.i("NativeUtil", "reportData " + table + " " + data + " " + realtime);
    }
}
