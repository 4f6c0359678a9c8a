/*
 * Checks network state and validates the stored plugin and UI APKs before they are used. Both
 * validators ask ApkLoader for a path. If there is none, they extract from the assets once and ask
 * again. They then parse the package with PayUtil.getApkInfo and compare its first signing
 * certificate with a fixed certificate string. A file that fails is deleted, so the next call
 * starts again from the assets.
 */
package com.mellario.pay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public class PluginChecker
{
  private static Logger log = Logger.create("[SkyPayChecker]");

  /**
   * Returns false for a null context or when there is no active network.
   */
  public static boolean isNetworkConnected(Context context)
  {
    log.logInfo("Is NetworkConnected enter");
    if (context == null)
    {
      log.logError("Is NetworkConnected context is null");
      return false;
    }
    NetworkInfo networkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    boolean connected = (networkInfo != null) && (networkInfo.isConnected());
    log.logInfo("Is NetworkConnected result=" + connected);
    return connected;
  }

  /**
   * Returns 1 when the package name cannot be resolved or no APK exists even after extraction.
   * Returns 2 when the APK's version is greater than getPayVersion(), and 0 when the APK passes. A
   * parse failure throws code 10 and a signature mismatch throws code 11; in both cases the file
   * is deleted first.
   */
  public static int identifyLocalApk(Context context) throws ApkCheckException
  {
    log.logInfo("Identify LocalAPK enter");
    // The package name is resolved first, because every later call here gets it from
    // getPluginPackageName.
    if (PayDclManager.resolvePluginPackageName(context) == null)
    {
      log.logError("Identify LocalAPK initPluginPackageName = null");
      return 1;
    }
    String apkFullPath = ApkLoader.getLocalApkFullPath(context);
    if (apkFullPath == null)
    {
      log.logInfo("Identify LocalAPK apkFullPath = null");
      // The return value is ignored. Success is judged by looking the path up again.
      ApkLoader.retrieveApkFromAssets(context, PayDclManager.getPluginPackageName());
      apkFullPath = ApkLoader.getLocalApkFullPath(context);
      if (apkFullPath == null)
      {
        log.logInfo("Identify LocalAPK reaload apkFullPath = null");
        return 1;
      }
    }
    log.logInfo("Identify LocalAPK apkFullPath = " + apkFullPath);
    File apkFile = new File(apkFullPath);
    ApkInfo apkInfo = PayUtil.getApkInfo(context, apkFullPath, PayDclManager.getPluginPackageName());
    log.logInfo("Identify LocalAPK LocalApkInfo = " + apkInfo);
    if ((apkInfo == null) || (apkInfo.signatures == null))
    {
      log.logWarn("Identify LocalAPK checkLocalApkInfo apkInfo is null! apkFullPath:" + apkFullPath + ";apkInfo:" + apkInfo);
      apkFile.delete();
      throw new ApkCheckException(10, "解析本地apk失败！");
    }
    // Only the first signer is compared.
    String apkSignatures = apkInfo.signatures[0].toCharsString();
    log.logInfo("Identify LocalAPK apkSignatures = " + apkSignatures);
    if (!apkSignatures.equals("3082022930820192a003020102020451402bbb300d06092a864886f70d01010505003058310f300d06035504061306343330303030310b3009060355040813027a6a310b300906035504071302687a3110300e060355040a1307736b796d6f6269310b3009060355040b1302636e310c300a06035504031303736b793020170d3133303331333037333331355a180f33303132303731343037333331355a3058310f300d06035504061306343330303030310b3009060355040813027a6a310b300906035504071302687a3110300e060355040a1307736b796d6f6269310b3009060355040b1302636e310c300a06035504031303736b7930819f300d06092a864886f70d010101050003818d0030818902818100a78a1319a5e66fdb01fe1f07d311e817848ccd90231e649c56a6ca70a5463d93b5e7cb3118ce0da46a477141b761a856ba308a56fcc2a3097fb14375e019d1973894f42b55a13797b45bd3cf6d11e4fc88f060dff77f3bd8e8303678a82f3acf4fc850ca2ca918d51913eccc67ebcfbf29a5bda912aecf365c9c6861bbb284490203010001300d06092a864886f70d0101050500038181007a9ddf137d54897d06604b8bc27296c8b898204d167f3b98239fbc10f615a3becd8783cf67f1c08daaaa4bcabf42a6a1c98a8bad5d41d334e3a4b82cf1e0369c7eee9fa13f6020b4b0875fc9ef85fd3b1a8d60973d79c05e21655fc4c5ae8e5f9dfd1ef38e29df188c06a2e8f559d05a3d43df8a70cb2b18bbf589149e090a30"))
    {
      log.logError("Identify LocalAPK checkLocalApkInfo romApkSignatures do not equals RetApkInfo Signatures apkSignatures = " + apkSignatures);
      apkFile.delete();
      throw new ApkCheckException(11, "本地apk签名错误！");
    }
    // Equal versions pass; only a strictly newer APK version returns 2.
    if (PayDclManager.getPayVersion() < apkInfo.version)
    {
      log.logInfo("Identify LocalAPK Need update!");
      return 2;
    }
    log.logInfo("Identify LocalAPK PASS!");
    return 0;
  }

  /**
   * Returns the UI APK path when its first certificate matches, or null. Failures are reported by
   * null rather than by codes or exceptions.
   */
  public static String getAppUiApkFileName(Context context)
  {
    log.logInfo("Get AppUIAPKFileName enter");
    if (PayDclManager.resolveAppUiPackageName(context) == null)
    {
      log.logError("Get AppUIAPKFileName  initAppUIPackageName = null");
      return null;
    }
    String apkFullPath = ApkLoader.getUiApkFullPath(context);
    if (apkFullPath == null)
    {
      log.logInfo("Get AppUIAPKFileName apkFullPath = null");
      ApkLoader.retrieveUiApkFromAssets(context);
      apkFullPath = ApkLoader.getUiApkFullPath(context);
      if (apkFullPath == null)
      {
        log.logError("Get AppUIAPKFileName apkFullPath = null");
        return null;
      }
    }
    ApkInfo apkInfo = PayUtil.getApkInfo(context, apkFullPath, PayDclManager.getAppUiPackageName());
    // The signature text is built only when apkInfo and its signatures exist, and the equals below
    // repeats those same checks.
    String apkSignatures = ((apkInfo != null) && (apkInfo.signatures != null)) ? apkInfo.signatures[0].toCharsString() : null;
    log.logInfo("Get AppUIAPKFileName apkSignatures = " + apkSignatures);
    if ((apkInfo != null) && (apkInfo.signatures != null) && (apkSignatures.equals("3082022930820192a003020102020451402bbb300d06092a864886f70d01010505003058310f300d06035504061306343330303030310b3009060355040813027a6a310b300906035504071302687a3110300e060355040a1307736b796d6f6269310b3009060355040b1302636e310c300a06035504031303736b793020170d3133303331333037333331355a180f33303132303731343037333331355a3058310f300d06035504061306343330303030310b3009060355040813027a6a310b300906035504071302687a3110300e060355040a1307736b796d6f6269310b3009060355040b1302636e310c300a06035504031303736b7930819f300d06092a864886f70d010101050003818d0030818902818100a78a1319a5e66fdb01fe1f07d311e817848ccd90231e649c56a6ca70a5463d93b5e7cb3118ce0da46a477141b761a856ba308a56fcc2a3097fb14375e019d1973894f42b55a13797b45bd3cf6d11e4fc88f060dff77f3bd8e8303678a82f3acf4fc850ca2ca918d51913eccc67ebcfbf29a5bda912aecf365c9c6861bbb284490203010001300d06092a864886f70d0101050500038181007a9ddf137d54897d06604b8bc27296c8b898204d167f3b98239fbc10f615a3becd8783cf67f1c08daaaa4bcabf42a6a1c98a8bad5d41d334e3a4b82cf1e0369c7eee9fa13f6020b4b0875fc9ef85fd3b1a8d60973d79c05e21655fc4c5ae8e5f9dfd1ef38e29df188c06a2e8f559d05a3d43df8a70cb2b18bbf589149e090a30")))
    {
      log.logInfo("Get AppUIAPKFileName apkFullPath = " + apkFullPath);
      return apkFullPath;
    }
    log.logError("Get AppUIAPKFileName apkInfo null or apkSignatures error");
    // A file that fails parsing or the signature check is deleted, so the next call extracts it
    // again from the assets.
    new File(apkFullPath).delete();
    return null;
  }
}
