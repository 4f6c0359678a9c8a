/*
 * Robolectric tests of PluginChecker, ApkLoader and PayUtil against real apks made by Apks. Each
 * test places plugin or pay-UI files in the app's files dir or packaged assets, then checks the
 * returned value or the refusal code and which files remain. The pinned codes are 1 when no plugin
 * exists, 10 for a file that is not an apk, and 11 for an apk whose key the checker refuses; a
 * refused file never survives.
 */
package com.mellario.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginCheckTest {
	private static final String	PLUGIN	= "com.mellario.pay.plugin";

	private Context				context;
	private File				files;

	@Before
	public void setUp() {
		// Each test gets a fresh application, so files and state from other tests are not seen.
		context = RuntimeEnvironment.getApplication();
		files = context.getFilesDir();
	}

	/**
	 * Returns the refusal code. fail throws an AssertionError, which this catch does not take, so
	 * a check that passes ends the test; the final return is only there because Java requires one.
	 */
	private int identifyExpectingRefusal() {
		try {
			PluginChecker.identifyLocalApk(context);
			fail("the plugin check did not refuse");
		} catch (ApkCheckException e) {
			return e.getCode();
		}
		return -1;
	}

	@Test
	public void identifyLocalApkFindsNoPluginWhenNoneIsAnywhere() throws Exception {
		assertEquals(1, PluginChecker.identifyLocalApk(context));
	}

	@Test
	public void aPluginInAssetsIsCopiedOutCheckedAndRefusedForItsKey() throws Exception {
		// The assets folder sits beside the files dir, and the apk goes under skypayfile, named
		// <package>_v<N>.apk.
		File assets = new File(files.getParentFile(), "assets");
		new File(assets, "skypayfile").mkdirs();
		Files.copy(Apks.make(1, PLUGIN).toPath(), new File(assets, "skypayfile/" + PLUGIN + "_v1.apk").toPath());
		context = Apks.withAssets(context, assets);

		// The packaged plugin is signed with a key the checker does not accept, so it is refused
		// with 11.
		assertEquals(11, identifyExpectingRefusal());
		// After the refusal no copy of the apk remains in the files dir.
		assertFalse(new File(files, PLUGIN + "_v1.apk").exists());
	}

	@Test
	public void aFileThatIsNoApkIsRefusedAndDeleted() throws Exception {
		File notApk = new File(files, PLUGIN + "_v4.apk");
		// A few text bytes with an apk name, so the version pattern matches but the archive cannot
		// be parsed.
		Files.write(notApk.toPath(), "no apk".getBytes());

		assertEquals(10, identifyExpectingRefusal());
		assertFalse(notApk.exists());
	}

	@Test
	public void ofSeveralVersionsOnDiskTheNewestIsKept() throws Exception {
		File older = new File(files, PLUGIN + "_v2.apk");
		File newer = new File(files, PLUGIN + "_v5.apk");
		Files.copy(Apks.make(2, PLUGIN).toPath(), older.toPath());
		Files.copy(Apks.make(5, PLUGIN).toPath(), newer.toPath());
		// Fills PayDclManager's static plugin name before the lookup runs.
		PayDclManager.resolvePluginPackageName(context);

		// Of _v2 and _v5 the path of _v5 comes back, and the older file is deleted from disk.
		assertEquals(newer.getPath(), ApkLoader.getLocalApkFullPath(context));
		assertFalse(older.exists());
		assertTrue(newer.exists());
	}

	@Test
	public void getApkInfoTakesVersionCodeFromTheNameAndTheRestFromTheApk() throws Exception {
		File apk = new File(files, PLUGIN + "_v7.apk");
		// The file is named _v7 but the apk inside is built as version 3, which separates the two
		// fields.
		Files.copy(Apks.make(3, PLUGIN).toPath(), apk.toPath());
		// The keystore is PKCS12 despite its .jks name; it holds the key the apk script signs
		// with.
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(new File(Apks.DIR, "throwaway.jks")), "throwaway".toCharArray());

		ApkInfo info = PayUtil.getApkInfo(context, apk.getPath(), PLUGIN);
		assertEquals(7, info.versionCode);
		assertEquals(3, info.version);
		// Signature equality compares the encoded certificate bytes, so this expects exactly one
		// signer, that key.
		assertArrayEquals(new Signature[] { new Signature(keys.getCertificate("throwaway").getEncoded()) },
				info.signatures);
	}

	@Test
	public void aPayUiApkSignedWithAnotherKeyIsRefusedAndDeleted() throws Exception {
		payUiApkIsRefusedAndDeleted();
	}

	@Test
	public void anAppTargetingAndroid7CopiesThePayUiApkOutToo() throws Exception {
		// Target SDK 24 is set on the application info before the same refusal is checked again.
		context.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		payUiApkIsRefusedAndDeleted();
	}

	private void payUiApkIsRefusedAndDeleted() throws Exception {
		String appUi = "com.mellario.pay.appui";
		File assets = new File(files.getParentFile(), "assets");
		new File(assets, "skypayfile").mkdirs();
		Files.copy(Apks.make(1, appUi).toPath(), new File(assets, "skypayfile/" + appUi + "_v1.apk").toPath());
		context = Apks.withAssets(context, assets);

		// A pay-UI apk with a refused key gives no file name, and its copy in the files dir is
		// gone.
		assertNull(PluginChecker.getAppUiApkFileName(context));
		assertFalse(new File(files, appUi + "_v1.apk").exists());
	}
}
