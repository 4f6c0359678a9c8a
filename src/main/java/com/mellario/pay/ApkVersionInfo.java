/*
 * Bean for one plugin version's update record, with getters, setters and a toString that lists all
 * six fields. The field names match the keys of the check service's answer as ChargeServer writes
 * it: packageName, versionCode, size, md5, signatures and url.
 */
package com.mellario.pay;

public class ApkVersionInfo {
	private String	md5;
	private String	packageName;
	/**
	 * One string, not an array; in ChargeServer's answer it is the hex of the signer certificate.
	 */
	private String	signatures;
	/**
	 * A long, so sizes beyond the int range fit.
	 */
	private long	size;
	private String	url;
	private int		versionCode;

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getSignatures() {
		return signatures;
	}

	public void setSignatures(String signatures) {
		this.signatures = signatures;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	@Override
	public String toString() {
		return "ApkVersionInfo [md5=" + md5 + ", packageName=" + packageName + ", signatures=" + signatures + ", size=" + size
				+ ", url=" + url + ", versionCode=" + versionCode + "]";
	}
}
