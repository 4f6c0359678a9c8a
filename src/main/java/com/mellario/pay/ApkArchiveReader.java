/*
 * Builds an ApkInfo from an apk file that is not installed. The package manager parses the archive
 * for its version code, and java.util.jar then opens the same file to collect the certificates
 * that signed its AndroidManifest.xml entry. Any failure along the way gives null rather than a
 * partial result: an archive the system cannot parse, a missing entry, or an error while reading
 * or verifying.
 */
package com.mellario.pay;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ApkArchiveReader {
	private static Logger	log	= Logger.create("[SkyPayArchiveReader]");

	/**
	 * 直接读取apk文件：版本号由系统读取，签名从签过名的条目中读取
	 * 
	 * @return 文件不可读时为null
	 */
	public static ApkInfo readApkInfo(Context ctx, String path) {
		log.logInfo("Read ApkInfo enter path = " + path);
		PackageInfo packageInfo = ctx.getPackageManager().getPackageArchiveInfo(path, 0);
		if (packageInfo == null) {
			log.logError("Read ApkInfo getPackageArchiveInfo = null");
			return null;
		}
		ApkInfo apkInfo = new ApkInfo();
		// Both version fields get the archive's own code, and the file name is not read.
		apkInfo.version = packageInfo.versionCode;
		apkInfo.versionCode = packageInfo.versionCode;

		JarFile jarFile = null;
		try {
			jarFile = new JarFile(path);
			JarEntry entry = jarFile.getJarEntry("AndroidManifest.xml");
			// 条目读完后才能取得证书
			InputStream is = jarFile.getInputStream(entry);
			byte[] buffer = new byte[8192];
			// JarFile verifies an entry's digest while the entry is read, so a tampered entry
			// throws here and the catch below returns null.
			while (is.read(buffer) != -1) {
			}
			is.close();
			Certificate[] certs = entry.getCertificates();
			// An unsigned manifest entry gives null here, so signatures stays null rather than
			// becoming an empty array.
			if (certs != null) {
				apkInfo.signatures = new Signature[certs.length];
				for (int i = 0; i < certs.length; i++) {
					// Each certificate's encoded bytes become one Signature, in the order the
					// entry lists them.
					apkInfo.signatures[i] = new Signature(certs[i].getEncoded());
				}
			}
		} catch (Exception e) {
			log.logException("Read ApkInfo read certificates error = ", e);
			return null;
		} finally {
			if (jarFile != null) {
				try {
					jarFile.close();
				} catch (Exception e) {
					log.logException("Read ApkInfo close error = ", e);
				}
			}
		}
		return apkInfo;
	}
}
