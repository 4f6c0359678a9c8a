/*
 * Fetches the remote version record for the plugin and, if a usable local copy is not confirmed,
 * downloads the latest plugin file. downloadApk is the entry point: it stops with code 1 when no
 * valid record arrives, optionally checks the local file's size and MD5, and otherwise calls
 * downloadLatestApk. That method picks the SD card or internal storage by free space and hands the
 * transfer to HttpDownloader, together with the expected size and MD5 for verification. Progress
 * goes out through the given Handler, and failures come back as DownloadException.
 */
package com.mellario.pay;

import android.content.Context;
import android.os.Handler;

import java.io.File;

public class ApkDownloader {
	private static Logger		log	= Logger.create("[SkyPayDownloadApk]");

	/**
	 * 一站式下载服务
	 * 
	 * @param isCheckBefore
	 * @throws DownloadException
	 */
	public static void downloadApk(Context context, Handler handler, boolean isCheckBefore) throws DownloadException {
		// canSkipDownload changes only when the local check below succeeds, so passing
		// isCheckBefore=false always forces a fresh download.
		boolean canSkipDownload = false;
		log.logInfo("Download Apk enter isCheckBefore = " + isCheckBefore);

		// 获取远程版本数据
		ApkVersionInfo apkInfo = new HttpDownloader(context).getApkInfo(context);
		// getApkInfo returns null when the reply cannot be split into key/value pairs or fails its
		// field checks, so the code after this point works with a complete record.
		if (apkInfo == null) {
			log.logError("Download Apk download apkinfo = null");
			throw new DownloadException(1, "获取更新信息失败，请稍后再试！");
		}

		// 判断是否能跳过下载
		if (isCheckBefore) {
			try {
				// verifyFile throws on a missing file, a wrong length or a wrong MD5; here that
				// only means the local copy is unusable, so the exception is swallowed and a
				// download follows.
				DownloadFileUtil.verifyFile(ApkLoader.getLocalApkFullPath(context), apkInfo.getSize(), apkInfo.getMd5());
				canSkipDownload = true;
			} catch (DownloadException e) {
				canSkipDownload = false;
				log.logInfo("Download Apk check FileEntire Exception = " + e);
			}
		}

		// 可以跳过下载
		if (canSkipDownload) {
			// 什么都不干
		} else {
			downloadLatestApk(context, apkInfo, handler);
		}
	}

	/**
	 * apk下载服务
	 * 
	 * @param apkInfo
	 */
	private static void downloadLatestApk(Context context, ApkVersionInfo apkInfo, Handler handler)
			throws DownloadException {
		log.logInfo("DownLoad LatestApk enter aokInfo = " + apkInfo);
		boolean isToRom = false;
		String sdcardPath = null;
		long availRomSize = PayUtil.getAvailRomSize();
		long availSdcardSize = PayUtil.getAvailSdcardSize();

		// 获取路径
		String romPath = context.getFilesDir().getAbsolutePath() + File.separator;
		if (PayUtil.getSdCardPath() != null) {
			sdcardPath = PayUtil.getSdCardPath() + "Android/data/com.mellario.pay.app/plugins/";
		}
		log.logInfo("DownLoad LatestApk romPath = " + romPath + ", sdCardPath = " + sdcardPath);

		// 校验空间
		if (apkInfo.getSize() > availSdcardSize && apkInfo.getSize() > availRomSize) {
			log.logError("DownLoad LatestApk not enough mem availRomSize = " + availRomSize + ", availSdcardSize = "
					+ availSdcardSize + ", apksize = " + apkInfo.getSize());
			throw new DownloadException(2, String.format("空间不足，需要空间：%d, 当前手机可用空间:%d, sd卡可用空间：%d，请清理空间再试！", apkInfo
					.getSize(), availRomSize, availSdcardSize));
		}

		// 选择目录保存
		String savePath = null;
		// The card is preferred whenever the file fits there, and internal storage is only the
		// fallback; isToRom tells the writer to use the app's private files area.
		if (apkInfo.getSize() <= availSdcardSize) {
			savePath = sdcardPath;
		} else {
			savePath = romPath;
			isToRom = true;
		}
		log.logInfo("DownLoad LatestApk savePath = " + savePath + ", isToRom=" + isToRom);

		// 下载新apk文件
		HttpDownloader httpDownloader = new HttpDownloader(context);
		// The file name carries the version code, e.g. version 12 gives <pluginPackage>_v12.apk.
		httpDownloader.downloadUrlFile(context, apkInfo.getUrl(), savePath, isToRom, PayDclManager.getPluginPackageName()
				+ "_v" + apkInfo.getVersionCode() + ".apk", apkInfo.getSize(), apkInfo.getMd5(), handler);

		log.logInfo("DownLoad LatestApk finish");
	}

}
