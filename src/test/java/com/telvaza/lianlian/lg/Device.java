/*
 * Test helper that plays the host. giveStorage makes Robolectric report this machine's real free
 * space for the data directory. launchGame starts whichever activity the manifest names as
 * launcher. openPayScreen has the game start the pay screen for a result and builds the recorded
 * intent into a live SkyPayActivity. settle pumps the main looper until a dialog appears. Tests
 * call giveStorage before opening the pay screen when a download must fit, and settle after
 * openPayScreen.
 */
package com.telvaza.lianlian.lg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.mellario.pay.sdk.SkyPayActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The host's part of a run: the phone's storage, the game's start and its call into the pay screen. */
public class Device {

	/** Free space in the data directory as this machine has it (Robolectric reports none until told). */
	public static void giveStorage() {
		Context context = RuntimeEnvironment.getApplication();
		// Usable bytes divided by the block size give a block count; for example 8,192,000 bytes
		// over 4,096-byte blocks is 2,000.
		int blocks = (int) (context.getFilesDir().getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		// Total, free and available blocks are all set to that same count.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
	}

	/** Starts the activity that the manifest names as launcher. */
	public static Activity launchGame() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		// Needs a launcher activity in the manifest; otherwise launch is null and the next line
		// throws.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(
				Activity.class);
		// setup drives the activity through create, start and resume.
		return Robolectric.buildActivity(launcher, launch).setup().get();
	}

	/** Opens the pay screen from the game, as the game's native side does. */
	public static SkyPayActivity openPayScreen(Activity game, String payInfo) {
		game.startActivityForResult(new Intent(game, SkyPayActivity.class).putExtra(SkyPayActivity.EXTRA_PAY_INFO,
				payInfo), 1);
		// Robolectric only records the start, so the intent is taken back here and the activity is
		// built by hand.
		Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
		// onCreate runs inside setup, which starts the download thread or the offline check at
		// once.
		return Robolectric.buildActivity(SkyPayActivity.class, started).setup().get();
	}

	/** Runs the main looper until the pay screen shows its dialog, or 60 s have passed. */
	public static void settle() throws InterruptedException {
		long deadline = System.currentTimeMillis() + 60000;
		do {
			// Runs the tasks the worker thread has posted, including handler messages, on the main
			// looper.
			shadowOf(Looper.getMainLooper()).idle();
			// The pause gives the worker thread time to advance between idles.
			Thread.sleep(20);
		} while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < deadline);
		// One last idle runs whatever was posted while the dialog was being shown.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
