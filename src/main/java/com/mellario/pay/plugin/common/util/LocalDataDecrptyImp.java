/*
 * Encodes a string for upload as the Base64 of its UTF-8 bytes, on a single line with no line
 * breaks.
 */
package com.mellario.pay.plugin.common.util;

import android.util.Base64;

import java.nio.charset.Charset;

public class LocalDataDecrptyImp {

	/**
	 * 上传报文的编码（application/x-www-form-skyencoded）
	 */
	public String netEncrypt(String data) {
		return Base64.encodeToString(data.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}
}
