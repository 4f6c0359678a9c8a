/*
 * Builds a signature for request parameters. Pairs are joined into a key=value&... query, the
 * secret is appended as &key=, and the UTF-8 bytes are MD5-hashed and rendered as upper-case hex.
 * signParams is the entry point and also logs the query and the result to logcat.
 */
package com.mellario.pay;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 签名工具。
 */
public class MerchantSigner{
	private static Logger log = Logger.create("[SkyPayMerchantSigner]");
	
    /**
     * 签名方法. 构造 MD5( 字符串&key= )，之后转换16进制
     */
    private static String computeSignature(String key, String query) {
        // For query a=1 and key k, the hashed text is a=1&key=k.
        String paras = query + "&key=" + key;
        byte[] hash = md5(toUtf8Bytes(paras));
        String sig = toHex(hash).toUpperCase();
        return sig;
    }
    
    /**
     * 签名方法. 构造 MD5( 字符串&key= )，之后转换16进制
     */
    public static String signParams(String key, Object... params) {
    	final String query = buildQuery(params);
    	final String sig = computeSignature(key, query);
        Log.i("skymobipay", "sig：query paris = {" + query + "},sig = {" + sig + "}");
    	return sig;    	
    }
    
    private static String toHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // The mask keeps only the high nibble even for negative bytes, and the loop runs
            // twice, high nibble then low, so byte 0xAB yields "ab".
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }
    
    /**
     * 将参数(key, value)构造成 key=value 方式字符串，多个参数用&间隔。
     * @param params		格式：<b>key, value</b> 的数组。
     * @return				url格式字符串。
     */
    public static String buildQuery(Object... params){
    	// An odd length would leave a key without a value, so the call fails rather than
    	// misaligning the pairs.
    	if(null == params || params.length % 2 != 0){
    		throw new RuntimeException("params参数不能为空，并且必须成对，2的倍数个");
    	}
    	String paras = "";
        for (int i = 0; i < params.length; i += 2) {
        	// Pairs whose value is null or empty are dropped entirely, key included, and the
        	// separator is added only before a second kept pair: ("a","1","b","","c","2") gives
        	// a=1&c=2.
        	if(null == params[i+1] || "".equals(params[i+1])){
        		continue;
        	}
            if(!paras.equals("")){
            	paras = paras + "&";
            }
            paras = String.format("%s%s=%s", paras, params[i], params[i+1]);
        }        
        return paras;        	
    }

    static MessageDigest md5Digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }    

    private static byte[] toUtf8Bytes(String str) {
		try {
			return str.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			log.logError("编码转换错误 str={}, currentEncode={}, targetEncode={} " + new Object[]{str, System.getProperty("file.encoding"), "utf-8"});
			// Falls back to the platform default charset.
			return str.getBytes();
		}
	}
    
    private static byte[] md5(byte[] bytesOfKey) {
        return md5Digest().digest(bytesOfKey);
    }    
}
