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
		return SaveStore.join(values);
	}
	public final void deserialize(String data){
		SaveStore.split(data, values);
	}
}
