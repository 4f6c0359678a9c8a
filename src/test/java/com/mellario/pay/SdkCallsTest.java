/*
 * Robolectric tests of the small SDK helpers: a failed-case upload reaching ChargeServer through
 * the JVM's HTTP proxy properties, the saved start time, MerchantSigner's query and signature
 * formats, ConvertUtil's key-value parsing and dp conversion, resource lookup by name, and Logger
 * appending lines to a file on external storage.
 */
package com.mellario.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import charge.ChargeServer;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {
	private final Context	context	= RuntimeEnvironment.getApplication();

	@Test
	public void aFailedCaseReachesTheChargeServerEncoded() throws Exception {
		// Port 0 lets the system pick a free port. The apk folder stays empty because only reports
		// are used.
		ChargeServer server = new ChargeServer(0, Files.createTempDirectory("charge").toFile());
		// Plain HTTP from the app goes through this proxy to the loopback server; the finally
		// block clears it so other tests are not rerouted.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.port());
		try {
			// The arguments are appId, imei, errCode and errMsg. The server decodes the Base64
			// body, so the expected text is the plain query with its Chinese message as is.
			StartTimer.uploadFailedCase(context, "300001", "860000000000001", 5, "检查文件异常");
			assertEquals("appId=300001&imei=860000000000001&errCode=5&errMsg=检查文件异常",
					server.reports.poll(20, TimeUnit.SECONDS));
		} finally {
			server.stop();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void theStartTimeIsSaved() {
		StartTimer.saveTimestamp(context, 1234567L);
		assertEquals("1234567", context.getSharedPreferences("APP_START_TIMER_INFO", Context.MODE_PRIVATE)
				.getString("Time", null));
	}

	@Test
	public void merchantSignatureIsTheUpperHexMd5OfTheQueryAndKey() throws Exception {
		// signParams(key, pairs...) must equal the uppercase hex MD5 of the joined pairs followed
		// by &key=k.
		byte[] md5 = MessageDigest.getInstance("MD5").digest("a=1&b=2&key=k".getBytes("UTF-8"));
		// %032X keeps leading zeros, so the digest always reads as 32 hex digits.
		assertEquals(String.format("%032X", new BigInteger(1, md5)), MerchantSigner.signParams("k", "a", "1", "b", "2"));
		// null and empty values are dropped and the int 3 is written as "3".
		assertEquals("c=3", MerchantSigner.buildQuery("a", null, "b", "", "c", 3));
		try {
			// An odd number of arguments must throw, since one key would have no value.
			MerchantSigner.buildQuery("a", "1", "b");
			throw new AssertionError("an odd count was taken");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void keyValuesAndDensityConvert() {
		// Repeated keys join their values with a comma ("1,2"), and the literal text null becomes
		// an empty string.
		Map<String, String> map = ConvertUtil.keyValueToMap("a=1&a=2&b=null");
		assertEquals("1,2", map.get("a"));
		assertEquals("", map.get("b"));
		// Empty input gives null rather than an empty map.
		assertNull(ConvertUtil.keyValueToMap(""));
		// xhdpi has density 2, so 10 dp gives 20 px.
		assertEquals(20, ConvertUtil.dpToPx(context, 10));
	}

	@Test
	public void aResourceNameGivesTheAppsOwnId() {
		// The resource is named as "R.string.app_name" text and resolves to the app's own id.
		assertEquals("连连看", context.getString(PayUtil.getResourceId(context, "R.string.app_name")));
	}

	@Test
	public void withTheSdCardMountedEachLineIsAppendedToTheLogFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// storageRoot is private and static and is read by reflection. The log path is appended to
		// it with no separator of its own.
		Field root = Logger.class.getDeclaredField("storageRoot");
		root.setAccessible(true);
		File file = new File(root.get(null) + "Android/data/com.mellario.pay/logs/MyLogger.txt");
		// Deleted first so that the file holds only this test's lines.
		file.delete();

		Logger.create("[Test]").logInfo("first");
		Logger.create("[Test]").logError("second");
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// Each line must be two digit pairs joined by a hyphen, eight digits or colons, then the
		// level and message; info is lowercase, ERROR uppercase, and (?s) lets .* cross lines.
		assertTrue(text, text.matches("(?s).*\\d\\d-\\d\\d [\\d:]{8}: log.info:first\n.*: log.ERROR:second\n.*"));
	}
}
