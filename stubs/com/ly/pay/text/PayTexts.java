/*
 * Stand-in for the payment SDK's pay-point texts (the maker's billing SDK is not available): one
 * entry a pay point, 0 to 4.
 */
package com.ly.pay.text;

public final class PayTexts {
	public static final String[] purchaseMessages = {
		"开启游戏礼包",
		"解锁第四个世界及以后的全部关卡",
		"购买5个放大镜道具",
		"购买5个时间道具",
		"解锁全部关卡",
	};
	/** 元 */
	public static final String[] prices = { "2", "2", "2", "1", "6" };
}
