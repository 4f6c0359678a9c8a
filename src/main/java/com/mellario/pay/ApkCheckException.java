/*
 * Checked failure of the plugin checks, with a numeric code carried beside the message.
 */
package com.mellario.pay;

public class ApkCheckException extends Exception {
	private static final long	serialVersionUID	= 1L;

	private final int			code;

	public ApkCheckException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
