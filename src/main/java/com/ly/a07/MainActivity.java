/*
 * Hosts the game. onCreate records a static instance, reads the screen metrics into GameConfig,
 * picks an asset folder and UI sizes from the screen side, applies the saved sound, music and
 * vibration options, and shows GameView on the logo scene. Other classes reach it through static
 * methods and postMessage, whose messages run on the main thread and swap the root layout between
 * GameView and the video SurfaceView. screenState is set by those messages and decides where key,
 * pause and resume events go: 0 for the tutorial video, 1 for the game.
 */
package com.ly.a07;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.ly.a07.core.TutorialVideo;
import com.ly.a07.engine.GameConfig;
import com.ly.a07.engine.ImageUtil;
import com.ly.a07.engine.Music;
import com.ly.a07.engine.SoundPlayer;
import com.ly.a07.scene.GameView;
import com.ly.a07.scene.LogoScreen;
import com.ly.pay.text.ResultCallback;
import com.ly.pay.PayCallback;

public class MainActivity extends Activity implements SensorEventListener,PayCallback{
	/**
	 * Set in onCreate; every static accessor below reads state set there, so they all need
	 * onCreate to have run first.
	 */
	private static MainActivity instance = null;
	
	static GameView gameView = null;
	
	/**
	 * payIndex selects the purchase text and price for the next payment, and the same index is
	 * reported back to payResultCallback.
	 */
	public static int payIndex;
	public static ResultCallback payResultCallback; 
	private static Context appContext;
	
	/**
	 * Opens a preferences file private to this app. Calling this before onCreate sets the
	 * instance would dereference null.
	 */
	public static SharedPreferences loadPrefs(String prefName){
		return getInstance().getSharedPreferences(prefName, MODE_PRIVATE);
	}
	
	public static SurfaceView getSurfaceView(){
		return getInstance().surfaceView;
	}
	/**
	 * Queues msg on the handler built with this activity, which runs it on the thread that created
	 * the activity, so other threads can change the layout through it.
	 */
	public static void postMessage(Message msg){
		instance.handler.sendMessage(msg);
	}
	/**
	 * Finishes the activity, then ends the whole process at once.
	 */
	public static void exitApp(){
		getInstance().finish();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.gc();
	}
	public static MainActivity getInstance(){
		return instance;
	}
	public static Context getAppContext(){
		return appContext;
	}
	public static Vibrator getVibrator(){
		return instance.vibrator;
	}
	//监听重力加速度
	private SensorManager sensorManager = null;
	private Sensor accelerometer = null;
	private Vibrator vibrator = null;
	/**
	 * Last accelerometer reading, truncated to whole units; only this class reads or writes these
	 * fields.
	 */
	private static int sensorX,sensorY,sensorZ;
	/**
	* 重力加速度监听
	 */
	public void onSensorChanged(SensorEvent e) {
		// The int cast cuts each axis toward zero, e.g. 9.7 becomes 9 and -0.4 becomes 0.
		int x = (int)e.values[SensorManager.DATA_X];
		int y = (int)e.values[SensorManager.DATA_Y];
		int z = (int)e.values[SensorManager.DATA_Z];
		if (x != sensorX || y != sensorY || z != sensorZ) {
			sensorX = x;
			sensorY = y;
			sensorZ = z;
		}
	}
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	RelativeLayout rootLayout = null;
	SurfaceView surfaceView = null;
	/**
	 * Built by the field initialisers before onCreate, so postMessage can reach it as soon as
	 * instance is set.
	 */
	private Handler handler = new MainActivityHandler(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// loadPrefs below goes through the static instance, so this assignment must come first.
		instance = this;
		appContext=getApplicationContext();
		/*------监听重力加速度------*/
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE); // 取得重力Sensor
		// onResume, which always follows, registers the listener.
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		//获取手机物理分辨率（详细）
		DisplayMetrics metric = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metric);   
	    GameConfig.screenWidth = metric.widthPixels;                    // 屏幕宽度（像素） 
	    GameConfig.screenHeight = metric.heightPixels;                   // 屏幕高度（像素） 
	    // Half the pixel size, e.g. 480x800 gives a centre of 240,400.
	    GameConfig.centerX = GameConfig.screenWidth >> 1;
	    GameConfig.centerY = GameConfig.screenHeight >> 1;
	    
		/*------ 判断手机型号的固定分辨率(用于资源文件夹的定义)------*/
		int resWidth = GameConfig.screenWidth, resHeight = GameConfig.screenHeight, side = GameConfig.screenWidth;		  
		// In landscape, resWidth and resHeight are swapped. side takes the width in landscape and
		// the height in portrait. For any other requested orientation it keeps the width.
		switch (this.getRequestedOrientation()) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				resWidth = GameConfig.screenHeight; 
				resHeight = GameConfig.screenWidth; 
				side = GameConfig.screenWidth;
				break;
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:   //竖屏
				resWidth = GameConfig.screenWidth;
				resHeight = GameConfig.screenHeight;
				side = GameConfig.screenHeight;
				break;
		}
		// side picks an asset size bucket; for example, 854 is above 780 and maps to res480800.
		// Values at or below 310 keep the real size. The 950 and 380 buckets leave resolutionLevel
		// at its current value.
		if (side > 1150){
			// Compared with the possibly swapped width, so a 1280x720 landscape screen has
			// resWidth 720 and becomes screenType 1, as does 720x1280 in portrait; both then use
			// res8001280.
			if (resWidth == 720)
				//分辨率为720*1280的平板
				GameConfig.screenType = 1;
			else
				//大分辨率其它平板
				GameConfig.screenType = 2;
			resWidth = 800; 
			resHeight = 1280;
			GameConfig.resolutionLevel = 2;
		} else if (side > 950){
			resWidth = 540;
			resHeight = 960;
		} else if (side > 780){	// 似乎有的手机分辨率是800*480
			resWidth = 480; 
			resHeight = 800;
			GameConfig.resolutionLevel = 1;
		} else if (side > 450){
			resWidth = 320;
			resHeight = 480;
			GameConfig.resolutionLevel = 0;
		} else if (side > 380){
			resWidth = 240; 
			resHeight = 400;
		} else if (side > 310){
			resWidth = 240; 
			resHeight = 320; 
		}
		// Joined with no separator, e.g. 320 and 480 give res320480.
		GameConfig.resPath = "res" + resWidth + resHeight;
		// Uses the real pixel size, e.g. res7201280 on a 720x1280 screen, unlike resPath, which
		// uses the bucket.
		GameConfig.screenResFolder = "res" + GameConfig.screenWidth + GameConfig.screenHeight;

		/*------按屏幕尺寸设定界面与字体大小------*/
		int uiSide = GameConfig.screenWidth;
		// Same orientation rule as side but without the swap; any other orientation keeps the
		// width.
		switch (this.getRequestedOrientation()) {
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
					uiSide = GameConfig.screenWidth;
					break;
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
					uiSide = GameConfig.screenHeight;
					break;
		}
		// Each tier overwrites only some fields: the 450 to 780 tier leaves livesFontSize, the 310
		// to 450 tier leaves all font sizes, and sizes at or below 310 change nothing, so those
		// fields keep their earlier values.
		if (uiSide >1150){
			GameConfig.statusHeight = 36;
			GameConfig.iconHeight = 12;
			GameConfig.timeFontSize = 25;
			GameConfig.livesFontSize = 30;
			GameConfig.textFontSize = 27;
			ImageUtil.sizeOffset = -3;
		} else if (uiSide >780){
			GameConfig.statusHeight = 24;
			GameConfig.iconHeight = 8;
			GameConfig.livesFontSize = 24;
			GameConfig.textFontSize = 24;
			GameConfig.timeFontSize = 20;
			
			ImageUtil.sizeOffset = -3;
		} else if (uiSide >450){
			GameConfig.statusHeight = 18;
			GameConfig.iconHeight = 6;
			GameConfig.timeFontSize = 12;
			
			ImageUtil.sizeOffset = -2;
			GameConfig.textFontSize = 12;
		} else if (uiSide >310){
			GameConfig.statusHeight = 12;
			GameConfig.iconHeight = 4;
			
			ImageUtil.sizeOffset = -1;
		}
		
		
		
		SharedPreferences prefs1 = MainActivity.loadPrefs("Options");
		boolean prefs_sound = prefs1.getBoolean("OptionsSound", true);
		boolean prefs_music = prefs1.getBoolean("OptionsMusic", true);
		// -1 marks a volume that was never saved; that channel keeps its current volume.
		int prefs_sound_volume = prefs1.getInt("OptionsSound_VOLUME", -1);
		int prefs_music_volume = prefs1.getInt("OptionsMusic_VOLUME", -1);
		boolean prefs_concussion = prefs1.getBoolean("OptionsConcussion", true);
		
		// adjustVolume is given the change from the current volume, e.g. saved 5 with current 8
		// passes -3.
		if(prefs_sound_volume >= 0)
			SoundPlayer.adjustVolume(prefs_sound_volume - SoundPlayer.volume);
		if(prefs_music_volume >= 0)
			Music.adjustVolume(prefs_music_volume - Music.volume);
		// Runs after the saved volume is applied, so a channel switched off drops to 0 whatever
		// volume was stored.
		if(!prefs_sound)
			SoundPlayer.adjustVolume(0 - SoundPlayer.volume);
		if(!prefs_music)
			Music.adjustVolume(0 - Music.volume);
		GameConfig.vibrationEnabled = prefs_concussion;
		GameConfig.musicOn = prefs_music; // 音乐
		GameConfig.soundOn = prefs_sound; // 音效
		
		
		// Built before the layout is set, then added to rootLayout below as the first view shown.
		gameView = new GameView(this);
		
		setContentView(R.layout.main);
		
		/* 视频播放 */
		surfaceView = new SurfaceView(getInstance());
    	// TutorialVideo gets this surface's callbacks, so it prepares its player only once this
    	// view is shown and its surface exists.
    	surfaceView.getHolder().addCallback(TutorialVideo.getInstance());
    	surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    	
		// The layout starts with only the game view; the handler later swaps between it and
		// surfaceView.
		rootLayout = (RelativeLayout)findViewById(R.id.screen_main);
		rootLayout.addView(gameView);

		/* 进入LOGO画面 */
		screenState = 1;
		// screenState is already 1 here, so key and pause events reach the game while the logo
		// scene shows.
		GameView.switchScene(new LogoScreen());
	}
	@Override
	public final void onStateChanged(int code){
		// Code 0 reports success and codes 1 and 2 report failure, each for payIndex; other codes
		// are ignored. payResultCallback must be set before a payment starts.
		switch (code) {
		case 0:
			payResultCallback.onResult(true, payIndex);
			break;
		case 1:
			payResultCallback.onResult(false, payIndex);
			break;
		case 2:
			payResultCallback.onResult(false, payIndex);
			break;
		}
	}
	/**
	 * Every key-down goes to the game view whatever screenState is, and returning true marks the
	 * event as handled so the system does not act on it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		gameView.onKeyDown(keyCode, event);
		return true;
	}
	public boolean onKeyLongPress(int keyCode, KeyEvent event){
		gameView.onKeyLongPress(keyCode, event);
		return true;
	}
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event){
		gameView.onKeyMultiple(keyCode, repeatCount, event);
		return true;
	}
	// 0: 视频画面, 1: 游戏画面
	int screenState;
	/**
	 * In video state only a back-key release opens the exit dialog and all other keys are dropped;
	 * in game state the game view gets every key-up.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (screenState) {
		case 0:
			if (KeyEvent.KEYCODE_BACK == keyCode)
				if (KeyEvent.ACTION_UP == event.getAction())
					showExitDialog();
			break;
		case 1:
			gameView.onKeyUp(keyCode, event);
			break;
		}
		return true;
	}
	@Override
	protected void onPause() {
		// Pauses whichever screen is showing, then stops accelerometer updates until onResume
		// registers the listener again.
		switch (screenState) {
		case 0:
			TutorialVideo.setPaused(true);
			break;
		case 1:
			GameView.setPaused(true);
			break;
		}
		sensorManager.unregisterListener(this);
		super.onPause();
		com.umeng.a.a.a(this);
	}
	@Override
	protected void onResume() {
		switch (screenState) {
		case 0:
			TutorialVideo.setPaused(false);
			break;
		case 1:
			GameView.setPaused(false);
			break;
		}
		sensorManager.registerListener(this, accelerometer,SensorManager.SENSOR_DELAY_GAME);
		super.onResume();
		com.umeng.a.a.b(this);
	}
	/**
	 * 判断是否关闭程序
	 */
	final void showExitDialog() {
		// The positive button stops the game or exits through ExitConfirmListener, depending on
		// screenState; the negative one only closes the dialog.
		AlertDialog.Builder b = new AlertDialog.Builder(this)
				.setTitle("提示");
		b.setMessage("确定退出?");
		b.setPositiveButton("确认", new ExitConfirmListener(this));
		b.setNegativeButton("返回", new CancelListener(this));
		b.create().show();
	}
}
