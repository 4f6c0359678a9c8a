/*
 * Stores a start timestamp in private preferences and starts failed-case uploads on a background
 * thread.
 */
package com.mellario.pay;

import android.content.Context;
import android.content.SharedPreferences;

public class StartTimer {
	
	private static Logger log = Logger.create("[SkyPayStartTime]");
	
	public static void saveTimestamp(Context ctx, long time) {
		log.logInfo("Save TimestampInfo enter timestamp = " + time);
		
		SharedPreferences prefs = ctx.getSharedPreferences("APP_START_TIMER_INFO", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		// Saved as a string under Time and written synchronously by commit, replacing any earlier
		// value.
		editor.putString("Time", String.valueOf(time)).commit();
	}
	
	public static void uploadFailedCase(Context ctx, String appId, String imei, int errCode, String errMsg) {
		log.logInfo("Upload FailedCase enter errCode = " + errCode);
		
		FailedCaseUploader uploader = new FailedCaseUploader(ctx, appId, errCode, errMsg, imei);
		// The upload runs on its own thread, so this returns at once and reports no outcome.
		Thread thread = new Thread(uploader);
		thread.start();
	}
}
