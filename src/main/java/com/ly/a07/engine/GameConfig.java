package com.ly.a07.engine;

/**
 * Screen sizes, font sizes, the asset folder and the on/off settings. MainActivity fills them in
 * onCreate, before the game view is created.
 */
public final class GameConfig
{
    public static int screenWidth; //屏幕宽度
    public static int screenHeight; //屏幕高度
    public static int centerX; //屏幕中心
    public static int centerY;
    /**
     * 0 for phones; 1 for a 720x1280 tablet and 2 for other large tablets.
     */
    public static int screenType;
    public static int resolutionLevel;
    public static int statusHeight;
    public static int iconHeight;
    public static int timeFontSize;
    public static int livesFontSize;
    public static int textFontSize;
    public static int textSize; //默认字体大小
    public static int fontHeight;
    public static int halfFontHeight;
    /**
     * The asset folder of the chosen size set, e.g. "res480800".
     */
    public static String resPath;
    public static String screenResFolder;
    public static boolean soundOn = true; //音效
    public static boolean musicOn = true; //音乐
    public static boolean vibrationEnabled = true; //震动
}
