/*
 * Stand-in for the payment SDK's callback interface (the maker's billing SDK is not available).
 */
package com.ly.pay;

public interface PayCallback {
	/** 0 paid, 1 and 2 not paid. */
	void onStateChanged(int code);
}
