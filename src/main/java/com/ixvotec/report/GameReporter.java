/*
 * Builds one report row for download events and passes it to NativeUtil.reportData on a background
 * thread. Each static call creates a new GameReporter, whose ReportBase table name is fixed in the
 * constructor. sendReport fills the fields with put and sends getReportData. Any Exception or
 * Error raised along the way is swallowed.
 */
package com.ixvotec.report;

import com.ixvotec.tile2.GameApp;
import com.ixvotec.util.NativeUtil;
import com.ixvotec.util.NetworkUtil;
import com.ixvotec.util.thread.ThreadHelper;
import com.ixvotec.util.report.ReportBase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 游戏上报
 */
public class GameReporter extends ReportBase {

	/**
	 * A SimpleDateFormat is not thread-safe, but each report creates its own reporter and thus its
	 * own formatter.
	 */
	private DateFormat dateFormat;

	public GameReporter() {
		super("whitetile2_neitui_mofang");
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	}

	private void sendReport(byte section, String cardId, String pkgName, byte errCode,String errData) {
		try {

			int netType = NetworkUtil.getNetworkType(GameApp.context);
			int type = netType;
			// Remaps the value from NetworkUtil: 0 becomes 6, 4 and 5 swap, and 1 to 3 and any
			// other value pass through unchanged.
			switch (netType) {
			case 0:
				type = 6;
				break;
			case 1:
				type = 1;
				break;
			case 2:
				type = 2;
				break;
			case 3:
				type = 3;
				break;
			case 4:
				type = 5;
				break;
			case 5:
				type = 4;
				break;

			default:
				type = netType;
				break;
			}

			// Seconds since the epoch, stored alongside the local wall-clock time in player_time.
			put("uptime", System.currentTimeMillis() / 1000);
			put("player_time", dateFormat.format(new Date()));
			put("network", type);
			put("section", section);
			put("card_id", cardId);
			put("pkgname", pkgName);
			put("err_code", errCode);
			put("err_info", errData);
			NativeUtil.reportData(getTableName(), getReportData(), true);
		} catch (Exception e) {
		} catch (Error e) {
		}
	}

	/**
	 * 上报协议
	 * 
	 * @param section
	 *            段
	 * @param cardId
	 *            卡片id
	 * @param pkgName
	 *            包名
	 * @param errCode
	 *            段错误码
	 * @param errData
	 *            错误信息
	 */
	public static void reportAsync(final int section, final String cardId, final String pkgName, final int errCode, final String errData) {
		ThreadHelper.execute(new Runnable() {
			@Override
			public void run() {
				// section and errCode are narrowed to byte, so values outside -128 to 127 wrap;
				// for example, 200 becomes -56.
				new GameReporter().sendReport((byte) section,cardId,pkgName, (byte) errCode,errData);
			}
		});
	}

	public static void report(int section, String cardId, String pkgName, int errCode) {
		// Sends an empty err_info.
		reportAsync(section,cardId,pkgName,errCode,"");
	}
}
