/*
 * End-to-end Robolectric tests of the pay screen. Each test points the JVM proxy at a ChargeServer
 * on loopback, launches the game, opens the pay screen and waits for its dialog. It then checks
 * the dialog text, pay status 3, and the failed-case report the server received. Varying the held
 * plugin, the free storage and the network reaches codes 11, 1, 2 and 8.
 */
package com.mellario.pay.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;

import com.mellario.pay.Apks;
import com.telvaza.lianlian.lg.Device;

import charge.ChargeServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SkyPayActivityTest {
	private static final String	PAY_INFO	= "appId=300001&price=600";

	private File				held;
	private ChargeServer		server;

	@Before
	public void setUp() throws Exception {
		// This folder is where the server finds the apks it offers.
		held = Files.createTempDirectory("charge").toFile();
		server = new ChargeServer(0, held);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.port());
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Offers a version 3 plugin signed with the test key, and returns its size for the storage
	 * message.
	 */
	private long holdPlugin() throws Exception {
		File apk = new File(held, "com.mellario.pay.plugin_v3.apk");
		Files.copy(Apks.make(3, "com.mellario.pay.plugin").toPath(), apk.toPath());
		return apk.length();
	}

	private SkyPayActivity pay(Activity game) throws Exception {
		SkyPayActivity pay = Device.openPayScreen(game, PAY_INFO);
		Device.settle();
		return pay;
	}

	private void assertEnded(SkyPayActivity pay, int code, String message) throws Exception {
		// The most recent dialog must show exactly this message.
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(3, SkyPayActivity.getPayResult(pay).getmPayStatus());
		// The expected report carries the whole pay info string as the appId value and the app's
		// package name in the imei field.
		assertEquals("appId=" + PAY_INFO + "&imei=com.telvaza.lianlian.lg&errCode=" + code + "&errMsg=" + message,
				server.reports.poll(20, TimeUnit.SECONDS));
	}

	@Test
	public void theDownloadedPluginIsRefusedForItsKeyAndTheGameGetsStatus3() throws Exception {
		holdPlugin();
		Device.giveStorage();
		Activity game = Device.launchGame();
		SkyPayActivity pay = pay(game);

		// The download ran to completion before the check refused it.
		assertEquals("当前下载进度为100%", SkyPayActivity.getProgressText(pay).getText().toString());
		assertEnded(pay, 11, "本地apk签名错误！");
		// The refused download leaves the files dir empty.
		assertEquals(0, pay.getFilesDir().list().length);

		View action = SkyPayActivity.getActionButton(pay);
		assertEquals(View.VISIBLE, action.getVisibility());
		action.performClick();
		// Clicking the shown button returns the status, 3, as the result code and finishes the
		// screen.
		assertEquals(3, shadowOf(pay).getResultCode());
		assertTrue(pay.isFinishing());
	}

	@Test
	public void anAppTargetingAndroid7WritesTheDownloadToItsFilesToo() throws Exception {
		// Target SDK 24 is set on the application before the same refusal is expected.
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		holdPlugin();
		Device.giveStorage();
		assertEnded(pay(Device.launchGame()), 11, "本地apk签名错误！");
	}

	@Test
	public void noPluginOnTheServerEndsInCode1() throws Exception {
		// Nothing is held, so the check answer is empty and the screen ends with code 1.
		Device.giveStorage();
		assertEnded(pay(Device.launchGame()), 1, "获取更新信息失败，请稍后再试！");
	}

	@Test
	public void noFreeStorageEndsInCode2() throws Exception {
		// No giveStorage call, so Robolectric reports zero free space and the message carries the
		// apk's size.
		long size = holdPlugin();
		assertEnded(pay(Device.launchGame()), 2, "空间不足，需要空间：" + size
				+ ", 当前手机可用空间:0, sd卡可用空间：0，请清理空间再试！");
	}

	@Test
	public void noNetworkGoesToTheLocalPluginAndThereIsNone() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// With no active network the screen takes the offline branch and finds no local plugin.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEnded(pay(Device.launchGame()), 8, "本地没有支付插件，请连接网络后再试！");
	}
}
