/*
 * Stand-in for the pay service's charge server (charge.pay.example), which can't be had here.
 * A small HTTP server on loopback; the app reaches it through the JVM's proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the app's URLs stay as they are.
 *   GET  /android/version/check.do?packageName=P  the newest P_v<N>.apk in DIR as k=v&...; empty if none
 *   GET  /android/download/NAME                    that apk
 *   POST /android/log/update/error.do              a failed-case report: decoded and printed
 * Run: java stubs/server/charge/ChargeServer.java PORT DIR
 */
package charge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChargeServer {
	private static final String		SITE	= "http://charge.pay.example";

	/** The decoded failed-case reports, in the order they came. */
	public final BlockingQueue<String>	reports	= new LinkedBlockingQueue<>();

	private final HttpServer			server;
	private final File					dir;

	public ChargeServer(int port, File dir) throws IOException {
		this.dir = dir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/android/version/check.do", this::check);
		server.createContext("/android/download/", this::download);
		server.createContext("/android/log/update/error.do", this::report);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void check(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String packageName = query == null ? "" : query.replaceFirst("^packageName=", "");
		File newest = null;
		int newestVersion = 0;
		Pattern name = Pattern.compile(Pattern.quote(packageName) + "_v(\\d+)\\.apk");
		for (File file : dir.listFiles()) {
			Matcher m = name.matcher(file.getName());
			if (m.matches() && Integer.parseInt(m.group(1)) > newestVersion) {
				newestVersion = Integer.parseInt(m.group(1));
				newest = file;
			}
		}
		String answer = "";
		if (newest != null) {
			byte[] apk = Files.readAllBytes(newest.toPath());
			answer = "packageName=" + packageName + "&versionCode=" + newestVersion + "&size=" + apk.length
					+ "&md5=" + hex(digest(apk)).toUpperCase() + "&signatures=" + signerHex(newest)
					+ "&url=" + URLEncoder.encode(SITE + "/android/download/" + newest.getName(), "UTF-8");
		}
		send(exchange, answer.getBytes(StandardCharsets.UTF_8));
	}

	private void download(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		send(exchange, Files.readAllBytes(file.toPath()));
	}

	private void report(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String report = new String(Base64.getDecoder().decode(body.trim()), StandardCharsets.UTF_8);
		System.out.println("charge server: failed case " + report);
		reports.add(report);
		send(exchange, "ok".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	/** Hex of the apk's signer certificate, as read from its signed manifest entry. */
	private static String signerHex(File apk) throws IOException {
		try (JarFile jar = new JarFile(apk)) {
			JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
			try (InputStream is = jar.getInputStream(entry)) {
				is.readAllBytes();
			}
			return entry.getCertificates() == null ? "" : hex(entry.getCertificates()[0].getEncoded());
		} catch (java.security.cert.CertificateEncodingException e) {
			throw new IOException(e);
		}
	}

	private static byte[] digest(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] data) {
		return HexFormat.of().formatHex(data);
	}

	public static void main(String[] args) throws IOException {
		ChargeServer server = new ChargeServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("charge server stand-in on 127.0.0.1:" + server.port() + ", holding " + args[1]);
	}
}
