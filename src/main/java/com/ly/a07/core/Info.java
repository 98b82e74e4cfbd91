package com.ly.a07.core;

/**
 * 教学视频记录, saved under "Info" as comma-separated ints.
 */
public final class Info implements Savable {
	public static final Info instance = new Info();
	/**
	 * One flag a world; 0 = not watched, 1 = watched.
	 */
	public int[] tutorialWatched = new int[7];
	public final String serialize(){
		return SaveStore.join(tutorialWatched);
	}
	public final void deserialize(String data){
		SaveStore.split(data, tutorialWatched);
	}
}
