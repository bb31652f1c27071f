/*
 * Checks SettingsStore on both sides of a process boundary: in the main process it reads and
 * writes its preferences file directly, and in any other process each call becomes an IpcProvider
 * request served by handler 5. Requests carry pref_name, action, type, key and value; action 1
 * reads, 2 writes, and types 1 to 5 stand for boolean, int, long, String and float, as the
 * recorded calls show.
 */
package com.ixvotec.util.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import com.ixvotec.ipc.IpcProvider;
import com.ixvotec.ipc.IpcRequestHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a request as SettingsStore's remote calls send it.
     */
    private static ContentValues request(int action, int type, String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("pref_name", "settings");
        cv.put("action", action);
        cv.put("type", type);
        cv.put("key", key);
        cv.put("value", value);
        return cv;
    }

    @Test
    public void mainProcessKeepsEachTypeInThePreferencesFile() {
        SettingsStore store = new SettingsStore(app, "settings");
        store.putBoolean("b", true);
        store.putInt("i", 7);
        // 1L << 40 does not fit in an int, so it checks that longs keep their full value.
        store.putLong("l", 1L << 40);
        store.putString("s", "text");
        store.putFloat("f", 1.5f);

        // A second store on the same name must read the values written by the first.
        SettingsStore again = new SettingsStore(app, "settings");
        assertTrue(again.getBoolean("b", false));
        assertEquals(7, again.getInt("i", 0));
        assertEquals(1L << 40, again.getLong("l", 0));
        assertEquals("text", again.getString("s", null));
        assertEquals(1.5f, again.getFloat("f", 0), 0);
        assertNull(again.getString("missing", null));
        assertEquals("text", app.getSharedPreferences("settings", 0).getString("s", null));
    }

    @Test
    public void requestThroughIpcProviderIsServedFromThePreferencesFile() {
        SharedPreferences preferences = app.getSharedPreferences("settings", 0);
        preferences.edit().putString("s", "text").commit();
        // A read request goes through the provider to the handler GameApp registered under 5,
        // which answers from the file; a missing key answers null.
        assertEquals("text", IpcProvider.sendRequest(request(1, 4, "s", null), () -> 5));
        assertNull(IpcProvider.sendRequest(request(1, 4, "missing", null), () -> 5));

        ContentValues write = request(2, 2, "i", null);
        // Replaces the String value with an int, so the write stores it with the int type.
        write.put("value", 9);
        // A write answers null, and the value must then be in the file.
        assertNull(IpcProvider.sendRequest(write, () -> 5));
        assertEquals(9, preferences.getInt("i", 0));
        // No handler is registered under 6, so the reply is null.
        assertNull(IpcProvider.sendRequest(request(1, 4, "s", null), () -> 6));
    }

    @Test
    public void otherProcessSendsEachCallThroughIpcProvider() {
        // This process is listed as "package:remote" under its own pid, so AppModeUtil treats it
        // as not main.
        ActivityManager.RunningAppProcessInfo remote = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":remote", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(remote));
        final List<String> calls = new ArrayList<String>();
        final Map<String, String> served = new HashMap<String, String>();
        // Replaces the handler under 5 with one that records every call and keeps written values
        // as Strings.
        IpcProvider.registerHandler(5, new IpcRequestHandler() {
            @Override
            public String handleRequest(ContentValues cv) {
                String key = cv.getAsString("key");
                calls.add(cv.getAsString("pref_name") + " " + cv.getAsInteger("action") + " "
                        + cv.getAsInteger("type") + " " + key);
                if (cv.getAsInteger("action") == 2) {
                    served.put(key, cv.getAsString("value"));
                }
                // Writes also answer the stored value; a read of an unknown key answers null.
                return served.get(key);
            }
        });

        SettingsStore store = new SettingsStore(app, "settings");
        store.putBoolean("b", true);
        assertTrue(store.getBoolean("b", false));
        store.putInt("i", 7);
        assertEquals(7, store.getInt("i", 0));
        store.putLong("l", 1L << 40);
        assertEquals(1L << 40, store.getLong("l", 0));
        store.putString("s", "text");
        assertEquals("text", store.getString("s", null));
        store.putFloat("f", 1.5f);
        assertEquals(1.5f, store.getFloat("f", 0), 0);
        // A null reply gives the caller's default, 3 here.
        assertEquals(3, store.getInt("missing", 3));

        // Each put is sent before its get, in call order, and the missing key is still asked for.
        assertEquals(Arrays.asList("settings 2 1 b", "settings 1 1 b", "settings 2 2 i", "settings 1 2 i",
                "settings 2 3 l", "settings 1 3 l", "settings 2 4 s", "settings 1 4 s", "settings 2 5 f",
                "settings 1 5 f", "settings 1 2 missing"), calls);
        // Nothing may reach the local preferences file from the non-main process.
        assertTrue(app.getSharedPreferences("settings", 0).getAll().isEmpty());
    }
}
