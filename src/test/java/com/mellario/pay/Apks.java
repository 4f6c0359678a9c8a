/*
 * Test helper that makes apks and asset contexts by running external tools. make runs
 * stubs/plugin/make-apk.sh for a version and package name and returns the path the script prints.
 * withAssets packs a folder with aapt and wraps a context so its assets come from that package.
 * run starts a command, fails the test on a nonzero exit and returns its trimmed combined output.
 */
package com.mellario.pay;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Stand-in apks for the tests, made by stubs/plugin/make-apk.sh, all signed with one throwaway key. */
public class Apks {
	public static final File	DIR	= new File("target/stand-in-apks");

	public static File make(int version, String packageName) throws Exception {
		// The script's whole trimmed output is taken as the apk path, so it must print nothing
		// else.
		return new File(run("bash", "stubs/plugin/make-apk.sh", DIR.getPath(), "" + version, packageName));
	}

	/** The context with the given folder as its assets, packed by aapt as an apk's assets are. */
	public static Context withAssets(Context base, File assetsDir) throws Exception {
		// The package is written beside the assets folder, and -f overwrites it on each call.
		File apk = new File(assetsDir.getParentFile(), "assets.apk");
		run("aapt", "package", "-f", "-M", "stubs/plugin/AndroidManifest.xml", "-A", assetsDir.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
		final AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		// Only getAssets is overridden; every other call goes to the base context.
		return new ContextWrapper(base) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
	}

	private static String run(String... command) throws Exception {
		// stderr is merged into stdout so that a failing tool's messages appear in the assertion.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Output is read to its end before waitFor, so the child cannot block on a full pipe.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		assertEquals(out, 0, process.waitFor());
		return out;
	}
}
