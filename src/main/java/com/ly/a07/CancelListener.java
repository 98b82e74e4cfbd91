/*
 * Cancel button of the exit dialog; it only cancels the dialog and leaves the activity as it was.
 */
package com.ly.a07;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener {
	private MainActivity activity;
	CancelListener(MainActivity activity){
		this.activity=activity;
	}
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
