/*
 * Pay screen: it takes the pay info from its intent, builds a progress UI in code, and then takes
 * one of two paths. With a network it downloads the plugin on a worker thread; without one it goes
 * straight to the local plugin. Outcomes reach the DownloadHandler as messages: 2 after a finished
 * download, or 3 for any download or check failure, with the error code in arg1 and the text in
 * obj. Static accessors expose the views and state to code outside the class, such as the tests,
 * and ErrorClickListener returns the PayResult status as the result code and closes the screen.
 */
package com.mellario.pay.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellario.pay.ApkCheckException;
import com.mellario.pay.ApkDownloader;
import com.mellario.pay.ApkLoader;
import com.mellario.pay.ConvertUtil;
import com.mellario.pay.DownloadException;
import com.mellario.pay.DownloadHandler;
import com.mellario.pay.Logger;
import com.mellario.pay.PayDclManager;
import com.mellario.pay.PluginChecker;
import com.mellario.pay.StartTimer;

/**
 * 支付界面：检查更新、下载支付插件、校验后交给插件支付
 */
public class SkyPayActivity extends Activity {
	/**
	 * Intent extra key for the pay info string; Device.openPayScreen fills it under this key.
	 */
	public static final String	EXTRA_PAY_INFO	= "payInfo";

	private static Logger		log				= Logger.create("[SkyPayActivity]");

	private ProgressBar			mProgressBar;
	private TextView			mProgressText;
	private TextView			mTipsView;
	private Button				mActionButton;
	private DownloadHandler		mHandler;
	private String				mPayInfo;
	/**
	 * The status starts at 0; whatever it holds when the error button is clicked becomes the
	 * activity's result code.
	 */
	private PayResult			mPayResult		= new PayResult();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.logInfo("Create PayActivity enter");
		// SdkCallsTest shows the time is stored as a decimal string.
		StartTimer.saveTimestamp(this, System.currentTimeMillis());
		mPayInfo = getIntent().getStringExtra(EXTRA_PAY_INFO);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// 16 dp in pixels; at xhdpi's factor of 2 (10 dp gives 20 px in SdkCallsTest) the padding
		// is 32 px.
		int padding = ConvertUtil.dpToPx(this, 16);
		layout.setPadding(padding, padding, padding, padding);

		mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		// A maximum of 100 lets the progress be set directly as a percentage.
		mProgressBar.setMax(100);
		layout.addView(mProgressBar, LinearLayout.LayoutParams.MATCH_PARENT, ConvertUtil.dpToPx(this, 24));

		mProgressText = new TextView(this);
		mProgressText.setText("正在检查支付插件更新……");
		layout.addView(mProgressText);

		mTipsView = new TextView(this);
		mTipsView.setText("支付插件已下载完成，正在启动支付……");
		// Built now but kept hidden, so it takes no space until something makes it visible.
		mTipsView.setVisibility(View.GONE);
		layout.addView(mTipsView);

		mActionButton = new Button(this);
		mActionButton.setText("返回");
		// Hidden until an error path shows it; ErrorClickListener is the click handler written for
		// it.
		mActionButton.setVisibility(View.GONE);
		layout.addView(mActionButton);

		setContentView(layout);

		// Created before the worker thread starts, because that thread posts its results to this
		// handler.
		mHandler = new DownloadHandler(this);
		// 下载前需要插件包名
		PayDclManager.resolvePluginPackageName(this);
		if (PluginChecker.isNetworkConnected(this)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Only DownloadException is caught. A normal return is followed by message
						// 2, and a caught failure becomes message 3 carrying its code and text.
						ApkDownloader.downloadApk(SkyPayActivity.this, mHandler, true);
						mHandler.sendEmptyMessage(2);
					} catch (DownloadException e) {
						log.logError("Create PayActivity download error = " + e.getMessage());
						mHandler.obtainMessage(3, e.getCode(), 0, e.getMessage()).sendToTarget();
					}
				}
			}).start();
		} else {
			// Offline path: it runs synchronously on the main thread with isDownLoad false, which
			// is passed on to ApkLoader.getApkFullPath.
			startPay(this, this, false);
		}
	}

	/**
	 * 校验本地插件并交给插件支付，出错时按下载出错处理
	 */
	public static void startPay(SkyPayActivity activity, Context context, boolean isDownLoad) {
		log.logInfo("Start Pay enter isDownLoad = " + isDownLoad);
		try {
			// The codes traced in the body: 1 means no plugin anywhere and becomes error 8. 2
			// means load the apk first. Any other value goes straight to the plugin already
			// loaded. identifyLocalApk can also refuse by throwing, for example code 10 for a
			// non-apk file or 11 for a wrong key (per PluginCheckTest).
			int result = PluginChecker.identifyLocalApk(context);
			log.logInfo("Start Pay identifyLocalApk = " + result);
			if (result == 1) {
				throw new ApkCheckException(8, "本地没有支付插件，请连接网络后再试！");
			}
			if (result == 2) {
				// Only ApkCheckException is caught below, so an unchecked failure while loading is
				// not turned into message 3.
				PayDclManager.loadPlugin(context, ApkLoader.getApkFullPath(context, isDownLoad));
			}
			// The pay info comes from the activity instance, while the checks and the loading use
			// the context argument.
			PayDclManager.startPay(activity, activity.mPayInfo);
		} catch (ApkCheckException e) {
			log.logError("Start Pay error = " + e.getMessage());
			// Same message shape as a download failure, so the handler sees both kinds of error
			// alike.
			activity.mHandler.obtainMessage(3, e.getCode(), 0, e.getMessage()).sendToTarget();
		}
	}

	public static void showMessageDialog(SkyPayActivity activity, String message, String buttonText,
			DialogInterface.OnClickListener listener) {
		log.logInfo("Show MessageDialog enter message = " + message);
		// One positive button only; the dialog is shown at once and the listener is called with
		// the button's click.
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(buttonText, listener).show();
	}

	public static Logger getLogger() {
		return log;
	}

	/**
	 * These static accessors reach into a given instance; getContext simply returns the activity
	 * itself.
	 */
	public static ProgressBar getProgressBar(SkyPayActivity activity) {
		return activity.mProgressBar;
	}

	public static TextView getProgressText(SkyPayActivity activity) {
		return activity.mProgressText;
	}

	public static Button getActionButton(SkyPayActivity activity) {
		return activity.mActionButton;
	}

	public static TextView getTipsView(SkyPayActivity activity) {
		return activity.mTipsView;
	}

	public static Context getContext(SkyPayActivity activity) {
		return activity;
	}

	public static String getPayInfo(SkyPayActivity activity) {
		return activity.mPayInfo;
	}

	public static PayResult getPayResult(SkyPayActivity activity) {
		return activity.mPayResult;
	}

	/**
	 * 出错后点击按钮：把支付状态返回给调用者并关闭界面
	 */
	public class ErrorClickListener implements View.OnClickListener {
		/**
		 * Passed to setResult as the result data, unchanged and possibly null.
		 */
		private Intent	mData;

		public ErrorClickListener(Intent data) {
			mData = data;
		}

		@Override
		public void onClick(View v) {
			log.logInfo("Error Click enter payStatus = " + mPayResult.getmPayStatus());
			// The result code is the pay status itself; SkyPayActivityTest sees 3 after a refused
			// plugin.
			setResult(mPayResult.getmPayStatus(), mData);
			finish();
		}
	}
}
