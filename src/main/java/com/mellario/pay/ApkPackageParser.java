/*
 * Lets the system package manager parse an apk file. GET_SIGNATURES is always added to the
 * caller's flags, and the result is copied into an ApkInfo: the same version code goes into both
 * version fields, and the signatures array is the PackageInfo's own reference. Returns null when
 * the system cannot parse the file.
 */
package com.mellario.pay;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ApkPackageParser {
	private static Logger	log	= Logger.create("[SkyPayPackageParser]");

	private Context			context;

	public ApkPackageParser(Context context) {
		this.context = context;
	}

	/**
	 * 由系统解析apk的版本和签名
	 * 
	 * @return 系统解析不出时为null
	 */
	public ApkInfo parsePackage(String path, int flags) {
		log.logInfo("Parse Package enter path = " + path + ", flags = " + flags);
		PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(path,
				flags | PackageManager.GET_SIGNATURES);
		if (packageInfo == null) {
			log.logWarn("Parse Package getPackageArchiveInfo = null");
			return null;
		}
		ApkInfo apkInfo = new ApkInfo();
		apkInfo.version = packageInfo.versionCode;
		apkInfo.versionCode = packageInfo.versionCode;
		// May be null when the archive carries no signatures the system could read.
		apkInfo.signatures = packageInfo.signatures;
		return apkInfo;
	}
}
