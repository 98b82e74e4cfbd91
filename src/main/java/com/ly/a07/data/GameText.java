package com.ly.a07.data;

/**
 * 游戏文字
 */
public final class GameText {
	// 选关界面的场景名, one a tile; the last tile is always open
	public static String[] levelNames = {
		"林间小镇",
		"雨夜港口",
		"星光游乐园",
		"古堡庭院",
		"秋日田野",
		"海滨码头",
		"云端之城",
		"更多场景，敬请期待"
	};
	// 十分钟礼物: 0 提示道具, 1 时间道具
	public static String[] propNames = {
		"恭喜获得提示道具 x1！",
		"恭喜获得时间道具 x1！"
	};
	public static String helpText = "玩法：在步数用完之前，找出地图上所有隐藏的物品。点错一次会扣除两步。"
			+ "拖动可以移动地图，双指捏合可以缩放地图。"
			+ "提示道具会帮你找到一个物品；时间道具能让步数暂停一段时间。";
	public static String[] tips = {
		"小提示：放大地图，细小的物品更容易找到。",
		"小提示：剩余步数越多，获得的星星越多。",
		"小提示：别乱点，点错一次会扣除两步。"
	};
	// 道具不足弹窗
	public static String dialogText = "该道具已经用完了，是否前往商店购买？";
}
