/*
 * Runs layout and payment requests posted through MainActivity.postMessage on the activity's
 * thread. Codes 0 and 1 replace every view in the root layout with the video surface or the game
 * view and set screenState to match; 2 starts a payment for payIndex; 3 shows the exit dialog;
 * other codes are ignored.
 */
package com.ly.a07;

import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.ly.pay.text.PayTexts;
import com.ly.pay.PayLauncher;

final class MainActivityHandler extends Handler{
	private MainActivity activity;
	MainActivityHandler(MainActivity activity){
		this.activity=activity;
	}
	@Override
	public final void handleMessage(Message msg) {
		RelativeLayout viewGroup = activity.rootLayout;
		switch (msg.what) {
		case 0: // 播放视频
			viewGroup.removeAllViewsInLayout();
			viewGroup.addView(activity.surfaceView);
			activity.screenState = 0;
			break;
		case 1: // 返回游戏
			viewGroup.removeAllViewsInLayout();
			viewGroup.addView(MainActivity.gameView);
			activity.screenState = 1;
			break;
		case 2: // 调用支付
			System.out.println(PayTexts.purchaseMessages[MainActivity.payIndex] +
					" =PayScreen.TIP[m_nPayIdx],");
			// payIndex must be a valid index into both purchaseMessages and prices before code 2
			// is sent.
			PayLauncher.launch(MainActivity.getInstance(),
					MainActivity.getInstance(),
					PayTexts.purchaseMessages[MainActivity.payIndex], 
					PayTexts.prices[MainActivity.payIndex], 
					"115", "31");
			break;
		case 3: // 退出对话框
			activity.showExitDialog();
			break;
		}
	}

}
