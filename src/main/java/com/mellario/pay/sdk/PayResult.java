/*
 * Holds one integer payment status, which is set and read through plain accessors.
 */
package com.mellario.pay.sdk;

public class PayResult {
	private int	mPayStatus;

	public int getmPayStatus() {
		return mPayStatus;
	}

	public void setmPayStatus(int payStatus) {
		this.mPayStatus = payStatus;
	}
}
