package com.ly.a07.core;

/**
 * 关卡数据, saved under "Level0" as comma-separated ints in world, level, field order.
 */
public final class LevelData implements Savable {
	public static final LevelData current = new LevelData();
	/**
	 * levels[world 0..6][level 0..2] = {state (1 unlocked, 0 locked), targets, moves, stars}.
	 */
	public int[][][] levels = new int[7][3][4];
	/**
	 * The defaults are a new game: only world 0 level 0 is open. Targets rise from 5 to 8 along
	 * the worlds and levels, each level has 60 moves and no stars.
	 */
	public LevelData(){
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 3; j++) {
				levels[i][j][1] = Math.min(8, 5 + (i + j) / 2);
				levels[i][j][2] = 60;
			}
		}
		levels[0][0][0] = 1;
	}
	// 解锁下一关; level 2 leads to the next world's level 0
	public final void unlock(int world, int level){
		if (level < 2)
			levels[world][level + 1][0] = 1;
		else if (world < 6)
			levels[world + 1][0][0] = 1;
	}
	// 是否还有下一关; only world 6 level 2 has none
	public final boolean hasNext(int world, int level){
		return level < 2 || world < 6;
	}
	public final String serialize(){
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 3; j++) {
				for (int k = 0; k < 4; k++) {
					if (sb.length() > 0)
						sb.append(',');
					sb.append(levels[i][j][k]);
				}
			}
		}
		return sb.toString();
	}
	public final void deserialize(String data){
		String[] items = data.split(",");
		int n = 0;
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 3; j++) {
				for (int k = 0; k < 4; k++)
					levels[i][j][k] = Integer.parseInt(items[n++].trim());
			}
		}
	}
}
