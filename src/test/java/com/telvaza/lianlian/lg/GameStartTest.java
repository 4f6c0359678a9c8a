/*
 * Checks that the manifest's launcher is the game's AppActivity and that Device.launchGame leaves
 * it resumed.
 */
package com.telvaza.lianlian.lg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

	@Test
	public void theManifestsLauncherIsTheGameAndItRuns() throws Exception {
		Activity game = Device.launchGame();
		assertEquals(AppActivity.class, game.getClass());
		assertTrue(game.isResumed());
	}
}
