/*
 * Confirm button of the exit dialog: in game state it stops GameView, otherwise it ends the app,
 * then it closes the dialog.
 */
package com.ly.a07;

import android.content.DialogInterface;

import com.ly.a07.scene.GameView;

final class ExitConfirmListener implements DialogInterface.OnClickListener {
	private MainActivity activity;
	ExitConfirmListener(MainActivity activity){
		this.activity=activity;
	}
	public final void onClick(DialogInterface dialog, int which) {
		if (1 == activity.screenState)
			GameView.stop();
		else
			MainActivity.exitApp();
		dialog.cancel();
	}

}
