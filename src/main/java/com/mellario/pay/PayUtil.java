/*
 * Groups static helpers used by the payment code: parsing numbers, reading an APK's package info
 * with a version taken from its file name, locating asset files by name prefix, resolving resource
 * ids, hashing files and measuring free storage. Most methods log their entry and result through a
 * shared Logger and turn failures into null or zero rather than throwing. The asset name lookup
 * keeps a static cache for the whole process.
 */
package com.mellario.pay;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class PayUtil {
	private static Logger log = Logger.create("[SkyPayUtil]");
	
	/**
	 * Created lazily on the first lookup and never cleared, with the requested prefixes as keys.
	 */
	private static Map<String, String> fileNameCache = null;
	
	public static boolean apkDownloaded = false;
	
	/**
	 * Returns 0 for null or non-numeric input, so a real 0 cannot be told apart from a failure.
	 */
	public static int toInt(String str){
		log.logInfo("ToInt str = " + str);
		int iRet = 0;
		try{
			if (str != null){
				iRet = Integer.parseInt(str);
			}
		}catch(NumberFormatException e){
			log.logError("ToInt NumberFormatException e = " + e);
		}
		
		return iRet;
	}
	
	public static ApkInfo getApkInfo(Context ctx,String path,String filter) {
		log.logInfo("Get LocalApkInfo filePath = " + path);
		
		if (ctx == null){
			log.logError("Get LocalApkInfo context is null");
			return null;
		}
		
		ApkPackageParser parser = new ApkPackageParser(ctx);
		ApkInfo apkInfo = null;

		try {
			int flags = 1;
			
			apkInfo = parser.parsePackage(path, flags);
			if (apkInfo == null) {
				log.logWarn("packageParser changed, can not use packageParser");
				apkInfo = ApkArchiveReader.readApkInfo(ctx, path);
			}
			
			// 从文件名中解析版本号
			int nameStart = path.indexOf(filter);
			String sVer = path.substring(nameStart);
			
			if(sVer!=null){
				sVer = sVer.replaceAll(".*_", "");
				sVer = sVer.replaceAll("apk", "");
				sVer = sVer.replaceAll("v|V", "");
				sVer = sVer.replaceAll("\\.", "");
			
	
				apkInfo.versionCode = toInt(sVer);
			}
			else{
				log.logError("Get LocalApkInfo getApkVer error");
			}
		} catch (Exception e) {
			log.logException("Get LocalApkInfo getApkInfo error = ", e);
		}

		return apkInfo;
	}
	
	public static String getSdCardPath(){
		log.logInfo("Get SdCardPath enter");
		
		String sdCardPath = null;
        boolean exist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (exist) {
        	// Ends with a separator so callers can append a file name directly, while null means
        	// storage is not mounted.
        	sdCardPath = Environment.getExternalStorageDirectory() + File.separator;
        }
        
        log.logInfo("Get SdCardPath sdCardPath = " + sdCardPath);
        
		return sdCardPath;
	}
	
	public static String getAssetFileName(Context context, String strFileName) {
		log.logInfo("Get FileFromSkyPayFile enter fileName = " + strFileName);
		
		if(fileNameCache == null){
			fileNameCache =  new HashMap<String, String>();
		}
		// A stored null reads back as null, so prefixes with no match are searched again on every
		// call.
		String retFileName = fileNameCache.get(strFileName);
		if(retFileName != null){
			log.logInfo("Get FileFromAssets saveFileName = " + retFileName);
			return retFileName;
		}
		
		String[] fileList = null;
		try {
			// Files are looked up in the skypayfile asset folder first, falling back to the asset
			// root only when that folder lists nothing.
			fileList = context.getAssets().list("skypayfile");
			if(fileList == null || fileList.length == 0){
				log.logWarn("there is no skypayfile!");
				fileList = context.getAssets().list("");
			}
	    }  catch (IOException e) {
	    	log.logException("Get FileFromAssets getAssets().list error = ", e);
	    }
		
		if(fileList == null || fileList.length == 0){
			log.logWarn("Get FileFromAssets fileList is null or fileList.length=0");
			return null;
		}
 
	    retFileName = null;
	    for(String fileName : fileList){
	    	log.logInfo("Get FileFromAssets fileList fileName = " + fileName);
	    	// The first name starting with the prefix wins, in the order the asset listing returns
	    	// them.
	    	if(fileName.startsWith(strFileName)){
	    		retFileName = fileName;
	    		break;
	    	}	    	
	    }
	    
	    fileNameCache.put(strFileName, retFileName);
	    
	    log.logInfo("Get FileFromAssets retFileName = " + retFileName);
	    
	    return retFileName;
	}
	
	private static final char[] HEX_CHARS = {'0','1','2',
		'3','4','5',
		'6','7','8',
		'9','A','B',
		'C','D','E',
		'F'};
		
		public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte tmp : b) {
			// Writes the high nibble first with upper-case digits, so byte 0x3F gives "3F".
			sb.append(HEX_CHARS[(tmp & 0xF0 )>>>4]);
			sb.append(HEX_CHARS[tmp & 0x0F]);
		}
		return sb.toString();
	}
	
	public static int getResourceId(Context ctx, String key){
		log.logInfo("Get ResourcesID enter id = " + key);
		
		Resources resources = ctx.getResources();  
        String pkName = ctx.getPackageName();      
        // The key needs at least three dot-separated parts, such as R.drawable.icon, which is read
        // as type drawable and name icon, and fewer parts throw. getIdentifier returns 0 when
        // nothing matches.
        String[] arrayString = key.split("\\.");
		int result = resources.getIdentifier(arrayString[2], arrayString[1], pkName);
		
		return result;
	}
	
	@SuppressWarnings("deprecation")
	public static long getAvailRomSize() {
		log.logInfo("Get AvailRomSize enter");
		
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		
		// Both factors are longs, so the byte count is not limited to int range on large
		// partitions.
		long availRomSize = availableBlocks * blockSize;
		
		log.logInfo("Get AvailRomSize availRomSize = " + availRomSize);
		
		return availRomSize;
	}
	
	public static String getMd5FromFile(String filename) {
		log.logInfo("Get Md5FromFile enter filename = " + filename);

		String retStrMd5 = null;
		
		try {
			byte[] bytes = new byte[1024];

			InputStream is = new FileInputStream(filename);
			MessageDigest md = MessageDigest.getInstance("MD5");

			int read = 0;
			// Reads in 1 KB chunks until end of stream, and on any exception the result stays
			// null.
			while ((read = is.read(bytes)) > 0) {
				md.update(bytes, 0, read);
			}

			is.close();

			retStrMd5 = toHexString(md.digest());
		} catch (Exception e) {
			log.logException("Get Md5FromFile Exception error = ", e);
		}
		
		return retStrMd5;
	}
	
	@SuppressWarnings("deprecation")
	public static long getAvailSdcardSize() {
		log.logInfo("Get AvailSdcardSize enter");
		
		long availSdcardSize = 0;
		// Returns 0 when no storage is mounted, the same value as for a full card.
		String sdCardPath = getSdCardPath();
		if(sdCardPath == null){
			log.logError("Get AvailSdcardSize sdCardPath is null");
		}
		else{
			String sdcardStatus = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(sdcardStatus)){
				File path = Environment.getExternalStorageDirectory();
				
		        StatFs sf = new StatFs(path.getPath());
		        
		        long blockSize = sf.getBlockSize();
		        long availCount = sf.getAvailableBlocks();
		        
		        availSdcardSize = availCount * blockSize;
		    }
			else{
				log.logError("Get AvailSdcardSize have no sdcard!");
			}
			log.logInfo("Get AvailSdcardSize availSdcardSize = " + availSdcardSize);
		}
		
	    return availSdcardSize;
	}
}
