/*
 * Makes no assertions. It gives the device real free space first so a download can fit, launches
 * the game, and returns after the first print when the payInfo property is absent. With the
 * property set, the screen is read through SkyPayActivity's static accessors after Device.settle,
 * and the button is clicked if it is showing.
 */
package com.telvaza.lianlian.lg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mellario.pay.sdk.SkyPayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the game under Robolectric; with -DpayInfo=... it then opens the pay screen as the game's native
 * side would, and prints what the screen shows and what comes back to the game.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		Device.giveStorage();
		Activity game = Device.launchGame();
		System.out.println("running: " + game.getClass().getName() + ", resumed = " + game.isResumed());
		String payInfo = System.getProperty("payInfo");
		if (payInfo == null) {
			return;
		}
		SkyPayActivity pay = Device.openPayScreen(game, payInfo);
		Device.settle();
		TextView tips = SkyPayActivity.getTipsView(pay);
		System.out.println("progress text: " + SkyPayActivity.getProgressText(pay).getText());
		// A hidden tips view prints as "(hidden)" instead of its prepared text.
		System.out.println("tips: " + (tips.getVisibility() == View.VISIBLE ? tips.getText() : "(hidden)"));
		// Assumes settle ended with a dialog; if none appeared, the shadow lookup gets null.
		System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		System.out.println("pay status: " + SkyPayActivity.getPayResult(pay).getmPayStatus());
		Button action = SkyPayActivity.getActionButton(pay);
		if (action.getVisibility() == View.VISIBLE) {
			action.performClick();
			ShadowActivity payShadow = shadowOf(pay);
			// Hands the pay screen's result code and data to the game's onActivityResult, matched
			// by the intent the game started.
			shadowOf(game).receiveResult(pay.getIntent(), payShadow.getResultCode(), payShadow.getResultIntent());
			System.out.println("clicked \"" + action.getText() + "\": the game receives result code "
					+ payShadow.getResultCode() + ", pay screen finishing = " + pay.isFinishing());
		}
	}
}
