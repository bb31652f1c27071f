/*
 * Keeps game progress data in the Cocos2d-x key-value storage through Cocos2dxHelper, and holds no
 * state of its own. The install check reads a stored time in seconds and compares its calendar day
 * with today's. The enter and exit timestamps are written as longs under fixed keys. The level
 * results are unpacked from one delimited string into LevelRecord objects.
 */
package com.ixvotec.util.storage;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxHelper;

public class GameTimeRecords {

	/**
	 * 安装时间是否为今天
	 */
	public static boolean isInstalledToday() {
		// InstallTime is stored as int seconds and widened to milliseconds. A missing key defaults
		// to the current time, so the install counts as today.
		long installTime = Cocos2dxHelper.getIntegerForKey("InstallTime", (int) (System.currentTimeMillis() / 1000))*1000l;
		return isSameDay(installTime);
	}

	/**
	 * Compares year, month and day of month in the default time zone, so 23:59 and 00:01 of the
	 * next day are different days although only two minutes apart.
	 */
	private static boolean isSameDay(long time) {
		Calendar now = Calendar.getInstance();
		Calendar other = Calendar.getInstance();
		other.setTimeInMillis(time);
		now.setTimeInMillis(System.currentTimeMillis());

		return other.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& other.get(Calendar.MONTH) == now.get(Calendar.MONTH)
				&& other.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH);
	}

	// ------------------------------ set methods

	public static void setLastEnterGameTime(long time) {
		Cocos2dxHelper.setLongForKey("last_enter_game_time", time);
	}

	public static void setLastExitGameTime(long time) {
		Cocos2dxHelper.setLongForKey("last_exit_game_time", time);
	}

	
	/**
	 * 获取关卡分数记录, 用特定字符分割下
	 */
	public static ArrayList<LevelRecord> getLevelRecords() {
		long currentTime  = System.currentTimeMillis();
		String str = Cocos2dxHelper.getStringForKey("LevelRecord", "");
		ArrayList<LevelRecord> records = null;
		// An absent or empty value returns null rather than an empty list, so callers must check
		// for null.
		if (TextUtils.isEmpty(str)) {
			return records;
		} else {
			// Records are split on '*' and fields on '@'. For example "3@1200@2@15@40@5" gives
			// level 3, score 1200, 2 stars, 15 moves, time 40 and 5 coins.
			String[] recordStrArray = str.split("\\*");// * 匹配
			records = new ArrayList<LevelRecord>();
			if (recordStrArray != null && recordStrArray.length > 0) {
				for (String s : recordStrArray) {
					LevelRecord record = new LevelRecord();
					String[] strs = s.split("@");// @ 匹配
					// A record with fewer than six fields, or with a non-numeric one, is skipped
					// while the others are kept; fields after the sixth are ignored.
					if (strs.length >= 6) {
						try {
							record.levelIndex = Integer.valueOf(strs[0]);
							record.bestScore = Integer.valueOf(strs[1]);
							record.starCount = Integer.valueOf(strs[2]);
							record.moves = Integer.valueOf(strs[3]);
							record.timeSpent = Integer.valueOf(strs[4]);
							record.coins = Integer.valueOf(strs[5]);
							records.add(record);
						} catch (NumberFormatException e) {
							continue;
						}

					}
				}
			}
			// Logs the parse duration in milliseconds.
			Log.e("ymymym", " over : " + (System.currentTimeMillis() - currentTime));
		}
		return records;
	}
}
