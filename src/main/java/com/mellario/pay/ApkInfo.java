/*
 * Plain holder for an apk's two version numbers and its signer signatures.
 */
package com.mellario.pay;

import android.content.pm.Signature;

public class ApkInfo {
	// 文件名中的版本号
	public int			versionCode;
	// apk自身的版本号
	public int			version;
	public Signature[]	signatures;
}
