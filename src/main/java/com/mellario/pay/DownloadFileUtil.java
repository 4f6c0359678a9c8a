/*
 * Writes a network stream to disk through a temporary file while sending progress to a Handler,
 * and checks a stored file against an expected length and MD5. writeFileFromStream is the entry
 * point: it rejects a null stream, has writeTempFromStream copy the data to <name>.temp, and then
 * renames that file onto the final name with replaceFile. Callers run verifyFile separately,
 * either after a write or to test a copy that is already stored. Failures surface as
 * DownloadException with code 3 for no stream, 4 for a write error, and 5 to 7 for a missing file,
 * a wrong length or a wrong MD5.
 */
package com.mellario.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DownloadFileUtil {
	private static Logger		log	= Logger.create("[DownloadUtil]");

	/**
	 * 创建文件目录
	 * 
	 * @param dir
	 */
	public static File createDir(String dir) {
		log.logInfo("Create Dir enter dirName = " + dir);
		File file = new File(dir);
		// An existing directory is returned untouched; mkdirs also creates any missing parent
		// directories.
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * 文件流写文件
	 * 
	 * @param destDir
	 * @param isToRom
	 * @param fileName
	 * @param inputStream
	 * @param totalLength
	 * @param handler
	 * @throws DownloadException
	 */
	public static void writeTempFromStream(Context context, String destDir, Boolean isToRom, String fileName,
			InputStream inputStream, long totalLength, Handler handler) throws DownloadException {
		log.logInfo("Write TempFileFromInputStream destDir = " + destDir + ", fileName = " + fileName);

		FileOutputStream outputStream = null;
		// Errors from the copy and from the close are collected here and thrown once after the
		// finally block, so the stream is always closed first; a close failure replaces any
		// earlier copy error.
		DownloadException exception = null;

		try {
			createDir(destDir);
			File saveFile = new File(destDir + fileName);
			// Any file left from an earlier attempt is removed, so the write starts from an empty
			// file.
			if (saveFile.exists())
				saveFile.delete();
			saveFile.createNewFile();
			if (isToRom) {
				log.logInfo("Write TempFileFromInputStream isToRom = " + isToRom);
				// openFileOutput takes only the bare file name and writes into the app's private
				// files directory, which is where ApkDownloader's romPath points.
				outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			} else {
				outputStream = new FileOutputStream(saveFile);
			}
			byte[] buf = new byte[2048];
			int readLenth = -1;
			// addLenth counts the bytes since the last progress message and is reset after each
			// send; curLength is the running total.
			int addLenth = 0;
			long curLength = 0;
			while ((readLenth = inputStream.read(buf)) != -1) {
				outputStream.write(buf, 0, readLenth);
				curLength += readLenth;
				addLenth += readLenth;
				log.logInfo("Write TempFileFromInputStream readLenth = " + readLenth + ",addLenth = " + addLenth);
				// A progress message is sent only after at least 10 KB since the last one, or once
				// the total reaches totalLength, and never when handler is null; e.g. with full
				// 2048-byte reads, the fifth read brings addLenth to 10240 and triggers a message.
				if ((addLenth < 10 * 1024 && curLength < totalLength) || handler == null) {
					continue;
				}
				addLenth = 0;
				// 通过handler传递下载进度
				Message myMessage = new Message();
				myMessage.what = 1;
				// Percentage of totalLength; e.g. 51200 of 204800 bytes gives 25. With a
				// totalLength of 0 this divides by zero, and the catch turns that into code 4.
				myMessage.arg1 = (int) (100 * curLength / totalLength);
				handler.sendMessage(myMessage);
			}
			outputStream.flush();
		} catch (Exception e) {
			log.logException("Write TempFileFromInputStream save file failed!!!", e);
			exception = new DownloadException(4, "下载文件失败：写文件异常，请稍后再试！:"
					+ e.getMessage());
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
					log.logException("Write TempFileFromInputStream close outputStream failed!!!", e);
					exception = new DownloadException(4,
							"下载文件失败：写文件异常，请稍后再试！:" + e.getMessage());
				}
			}
		}

		if (exception != null) {
			throw exception;
		}
	}

	/**
	 * 校验网络文件完整性
	 * 
	 * @param fileFullName
	 * @param length
	 * @param md5
	 * @throws DownloadException
	 */
	public static void verifyFile(String fileFullName, long length, String md5) throws DownloadException {
		log.logInfo("Check FileEntire enter fileFullName = " + fileFullName);

		// A null name or a null md5 gets the same code 5 as a missing file.
		if (fileFullName == null || md5 == null) {
			throw new DownloadException(5, "检查文件异常：文件不存在，请稍后再试！");
		}

		File file = new File(fileFullName);
		if (!file.exists()) {
			log.logError("Check FileEntire " + fileFullName + " is not exists");
			throw new DownloadException(5, "检查文件异常：文件不存在，请稍后再试！");
		}
		// A length of 0 skips the size check and leaves only the existence check and the MD5
		// check.
		if (length != 0 && file.length() != length) {
			log.logError("Check FileEntire file length error = " + file.length());
			throw new DownloadException(6, "检查文件异常：文件长度不符，请稍后再试！");
		}
		if (md5 != null) {
			String fileMd5 = PayUtil.getMd5FromFile(fileFullName);
			log.logInfo("Check FileEntire fileMd5 = " + fileMd5 + ", md5 = " + md5);
			// The comparison is exact and case-sensitive, so the expected MD5 must be in the same
			// text form that PayUtil.getMd5FromFile returns.
			if (!fileMd5.equals(md5)) {
				log.logError("Check FileEntire save download md5 error!!!");
				throw new DownloadException(7, "检查文件异常：md5不符，请稍后再试！");
			}
		}
	}

	/**
	 * 替换文件
	 * 
	 * @param srcFileFullName
	 * @param destFileFullName
	 * @return
	 */
	private static boolean replaceFile(String destFileFullName, String srcFileFullName) {
		boolean result = true;
		log.logInfo("Replace File from " + srcFileFullName + " to " + destFileFullName);

		File destFile = new File(destFileFullName);
		File srcFile = new File(srcFileFullName);
		// Returns false when there is no source file; otherwise the destination is deleted first,
		// and the result is whatever renameTo reports.
		if (!srcFile.exists()) {
			result = false;
		} else {
			if (destFile.exists()) {
				destFile.delete();
			}
			result = srcFile.renameTo(destFile);
		}

		return result;
	}

	/**
	 * 文件流写文件
	 * 
	 * @param destDir
	 * @param isToRom
	 * @param fileName
	 * @param inputStream
	 * @param totalLength
	 * @param handler
	 * @throws DownloadException
	 */
	public static void writeFileFromStream(Context context, String destDir, Boolean isToRom, String fileName,
			InputStream inputStream, long totalLength, Handler handler) throws DownloadException {
		log.logInfo("Write FileFromInputStream enter destDir = " + destDir + ", fileName = " + fileName);

		// 判断流是否为空
		if (inputStream == null) {
			log.logError("Write FileFromInputStream inputStream is null!");
			throw new DownloadException(3, "下载文件失败：获取不到源数据，请稍后再试！");
		}

		// 写临时文件后重命名
		writeTempFromStream(context, destDir, isToRom, fileName + ".temp", inputStream, totalLength, handler);
		// Writing under a .temp name first means the final name only appears after a complete
		// write; verifyFile, which the caller runs afterwards, confirms that the rename produced
		// the expected file.
		replaceFile(destDir + fileName, destDir + fileName + ".temp");

		log.logInfo("Write FileFromInputStream finish");
	}
}
