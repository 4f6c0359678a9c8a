/*
 * Finds, unpacks and prunes plugin APK files, and loads two native libraries.
 * retrieveApkFromAssets and retrieveUiApkFromAssets copy a bundled APK out of the assets into
 * external storage or the app's files directory. getApkFileFullPath reads version numbers from the
 * file names in external storage, the files directory and the assets to choose which copy to use.
 * It returns null when the asset is newer, so a caller can extract it and ask again. Every
 * directory scan goes through getLatestFileFullPath, which also deletes each older match along
 * with its .dex sibling.
 */
package com.mellario.pay;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ApkLoader
{
  private static Logger log = Logger.create("[SkyPayApkLoad]");

  /**
   * Returns the directory the APK was copied into, not the file path, or null when the assets hold
   * no matching APK or every copy fails.
   */
  public static String retrieveApkFromAssets(Context context, String packageName)
  {
    log.logInfo("Retrieve ApkFromAssets enter");
    String assetsFileName = PayUtil.getAssetFileName(context, packageName);
    if (assetsFileName == null)
    {
      log.logError("Retrieve ApkFromAssets Assets do not have apk");
      return null;
    }
    log.logInfo("Retrieve ApkFromAssets AssetsFileName = " + assetsFileName);
    String sdCardPath = PayUtil.getSdCardPath();
    log.logInfo("Retrieve ApkFromAssets sdCardFullPath = " + sdCardPath);
    int sdFileVer = 0;
    if (sdCardPath != null)
    {
      // This scan deletes every matching external APK except the newest before anything is copied.
      String sdFileName = getLatestFileFullPath(sdCardPath + "Android/data/com.mellario.pay.app/plugins/", PayDclManager.getPluginPackageName());
      if (sdFileName != null)
      {
        // The version text is what follows the last underscore, with "apk", every v or V and every
        // dot removed. For example, "name_v1.2.3.apk" becomes "v1.2.3.apk", then "v1.2.3.", then
        // "1.2.3.", then "123".
        String sdVerText = sdFileName.replaceAll(".*_", "").replaceAll("apk", "").replaceAll("v|V", "").replaceAll("\\.", "");
        if (sdVerText != null)
          sdFileVer = PayUtil.toInt(sdVerText);
      }
    }
    log.logInfo("Retrieve ApkFromAssets sdFileVer = " + sdFileVer + ", sdCardFullPath = " + sdCardPath);
    // A version of 0 means there is no versioned external copy, and only then is the asset written
    // to external storage. If an external version already exists, or the write fails, control
    // falls through to the files directory.
    if ((sdFileVer == 0) && (sdCardPath != null))
    {
      String sdPath = sdCardPath + "Android/data/com.mellario.pay.app/plugins/";
      if (extractApkToDir(context, sdPath, false, assetsFileName))
      {
        log.logInfo("Retrieve ApkFromAssets return sdCardFullPath = " + sdPath);
        return sdPath;
      }
    }
    // The trailing separator is needed because extractApkToDir and getLatestFileFullPath build
    // file paths by plain string concatenation onto the directory.
    String romPath = context.getFilesDir().getAbsolutePath() + File.separator;
    log.logInfo("Retrieve ApkFromAssets romPath = " + romPath);
    if (extractApkToDir(context, romPath, true, assetsFileName))
    {
      log.logInfo("Retrieve ApkFromAssets return romPath = " + romPath);
      return romPath;
    }
    return null;
  }

  /**
   * With isDownLoad set, any versioned external copy is returned first, then any internal one.
   * Otherwise null is returned when the asset version beats both stored copies and
   * PayUtil.apkDownloaded is false. Failing that, the external copy wins ties. Example: asset 120,
   * internal 110, external 0 and the flag false give null; after extraction to external storage,
   * external 120 is returned.
   */
  private static String getApkFileFullPath(Context context, String fileName, boolean isDownLoad)
  {
    log.logInfo("Get ApkFileFullPath fileName = " + fileName + ", isDownLoad = " + isDownLoad);
    int assetsFileVer = 0;
    String sdCardPath = PayUtil.getSdCardPath();
    String sdFileName;
    int sdFileVer;
    if (sdCardPath != null)
    {
      sdFileName = getLatestFileFullPath(sdCardPath + "Android/data/com.mellario.pay.app/plugins/", fileName);
      sdFileVer = 0;
      if (sdFileName != null)
      {
        String sdVerText = sdFileName.replaceAll(".*_", "").replaceAll("apk", "").replaceAll("v|V", "").replaceAll("\\.", "");
        // Integer.parseInt throws NumberFormatException when the stripped text is not a plain
        // integer, and nothing in this method catches it.
        if (sdVerText != null)
          sdFileVer = Integer.parseInt(sdVerText);
      }
    }
    else
    {
      sdFileVer = 0;
      sdFileName = null;
    }
    log.logInfo("Get ApkFileFullPath sdFileName = " + sdFileName + ", sdFileVer = " + sdFileVer);
    int romFileVer = 0;
    String romFileName = null;
    // A null context leaves the internal and asset versions at 0, so only an external copy can be
    // returned.
    if (context != null)
    {
      String romPath = context.getFilesDir().getAbsolutePath() + File.separator;
      if (romPath != null)
      {
        romFileName = getLatestFileFullPath(romPath, fileName);
        if (romFileName != null)
        {
          String romVerText = romFileName.replaceAll(".*_", "").replaceAll("apk", "").replaceAll("v|V", "").replaceAll("\\.", "");
          if (romVerText != null)
            romFileVer = Integer.parseInt(romVerText);
        }
      }
    }
    log.logInfo("Get ApkFileFullPath romFileName = " + romFileName + ", romFileVer = " + romFileVer);
    String assetsFileName = null;
    if (context != null)
    {
      assetsFileName = PayUtil.getAssetFileName(context, fileName);
      if (assetsFileName != null)
      {
        String assetsVerText = assetsFileName.replaceAll(".*_", "").replaceAll("apk", "").replaceAll("v|V", "").replaceAll("\\.", "");
        if (assetsVerText != null)
          assetsFileVer = Integer.parseInt(assetsVerText);
      }
    }
    log.logInfo("Get ApkFileFullPath apkFileName = " + assetsFileName + ", apkFileVer = " + assetsFileVer);
    if (isDownLoad)
    {
      log.logInfo("Get ApkFileFullPath isReload = " + isDownLoad);
      if ((sdFileVer != 0) && (sdFileName != null))
      {
        log.logInfo("Get ApkFileFullPath reload sdFileName = " + sdFileName);
        return sdFileName;
      }
      if ((romFileVer != 0) && (romFileName != null))
      {
        log.logInfo("Get ApkFileFullPath reload romFileName = " + romFileName);
        return romFileName;
      }
    }
    log.logInfo("Get ApkFileFullPath SkyPayUtil.SDK_DOWNLOAD_APK = " + PayUtil.apkDownloaded);
    // The asset must be strictly newer than both stored copies, so a stored copy of equal version
    // is kept rather than re-extracted.
    if ((assetsFileVer > romFileVer) && (assetsFileVer > sdFileVer) && (!PayUtil.apkDownloaded))
    {
      log.logInfo("Get ApkFileFullPath need update apk from assets");
      return null;
    }
    // On a tie the external copy wins: external 120 and internal 120 return the external path.
    if ((sdFileVer > 0) && (sdFileVer >= romFileVer))
    {
      log.logInfo("Get ApkFileFullPath sdFileName = " + sdFileName);
      return sdFileName;
    }
    if (romFileVer > 0)
    {
      log.logInfo("Get ApkFileFullPath romFileName = " + romFileName);
      return romFileName;
    }
    // This is reached when no location holds a versioned file, or when the asset is newest but
    // apkDownloaded is set.
    return null;
  }

  public static String getApkFullPath(Context context, boolean isDownLoad)
  {
    log.logInfo("Get ApkFullPath enter isDownLoad = " + isDownLoad);
    return getApkFileFullPath(context, PayDclManager.getPluginPackageName(), isDownLoad);
  }

  /**
   * Returns dirPath plus the name of the highest-versioned file that starts with fileName and ends
   * in .apk, or null if there is none. Every other match is deleted as the scan goes. On a version
   * tie the file listed first is kept, and a match whose version is 0 is always deleted. A missing
   * directory gives a null list and returns null.
   */
  private static String getLatestFileFullPath(String dirPath, String fileName)
  {
    String latestFileName = null;
    log.logInfo("Get LatestFileFullPath enter dirPath = " + dirPath + ", fileName = " + fileName);
    String[] files = new File(dirPath).list();
    if ((files != null) && (files.length != 0))
    {
      int latestVer = 0;
      for (String name : files)
      {
        log.logInfo("Get LatestFileFullPath get file = " + name);
        if ((name.startsWith(fileName)) && (name.endsWith(".apk")))
        {
          int ver = PayUtil.toInt(name.replaceAll(".*_", "").replaceAll("apk", "").replaceAll("v|V", "").replaceAll("\\.", ""));
          // keep only the newest version, older ones are deleted
          if (latestVer < ver)
          {
            // On the first match latestFileName is still null, so deleteOldVersion returns without
            // deleting anything. After that it removes the previous leader whenever a newer file
            // appears.
            deleteOldVersion(dirPath, latestFileName);
            latestVer = ver;
            latestFileName = name;
          }
          else
          {
            deleteOldVersion(dirPath, name);
          }
        }
      }
      if (latestFileName != null)
        latestFileName = dirPath + latestFileName;
      log.logInfo("Get LatestFileFullPath latestFileName = " + latestFileName);
      return latestFileName;
    }
    log.logInfo("Get LatestFileFullPath dirPath = " + dirPath + " have no file");
    return latestFileName;
  }

  /**
     * 加载so库
     */
    public static void loadSo(Context context) {
        // liblocal.so is installed first, and libmylib.so only after it succeeds. The fallback
        // loads both libraries from the app's native lib directory. It loads nothing and reports
        // nothing when either file is missing there.
        log.logInfo("LoadSo enter!");

        // 先检查并安装两个so库
        boolean result = installSo(context, "local", 11680);
        if (result) {
            // The number is the exact byte length an installed copy must have to be loaded without
            // copying it again.
            result = installSo(context, "mylib", 12156);
        }
        log.logInfo("LoadSo System.load result = " + result);

        // 如果安装so失败，重新从应用lib目录中取
        if (!result) {
            // 获取so库的文件路径
            String soPath = context.getCacheDir().getParent() + File.separator
                    + "lib" + File.separator;
            String localSoName = soPath + "liblocal.so";
            String netSoName = soPath + "libmylib.so";
            log.logInfo("LoadSo localSoName = " + localSoName
                    + ", netSoName = " + netSoName);

            File localSo = new File(localSoName);
            File netSo = new File(netSoName);

            // 如果两个so文件都存在
            if (localSo.isFile() && netSo.isFile()) {
                log.logInfo("LoadSo load so success");
                System.load(localSoName);
                System.load(netSoName);
            } else {
                log.logInfo("LoadSo error file not exist");
            }
        }

    }

    /**
     * 安装so
     *
     * @param soName
     *            so名字
     * @param fileSize
     *            so大小
     */
    private static boolean installSo(Context context,
            String soName, int fileSize) {
        // Loads filesDir/lib<soName>.so. An existing file is accepted only when its length equals
        // fileSize; otherwise it is overwritten from the classpath resource of the same name. A
        // System.load failure raises UnsatisfiedLinkError, an Error that the catch (Exception)
        // blocks do not handle, so it propagates out.
        log.logInfo("Check AndInstallSo soName = " + soName
                + ", size = " + fileSize);
        // so库在文件目录中的路径
        String soFullName = "lib" + soName + ".so";
        String path = context.getFilesDir().getAbsolutePath() + File.separator
                + soFullName;
        log.logInfo("Check AndInstallSo soFullName = " + soFullName
                + ", soPath = " + path);
        File soFile = new File(path);
        // 如果对应路径的so库存在并合法
        if (soFile.isFile() && soFile.length() == fileSize) {
            System.load(path);
        } else {
            log.logInfo("Check AndInstallSo soPath = " + path
                    + " is not file or size error");
            InputStream is = PayUtil.class
                    .getResourceAsStream("/com/mellario/pay/plugin/common/"
                            + soFullName);
            if (is == null) {
                log.logWarn("Check AndInstallSo InputStream is null, path = /com/mellario/pay/plugin/common/"
                        + soFullName);
                return false;
            }

            // 创建文件
            File file = new File(path);
            // A wrong-size file that already exists is not deleted here; the FileOutputStream
            // below truncates it before the copy.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (Exception e) {
                    log.logException("Check AndInstallSo createNewFile error!", e);
                    return false;
                }
            }

            FileOutputStream fos = null;
            DataOutputStream dos = null;
            try {
                fos = new FileOutputStream(file);
                dos = new DataOutputStream(fos);

                byte[] buffer = new byte[512];
                int count = 0;

                // 开始复制so库
                while ((count = is.read(buffer)) != -1) {
                    dos.write(buffer, 0, count);
                }

                // The library is loaded only after the whole resource has been written. If the
                // copy fails, false is returned and the partial file stays behind; its wrong size
                // makes the next call copy it again.
                System.load(path);
            } catch (Exception e) {
                log.logException("Check AndInstallSo FileOutputStream error!", e);
                return false;
            } finally {
                // 关闭
                try {
                    // Each stream is closed in its own try, so a failure on one does not stop the
                    // others from closing. Close errors are only logged and do not change the
                    // result.
                    is.close();
                } catch (Exception e1) {
                    log.logException("Check AndInstallSo is.close() error!", e1);
                }
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (Exception e1) {
                        log.logException("Check AndInstallSo dos.close() error!",
                                e1);
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e1) {
                        log.logException("Check AndInstallSo fos.close() error!",
                                e1);
                    }
                }
            }
        }
        return true;
    }


  /**
   * Copies asset fileName to desDir/fileName and returns true on success. The asset is looked up
   * first in an assets subfolder, then at the root. A FileNotFoundException from the second open
   * is caught below and gives false. With isToRom, openFileOutput writes fileName into the files
   * directory, so desDir must be that directory for the created path and the written path to
   * match.
   */
  private static boolean extractApkToDir(Context context, String desDir, boolean isToRom, String fileName)
  {
    log.logInfo("Retrieve ApkFromAssets enter desDir = " + desDir + ", fileName = " + fileName + ", isToRom" + isToRom);
    boolean result= false;
    InputStream is = null;
    FileOutputStream fos = null;
    File file =null;
    try
    {
      try {
        is = context.getAssets().open("skypayfile/"+fileName);
      } catch (FileNotFoundException e1) {
        log.logWarn("there is no skypayfile!");
        is = context.getAssets().open(fileName);
      }
      log.logInfo("Retrieve ApkFromAssets getAssets InputStream = " + is);
      if (is == null) {
        log.logInfo("Retrieve ApkFromAssets result = " + result);
        return result;
      }
      DownloadFileUtil.createDir(desDir);
      file = new File(desDir + fileName);
      log.logInfo("Retrieve ApkFromAssets file.exists() = " + file.exists());
      if (file.exists())
      {
        log.logInfo("Retrieve ApkFromAssets file.delete()");
        file.delete();
      }
      file.createNewFile();
      if (!isToRom) {
        fos = new FileOutputStream(file);
      } else {
        fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
      }
      byte[] buffer = new byte[1024];
      do {
        int len = is.read(buffer);
        if (len <= 0) {
          break;
        }
        fos.write(buffer, 0, len);
      }
      while (true);
      result = true;
    }catch(IOException e){
      log.logException("Retrieve ApkFromAssets IOException e = ", e);
      // Removing the partial file keeps a later version scan from choosing it.
      if (file != null) {
        file.delete();
      }
    }finally {
      try {
        if (is != null) {
          is.close();
        }
        if (fos != null) {
          fos.close();
        }
      } catch (IOException e) {
        log.logException("Retrieve ApkFromAssets close error = ", e);
      }
    }
    log.logInfo("Retrieve ApkFromAssets result = " + result);
    return result;
  }


  /**
   * Works like retrieveApkFromAssets but for the UI package, and it writes only to the internal
   * files directory.
   */
  public static String retrieveUiApkFromAssets(Context context)
  {
    log.logInfo("Retrieve UiApkFromAssets enter");
    String assetsFileName = PayUtil.getAssetFileName(context, PayDclManager.getAppUiPackageName());
    if (assetsFileName == null)
    {
      log.logError("Retrieve UiApkFromAssets Assets do not have apk");
      return null;
    }
    log.logInfo("Retrieve UiApkFromAssets AssetsFileName = " + assetsFileName);
    String romPath = context.getFilesDir().getAbsolutePath() + File.separator;
    log.logInfo("Retrieve UiApkFromAssets romPath = " + romPath);
    if (extractApkToDir(context, romPath, true, assetsFileName))
    {
      log.logInfo("Retrieve UiApkFromAssets return romPath = " + romPath);
      return romPath;
    }
    return null;
  }

  /**
   * Does nothing when either argument is null. The first call from getLatestFileFullPath relies on
   * this.
   */
  private static void deleteOldVersion(String dirPath, String fileName)
  {
    log.logInfo("Delete OldVersion dirPath = " + dirPath + ", fileName = " + fileName);
    if ((dirPath == null) || (fileName == null))
      return;
    File apkFile = new File(dirPath + fileName);
    if (apkFile.exists())
    {
      log.logInfo("Delete OldVersion delete apk = " + dirPath + fileName);
      apkFile.delete();
    }
    File dexFile = new File(dirPath + fileName.replace(".apk", ".dex"));
    if (dexFile.exists())
    {
      log.logInfo("Delete OldVersion delete dex = " + dirPath + fileName.replace(".apk", ".dex"));
      dexFile.delete();
    }
  }

  /**
   * The download preference is off, so a newer asset makes this return null.
   */
  public static String getLocalApkFullPath(Context context)
  {
    log.logInfo("Get ApkFullPath enter");
    return getApkFileFullPath(context, PayDclManager.getPluginPackageName(), false);
  }

  /**
   * Scans the external folder as well, although retrieveUiApkFromAssets only writes to the files
   * directory.
   */
  public static String getUiApkFullPath(Context context)
  {
    log.logInfo("Get UiApkFullPath enter");
    return getApkFileFullPath(context, PayDclManager.getAppUiPackageName(), false);
  }
}
