package com.ly.a07.core;

/**
 * 道具数据, saved under "Props" as "hints,time freezes".
 */
public final class PropData implements Savable {
	public static final PropData current = new PropData();
	private final Prop[] props = { new Prop(), new Prop() };
	/**
	 * id 1 提示, id 2 时间冻结.
	 */
	public static final Prop get(int id){
		return current.props[id - 1];
	}
	public final String serialize(){
		return props[0].count + "," + props[1].count;
	}
	public final void deserialize(String data){
		String[] items = data.split(",");
		for (int i = 0; i < props.length; i++)
			props[i].count = Integer.parseInt(items[i].trim());
	}

	/**
	 * One prop's count, 3 at start; -1 means unlimited.
	 */
	public static final class Prop {
		private int count = 3;
		/**
		 * Adds n (add(0) reads the count) and returns the count. An unlimited prop stays -1.
		 */
		public final int add(int n){
			if (count != -1)
				count += n;
			return count;
		}
		// 无限使用
		public final void unlock(){
			count = -1;
		}
	}
}
