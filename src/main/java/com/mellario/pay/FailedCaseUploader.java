/*
 * Runnable that reports one failure when run. It builds a query string from appId, imei, errCode
 * and errMsg and hands it to a new HttpDownloader for upload, so the work happens on whichever
 * thread calls run.
 */
package com.mellario.pay;

import android.content.Context;

/**
 * 上传失败案例
 */
public class FailedCaseUploader implements Runnable {
	private static Logger	log	= Logger.create("[SkyPayFailedCase]");

	private Context			context;
	private String			appId;
	private int				errCode;
	private String			errMsg;
	private String			imei;

	public FailedCaseUploader(Context context, String appId, int errCode, String errMsg, String imei) {
		this.context = context;
		this.appId = appId;
		this.errCode = errCode;
		this.errMsg = errMsg;
		this.imei = imei;
	}

	@Override
	public void run() {
		log.logInfo("Upload FailedCase run errCode = " + errCode);
		// Pairs keep this order in the report. SdkCallsTest shows buildQuery drops null and empty
		// values, so a missing imei or message leaves out its whole pair.
		String report = MerchantSigner.buildQuery("appId", appId, "imei", imei, "errCode", errCode, "errMsg", errMsg);
		new HttpDownloader(context).uploadErrorFile(report);
	}
}
