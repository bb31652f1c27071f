/*
 * Checks GameTimeRecords against the preferences file where the engine keeps its user defaults:
 * the install-day test, the stored enter and exit times, and how a packed level-record string is
 * parsed.
 */
package com.ixvotec.util.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GameTimeRecordsTest {

    /** Where the engine's stand-in keeps its user defaults. */
    private final SharedPreferences defaults = RuntimeEnvironment.getApplication()
            .getSharedPreferences("cocos2dx_user_defaults", 0);

    @Test
    public void installedTodayComparesTheCalendarDay() {
        // With no InstallTime stored yet, the app still counts as installed today.
        assertTrue(GameTimeRecords.isInstalledToday());
        int now = (int) (System.currentTimeMillis() / 1000);
        defaults.edit().putInt("InstallTime", now).commit();
        assertTrue(GameTimeRecords.isInstalledToday());
        // A time exactly one day earlier falls on another calendar day, so this is false.
        defaults.edit().putInt("InstallTime", now - 24 * 60 * 60).commit();
        assertFalse(GameTimeRecords.isInstalledToday());
    }

    @Test
    public void enterAndExitTimesAreStoredWithTheEngine() {
        GameTimeRecords.setLastEnterGameTime(1234567890123L);
        GameTimeRecords.setLastExitGameTime(1234567899999L);
        assertEquals(1234567890123L, defaults.getLong("last_enter_game_time", 0));
        assertEquals(1234567899999L, defaults.getLong("last_exit_game_time", 0));
    }

    @Test
    public void levelRecordsKeepOnlyWholeEntries() {
        // No stored LevelRecord gives null, not an empty list.
        assertNull(GameTimeRecords.getLevelRecords());
        // Entries are split at '*' and fields at '@'; only the first entry has six numeric fields,
        // since the second has "x" and the third only three fields.
        defaults.edit().putString("LevelRecord", "3@1200@2@15@40@5*7@1@x@0@0@0*9@1@1").commit();
        ArrayList<LevelRecord> records = GameTimeRecords.getLevelRecords();
        // Only the whole entry is kept, its six fields read in order as level, best score, stars,
        // moves, time spent and coins.
        assertEquals(1, records.size());
        LevelRecord record = records.get(0);
        assertEquals(3, record.levelIndex);
        assertEquals(1200, record.bestScore);
        assertEquals(2, record.starCount);
        assertEquals(15, record.moves);
        assertEquals(40, record.timeSpent);
        assertEquals(5, record.coins);
    }
}
