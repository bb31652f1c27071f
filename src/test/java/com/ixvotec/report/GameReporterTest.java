/*
 * Checks the row GameReporter reports: its fields and the network code it derives from the active
 * connection. Each call is read back from the log under "NativeUtil", where the row appears as the
 * table name followed by its JSON.
 */
package com.ixvotec.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameReporterTest {

    private static final String TABLE = "whitetile2_neitui_mofang";

    /** Reports once and waits for the row that the native bridge's stand-in logs. */
    private JSONObject reportRow() throws Exception {
        GameReporter.report(30, "m1", "Tiles", 101);
        for (int i = 0; i < 500; i++) {
            List<ShadowLog.LogItem> rows = ShadowLog.getLogsForTag("NativeUtil");
            if (!rows.isEmpty()) {
                String row = rows.get(0).msg;
                // Exactly one row per report call; clearing the log before returning keeps the
                // next call's row the only one.
                assertEquals(1, rows.size());
                assertTrue(row.startsWith("reportData " + TABLE + " "));
                ShadowLog.clear();
                // The JSON is the text from the first '{' to the last '}' of the logged line.
                return new JSONObject(row.substring(row.indexOf('{'), row.lastIndexOf('}') + 1));
            }
            Thread.sleep(20);
        }
        fail("no report row");
        return null;
    }

    private void setNetwork(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    private static NetworkInfo connected(int type, int subType) {
        // A connected NetworkInfo of the given type and subtype, also marked available.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void reportPutsOneRowWithItsFields() throws Exception {
        // Wi-Fi must give network code 1 in the row.
        setNetwork(connected(ConnectivityManager.TYPE_WIFI, 0));
        long now = System.currentTimeMillis() / 1000;
        JSONObject row = reportRow();
        assertEquals(30, row.getInt("section"));
        assertEquals("m1", row.getString("card_id"));
        assertEquals("Tiles", row.getString("pkgname"));
        assertEquals(101, row.getInt("err_code"));
        assertEquals("", row.getString("err_info"));
        assertEquals(1, row.getInt("network"));
        // uptime is in seconds and may differ from the test's clock by up to two seconds.
        assertTrue(Math.abs(row.getLong("uptime") - now) <= 2);
        // player_time is checked by length only: 19 characters.
        assertEquals(19, row.getString("player_time").length());
    }

    @Test
    public void networkCodeFollowsTheActiveConnection() throws Exception {
        // The expected codes for the row: no network 6, EDGE 2, HSPA 3, LTE 5, Ethernet 4.
        setNetwork(null);
        assertEquals(6, reportRow().getInt("network"));
        setNetwork(connected(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
        assertEquals(2, reportRow().getInt("network"));
        setNetwork(connected(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA));
        assertEquals(3, reportRow().getInt("network"));
        setNetwork(connected(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals(5, reportRow().getInt("network"));
        setNetwork(connected(ConnectivityManager.TYPE_ETHERNET, 0));
        assertEquals(4, reportRow().getInt("network"));
    }
}
