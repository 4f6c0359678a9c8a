/*
 * Writes each message both to logcat and, when external storage is mounted, to a single text file
 * under the external storage root. The file is opened, appended to and closed on every call.
 * Instances differ only in a tag that is prefixed to the message text, since the logcat tag itself
 * is fixed. File errors are swallowed, so logging never throws to callers.
 */
package com.mellario.pay;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
	/**
	 * 应用根路径
	 */
	private static final String storageRoot = Environment
			.getExternalStorageDirectory() + "/";

	// android logcat日志功能所使用的tag
	private String tag = "skymobipay";

	public Logger(String tag) {
		this.tag = tag;
	}

	public static Logger create(String tag) {
		return new Logger(tag);
	}

	/**
	 * With force false an existing file is kept as is and only a missing one is created, while
	 * force true empties it by deleting and recreating it. The parent directory must already
	 * exist, which is why appendToFile calls ensureDir first.
	 */
	private static File openFile(String path, boolean force) throws IOException {
		File f = new File(storageRoot + path);

		if (f.exists()) {
			if (force) {
				f.delete();
				f.createNewFile();
			}
		} else {
			f.createNewFile();
		}

		return f;
	}

	private static String stackTraceOf(Throwable e) {
		if (null == e) {
			return "";
		}

		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));

		return writer.toString();
	}

	private static void appendToFile(String strFolderPath, String strFileName,
			String strContent) {
		String strFilePath = null;

		String storageState = Environment.getExternalStorageState();
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			BufferedWriter buffWriter = null;

			try {
				ensureDir(strFolderPath);

				strFilePath = strFolderPath + strFileName;
				File file = openFile(strFilePath, false);

				// The true flag opens the file in append mode so earlier entries stay.
				buffWriter = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(file, true)));

				// 获取日期时间
				Date date = new Date();
				SimpleDateFormat formatter = new SimpleDateFormat(
						"MM-dd HH:mm:ss");

				// 日志内容
				String strTemp = formatter.format(date) + ": " + strContent;

				buffWriter.write(strTemp);
			} catch (Exception e) {
				// 写日志失败时忽略
			} finally {
				try {
					if (buffWriter != null)
						buffWriter.close();
				} catch (Exception e) {
					// 关闭失败时忽略
				}
			}
		}
	}

	private static File ensureDir(String path) {
		File dir = new File(storageRoot + path);

		if (!dir.exists()) {
			dir.mkdirs();
		}

		return dir;
	}

	public void logException(String msg, Throwable s) {
		Log.e("skymobipay", tag + msg, s);

		appendToFile(
				"Android/data/com.mellario.pay/logs/",
				"MyLogger.txt",
				"log.ERROR:" + msg + "\n" + stackTraceOf(s) + "\n");
	}

	public void logInfo(String msg) {
		// The bracketed value is the current thread's id, whatever the label says.
		Log.i("skymobipay", tag + msg + "[prcessid="
				+ Thread.currentThread().getId() + "]");

		appendToFile("Android/data/com.mellario.pay/logs/",
				"MyLogger.txt", "log.info:" + msg + "\n");
	}

	public void logWarn(String msg) {
		Log.w("skymobipay", tag + msg);

		appendToFile("Android/data/com.mellario.pay/logs/",
				"MyLogger.txt", "log.WARN:" + msg + "\n");
	}

	public void logError(String msg) {
		Log.e("skymobipay", tag + msg);

		appendToFile("Android/data/com.mellario.pay/logs/",
				"MyLogger.txt", "log.ERROR:" + msg + "\n");
	}
}
