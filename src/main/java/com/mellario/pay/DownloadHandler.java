/*
 * Applies download events to SkyPayActivity's views on the Handler's thread. what=1 sets the
 * progress bar and the percentage text from arg1. what=2 hides the bar, shows the action button
 * and tips, sets PayUtil.apkDownloaded and starts payment. what=3 sets the pay status to 3, shows
 * the error text in a dialog and uploads the error code through StartTimer.uploadFailedCase.
 */
package com.mellario.pay;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.mellario.pay.sdk.SkyPayActivity;

public class DownloadHandler extends Handler {
	
	/**
	 * The activity whose views are updated; the handler holds a strong reference to it for as long
	 * as the handler exists.
	 */
	final SkyPayActivity activity;

	/**
	 * The no-argument Handler constructor binds to the looper of the constructing thread, so
	 * messages run there.
	 */
	public DownloadHandler(SkyPayActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		SkyPayActivity.getLogger().logInfo("DownLoadCb handleMessage enter msg.what = " + msg.what);
		super.handleMessage(msg);
		switch (msg.what) {
		// arg1 is a percentage from 0 to 100, as computed in DownloadFileUtil.writeTempFromStream.
		case 1:// 更新进度

			int newPro = msg.arg1;

			SkyPayActivity.getProgressBar(activity).setProgress(newPro);

			SkyPayActivity.getProgressText(activity).setText("当前下载进度为" + newPro + "%");

			break;

		case 2:// 下载完成
			SkyPayActivity.getProgressBar(activity).setVisibility(View.GONE);
			SkyPayActivity.getActionButton(activity).setVisibility(View.VISIBLE);
			SkyPayActivity.getTipsView(activity).setVisibility(View.VISIBLE);

			PayUtil.apkDownloaded = true;
			// 支付
			SkyPayActivity.startPay(activity, SkyPayActivity.getContext(activity),true);

			break;

		case 3:// 下载出错
			int errcode = msg.arg1;
			// For errors, arg1 carries the DownloadException code and obj carries its message
			// text.
			String errmsg = (String) msg.obj;

			SkyPayActivity.getPayResult(activity).setmPayStatus(3);

			SkyPayActivity.getProgressBar(activity).setVisibility(View.GONE);
			SkyPayActivity.getActionButton(activity).setOnClickListener(activity.new ErrorClickListener(null));

			SkyPayActivity.showMessageDialog(activity, errmsg, "确定", null);
			StartTimer.uploadFailedCase(SkyPayActivity.getContext(activity), SkyPayActivity.getPayInfo(activity), SkyPayActivity.getContext(activity).getPackageName(), errcode,
					errmsg);

			break;

		default:
			SkyPayActivity.getLogger().logInfo("DownLoadCb handleMessage default msg.what = " + msg.what);
			break;
		}
	}

}
