/*
 * Static holder for the dynamically loaded pay plugin. It reads the plugin and pay-UI package
 * names from the app's manifest meta-data, loads a plugin apk into a DexClassLoader and records
 * its version code, then invokes the plugin's static entry method by reflection. All state lives
 * in static fields shared by every caller, so loadPlugin must run before startPay. The getters
 * give null or 0 until their resolve or load call has run.
 */
package com.mellario.pay;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import dalvik.system.DexClassLoader;

public class PayDclManager {
	private static Logger		log						= Logger.create("[SkyPayDclManager]");

	// AndroidManifest.xml中声明插件包名的meta-data
	private static final String	PLUGIN_PACKAGE_KEY		= "com.mellario.pay.PLUGIN_PACKAGE";
	private static final String	APPUI_PACKAGE_KEY		= "com.mellario.pay.APPUI_PACKAGE";

	// 插件的支付入口: public static void startPay(Activity activity, String payInfo)
	private static final String	PLUGIN_ENTRY_CLASS		= "com.mellario.pay.plugin.PluginEntry";
	private static final String	PLUGIN_ENTRY_METHOD		= "startPay";

	private static String		pluginPackageName;
	private static String		appUiPackageName;
	private static int			payVersion;
	/**
	 * Null until loadPlugin runs. A startPay call before then fails inside the try and comes back
	 * as code 12.
	 */
	private static ClassLoader	pluginClassLoader;

	public static String resolvePluginPackageName(Context context) {
		log.logInfo("Resolve PluginPackageName enter");
		// Each call reads the meta-data again and overwrites the cached name, which becomes null
		// when the key is absent.
		pluginPackageName = readMetaData(context, PLUGIN_PACKAGE_KEY);
		return pluginPackageName;
	}

	public static String resolveAppUiPackageName(Context context) {
		log.logInfo("Resolve AppUiPackageName enter");
		appUiPackageName = readMetaData(context, APPUI_PACKAGE_KEY);
		return appUiPackageName;
	}

	private static String readMetaData(Context context, String key) {
		log.logInfo("Read MetaData enter key = " + key);
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// metaData is null when the application declares no meta-data at all, and getString
			// gives null for an absent key or for a value that is not a string.
			return appInfo.metaData == null ? null : appInfo.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			log.logException("Read MetaData error = ", e);
			return null;
		}
	}

	public static String getPluginPackageName() {
		return pluginPackageName;
	}

	public static String getAppUiPackageName() {
		return appUiPackageName;
	}

	/**
	 * 已加载插件的版本号，未加载时为0
	 */
	public static int getPayVersion() {
		return payVersion;
	}

	/**
	 * 加载插件apk
	 */
	public static void loadPlugin(Context context, String apkFullPath) {
		log.logInfo("Load Plugin enter apkFullPath = " + apkFullPath);
		// getDir creates the private directory on first use. DexClassLoader writes the plugin's
		// optimized dex there.
		String optimizedDir = context.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath();
		// With the app's loader as parent, classes the host already has are resolved from the host
		// before the plugin is searched. The null library path means no native libraries are
		// looked up in the plugin.
		pluginClassLoader = new DexClassLoader(apkFullPath, optimizedDir, null, context.getClassLoader());
		// The file must be an apk the package manager can parse. Otherwise the null result throws
		// here, after pluginClassLoader has already been replaced.
		payVersion = context.getPackageManager().getPackageArchiveInfo(apkFullPath, 0).versionCode;
		log.logInfo("Load Plugin payVersion = " + payVersion);
	}

	/**
	 * 把支付请求交给已加载的插件
	 */
	public static void startPay(Activity activity, String payInfo) throws ApkCheckException {
		log.logInfo("Start Pay enter payInfo = " + payInfo);
		try {
			// Looks up a public static startPay(Activity, String) and invokes it with a null
			// receiver. A missing class, a missing method or an exception thrown inside the plugin
			// all land in the catch below.
			pluginClassLoader.loadClass(PLUGIN_ENTRY_CLASS).getMethod(PLUGIN_ENTRY_METHOD, Activity.class, String.class)
					.invoke(null, activity, payInfo);
		} catch (Exception e) {
			log.logException("Start Pay plugin error = ", e);
			// Every reflective failure maps to the single code 12, and the cause is only logged.
			throw new ApkCheckException(12, "加载支付插件失败！");
		}
	}
}
