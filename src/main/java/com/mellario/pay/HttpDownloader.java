/*
 * Does the HTTP work for the plugin update: it fetches and parses the version record, streams the
 * plugin file to disk, and posts encrypted error reports. Every request goes through
 * openInputStream, which chooses a carrier proxy on mobile networks, sets the timeouts, and stores
 * the open connection in the shared connection field. Each public caller then disconnects and
 * clears that field in its finally block. Because one field holds the connection per instance, an
 * instance handles one request at a time.
 */
package com.mellario.pay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.mellario.pay.plugin.common.util.LocalDataDecrptyImp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class HttpDownloader {
	private static Logger		log	= Logger.create("[SkyPayHttpDownloader]");

	/**
	 * Set by openInputStream and released only by the public method that called it;
	 * openInputStream never disconnects it.
	 */
	private HttpURLConnection	connection;
	private Context				context;

	public HttpDownloader(Context context) {
		this.context = context;
	}

	/**
	 * 获取网络连接代理
	 * 
	 * @return
	 */
	private Proxy getProxy() {
		log.logInfo("Get Proxy enter");
		Proxy proxy = null;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();

		// A proxy is returned only on an available mobile connection that has a system default
		// proxy host; on Wi-Fi and other network types the result is null, meaning a direct
		// connection.
		if (info != null && info.isAvailable() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
			String proxyHost = android.net.Proxy.getDefaultHost();
			int proxyPort = android.net.Proxy.getDefaultPort();
			log.logInfo("Get Proxy proxyHost = " + proxyHost + ", port = " + proxyPort);

			if (proxyHost != null) {
				InetSocketAddress socketAddress = new InetSocketAddress(proxyHost, proxyPort);
				proxy = new Proxy(Proxy.Type.HTTP, socketAddress);
			}
		}
		return proxy;
	}

	/**
	 * 获取IP或则域名
	 * 
	 * @param strUrl
	 * @return
	 */
	private String getHostFromUrl(String strUrl) {
		String strRet = null;
		log.logInfo("Get HostFromUrl url = " + strUrl);
		if (strUrl == null) {
			strRet = null;
		} else {
			if (strUrl.indexOf("http://") != -1) {
				strRet = strUrl
						.substring("http://".length(), strUrl.indexOf("/", "http://".length()));
			} else {
				strRet = strUrl.substring(0, strUrl.indexOf("/"));
			}
			log.logInfo("Get HostFromUrl host = " + strRet);
		}
		return strRet;
	}

	/**
	 * 获取剩余地址
	 * 
	 * @param strUrl
	 * @return
	 */
	private String getSubUrlFromUrl(String strUrl) {
		String strRet = null;
		log.logInfo("Get SubUrlFromUrl url = " + strUrl);
		if (strUrl == null) {
			strRet = null;
		} else {
			if (strUrl.indexOf("http://") != -1) {
				strRet = strUrl.substring(strUrl.indexOf("/", "http://".length()), strUrl.length());
			} else {
				strRet = strUrl.substring(strUrl.indexOf("/"), strUrl.length());
			}
			log.logInfo("Get SubUrlFromUrl subUrl = " + strRet);
		}
		return strRet;
	}

	/**
	 * 获取apk版本信息
	 * 
	 * @return
	 */
	public ApkVersionInfo getApkInfo(Context context) {
		log.logInfo("Get RetApkInfo enter");
		ApkVersionInfo retApkInfo = null;

		// 获取远程配置传递数据
		String strApkInfo = getUrlString(context, "http://charge.pay.example/android/version/check.do?packageName="
				+ PayDclManager.getPluginPackageName());
		if (strApkInfo == null) {
			log.logError("Get RetApkInfo getUrlString is null!");
			retApkInfo = null;
		} else {
			log.logInfo("Get RetApkInfo strApkInfo = " + strApkInfo);
			// 解析字符串
			String[] str = strApkInfo.split("&|=");
			if (str.length % 2 != 0) {
				log.logError("Get RetApkInfo keyValues.length = " + str.length);
				retApkInfo = null;
			} else {
				Map<String, String> apkInfoKV = new HashMap<String, String>();
				for (int i = 0; i < str.length; i += 2) {
					apkInfoKV.put(str[i], str[i + 1]);
					log.logInfo("Get RetApkInfo apk info " + str[i] + "=" + str[i + 1]);
				}

				// 构造apk版本信息
				retApkInfo = new ApkVersionInfo();
				retApkInfo.setMd5(apkInfoKV.get("md5"));
				retApkInfo.setPackageName(apkInfoKV.get("packageName"));
				retApkInfo.setSignatures(apkInfoKV.get("signatures"));
				// A missing size becomes 0, which the validity check below then rejects.
				if (apkInfoKV.get("size") == null) {
					retApkInfo.setSize(0L);
				} else {
					retApkInfo.setSize(Long.parseLong(apkInfoKV.get("size")));
				}
				// The url value arrives URL-encoded; the one-argument decode uses the platform
				// default charset.
				retApkInfo.setUrl(URLDecoder.decode(apkInfoKV.get("url")));
				// parseInt throws NumberFormatException on a missing or non-numeric versionCode;
				// nothing here catches it, so it reaches the caller.
				retApkInfo.setVersionCode(Integer.parseInt(apkInfoKV.get("versionCode")));

				// 检查参数有效性
				if (retApkInfo.getMd5() == null || retApkInfo.getPackageName() == null
						|| retApkInfo.getSignatures() == null || retApkInfo.getSize() <= 0 || retApkInfo.getUrl() == null
						|| retApkInfo.getVersionCode() <= 0) {
					log.logError("Get RetApkInfo retApkInfo error!!!");
					retApkInfo = null;
				} else {
					log.logInfo("Get RetApkInfo retApkInfo = " + retApkInfo.toString());
				}
			}
		}

		return retApkInfo;
	}

	/**
	 * 获取http输入流
	 * 
	 * @param strUrl
	 * @param strRequestProperty
	 * @param strRequestMethod
	 * @param strReqData
	 * @param timeOutSec
	 * @return
	 */
	public InputStream openInputStream(String strUrl, String strRequestProperty, String strRequestMethod,
			String strReqData, int timeOutSec) {
		InputStream response = null;
		URL url = null;
		Proxy proxy = null;

		log.logInfo("Get InputStreamFromUrl Url = " + strUrl + ",RequestMethod = " + strRequestMethod
				+ ",strReqData = " + strReqData);

		OutputStream os = null;
		try {
			// 获取apn代理
			proxy = getProxy();

			// 转换url
			String host = null;
			// For this one proxy the request is rewritten to address the proxy directly, and the
			// original host is kept for the X-Online-Host header set below.
			if (proxy != null && proxy.toString().indexOf("10.0.0.172") != -1) {
				host = getHostFromUrl(strUrl);
				log.logInfo("Get InputStreamFromUrl host = " + host);
				// The proxy address text is placed after http:/ and followed by the path, so the
				// request is sent to the proxy.
				strUrl = "http:/" + proxy.address().toString() + getSubUrlFromUrl(strUrl);
			}

			// 构造url
			String strUrlOut = strUrl;
			// For GET the request data becomes the query string; for POST it is written to the
			// body after connect.
			if ("GET".equals(strRequestMethod) && strReqData != null) {
				strUrlOut = strUrl + "?" + strReqData;
			}
			url = new URL(strUrlOut);

			// 打开连接
			log.logInfo("Get InputStreamFromUrl new url = " + url + " proxy = " + proxy);
			connection = (HttpURLConnection) url.openConnection();
			log.logInfo("Get InputStreamFromUrl mUrlConnection = " + connection);

			// 设置请求方法和连接超时
			connection.setRequestMethod(strRequestMethod);
			connection.setConnectTimeout(15000);

			// 设置读超时，30s + timeOutS
			int readTimeOutMs = 30 * 1000;
			if (timeOutSec > 0) {
				readTimeOutMs += (timeOutSec * 1000);
			}
			log.logInfo("Get InputStreamFromUrl set readTimeout = " + (readTimeOutMs / 1000) + "s");
			connection.setReadTimeout(readTimeOutMs);

			// 允许写
			if ("POST".equals(strRequestMethod)) {
				// setDoOutput must be set before connect, because getOutputStream is only called
				// after connection.connect below.
				connection.setDoOutput(true);
				connection.setDoInput(true);
			}

			// 设置编码为UTF8
			connection.setRequestProperty("Charset", "UTF-8");

			// 设置其他可选参数
			connection.setRequestProperty("Content-type", strRequestProperty);
			// 设置Host属性
			if (proxy != null && host != null) {
				if (proxy.toString().indexOf("10.0.0.172") != -1) {
					// The URL now names the proxy, so this header is what carries the real
					// destination host.
					connection.setRequestProperty("X-Online-Host", host);
					log.logInfo("Get InputStreamFromUrl setRequestProperty X-Online-Host = " + host);
				}
			}

			log.logInfo("Get InputStreamFromUrl before connect !");

			connection.connect();

			// 发送请求, POST发送消息
			if ("POST".equals(strRequestMethod)) {
				os = connection.getOutputStream();
				os.write(strReqData.getBytes("UTF-8"));
				os.flush();
			}

			log.logInfo("Get InputStreamFromUrl after connect !");
			// getInputStream throws IOException for an HTTP error status; the catch logs it and
			// the method returns null, which every caller treats as failure.
			response = connection.getInputStream();
			log.logInfo("Get InputStreamFromUrl after connect response = " + response.toString());

		} catch (IOException e) {
			log.logException("Get InputStreamFromUrl send and req data error = ", e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					log.logException("Get InputStreamFromUrl close OutputStream error = ", e);
				}
			}
		}
		return response;
	}

	/**
	 * 获取远程字符串
	 * 
	 * @param strUrl
	 * @return
	 */
	public String getUrlString(Context context, String strUrl) {
		log.logInfo("Get UrlString strUrl = " + strUrl);
		StringBuffer retStr = new StringBuffer();
		BufferedReader in = null;
		InputStream response = null;
		try {
			// 获取数据
			response = openInputStream(strUrl, "application/x-www-form-urlencoded", "GET", null, 0);
			// A null stream leaves the buffer empty, so on any failure the result is an empty
			// string; readLine drops line breaks, so a multi-line reply is joined into one line.
			if (response != null) {
				// 逐行读取响应
				InputStreamReader reader = new InputStreamReader(response);
				in = new BufferedReader(reader);
				String str = "";
				while ((str = in.readLine()) != null) {
					retStr.append(str);
				}
			} else {
				log.logError("Get UrlString get inputStream is null!");
			}
		} catch (Exception e) {
			log.logException("Get UrlString Exception e = ", e);
		} finally {
			// Releases the connection that openInputStream left in the shared field, so the next
			// request starts with it cleared.
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}

		return retStr.toString();
	}

	public void downloadUrlFile(Context context, String strUrl, String destDir, Boolean isToRom, String fileName,
			long totalLength, String md5, Handler handler) throws DownloadException {
		log.logInfo("DownLoad UrlFile strUrl = " + strUrl + ", destDir = " + destDir + ", fileName = " + fileName
				+ ", isToRom = " + isToRom);
		DownloadException exception = null;
		InputStream response = null;

		// The extra read timeout grows with file size at totalLength/1024/5 seconds; e.g.
		// 1,024,000 bytes gives 1000 / 5 = 200 s on top of the base 30 s.
		try {
			// 打开连接读文件
			response = openInputStream(strUrl, "application/x-www-form-urlencoded", "GET", null,
					(int) (totalLength / 1024) / 5);
			// A null stream becomes code 3. Otherwise the body is written through a temp file and
			// then checked against totalLength and the MD5, so a truncated transfer fails with
			// code 6 or 7.
			if (response == null) {
				log.logError("DownLoad UrlFile getInputStream is null!");
				exception = new DownloadException(3, "下载文件失败：获取不到源数据，请稍后再试！");
			} else {
				// 读文件写文件
				DownloadFileUtil.writeFileFromStream(context, destDir, isToRom, fileName, response, totalLength, handler);

				// 校验文件合法性
				DownloadFileUtil.verifyFile(destDir + fileName, totalLength, md5);
			}
		} catch (DownloadException e) {
			// DownloadExceptions from writing or verifying pass through unchanged; any other
			// exception is wrapped as code 139999 with its message.
			exception = e;
			log.logInfo("DownLoad UrlFile DownloadException e = " + exception);
		} catch (Exception e) {
			log.logInfo("DownLoad UrlFile Exception strUrl = " + strUrl + ", e = " + e);
			exception = new DownloadException(139999, "未知错误：" + e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}

		if (exception != null) {
			throw exception;
		}
	}

	/**
	 * 上传用户日志
	 */
	public void uploadErrorFile(String reqData) {
		log.logInfo("Upload FileCase reqData = " + reqData);
		InputStream response = null;
		String strUrl = "http://charge.pay.example/android/log/update/error.do";
		// The report is encrypted with LocalDataDecrptyImp.netEncrypt and posted with a custom
		// content type; the response body is never read, only whether it exists.
		try {
			// 综合报文开始加密
			String strNetReq = (new LocalDataDecrptyImp()).netEncrypt(reqData);
			// 获取数据
			response = openInputStream(strUrl, "application/x-www-form-skyencoded", "POST", strNetReq, 0);
			if (response == null) {
				log.logError("UploadFileCase inputStream is null!");
			} else {
				log.logInfo("Upload FileCase inputStream exit = " + response.toString());
			}
		} catch (Exception e) {
			// Exceptions are only logged and never rethrown, so an upload failure does not reach
			// the caller.
			log.logException("Upload FileCase file failed, strUrl = " + strUrl, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}
	}
}
