/*
 * Checked failure of the download step. Its code is passed on as a message argument beside the
 * text, as SkyPayActivity does.
 */
package com.mellario.pay;

public class DownloadException extends Exception {
	private static final long	serialVersionUID	= 1L;

	private final int			code;

	public DownloadException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
