/*
 * Stand-in for the payment SDK's launcher (the maker's billing SDK is not available). No store is
 * reached: every purchase answers as an unpaid store does (code 1), unless a test's own call to
 * answerWith has set another answer.
 */
package com.ly.pay;

import android.app.Activity;

public final class PayLauncher {
	private static int answer = 1;

	/** For tests only: the code that the following launches answer with. */
	public static void answerWith(int code){
		answer = code;
	}

	public static void launch(Activity activity, PayCallback callback, String message, String price,
			String channel, String point){
		callback.onStateChanged(answer);
	}
}
