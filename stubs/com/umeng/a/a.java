/*
 * Stand-in for the analytics SDK's session calls (not available); it records nothing.
 */
package com.umeng.a;

import android.content.Context;

public final class a {
	/** Session pause. */
	public static void a(Context context){
	}

	/** Session resume. */
	public static void b(Context context){
	}
}
