package com.ly.a07.core;

/**
 * 角色数据, saved under "Role" as comma-separated ints.
 */
public final class RoleData implements Savable {
	public static final RoleData current = new RoleData();
	/**
	 * [0] 金币, [1] play time in ms counted against the 10-minute gift, [2] unused, [3] and [4]
	 * purchase flags (0 = not bought).
	 */
	public int[] values = new int[5];
	public final String serialize(){
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(values[i]);
		}
		return sb.toString();
	}
	public final void deserialize(String data){
		String[] items = data.split(",");
		for (int i = 0; i < values.length; i++)
			values[i] = Integer.parseInt(items[i].trim());
	}
}
