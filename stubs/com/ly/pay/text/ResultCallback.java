/*
 * Stand-in for the payment SDK's result interface (the maker's billing SDK is not available).
 */
package com.ly.pay.text;

public interface ResultCallback {
	void onResult(boolean success, int index);
}
