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
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tutorialWatched.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(tutorialWatched[i]);
		}
		return sb.toString();
	}
	public final void deserialize(String data){
		String[] items = data.split(",");
		for (int i = 0; i < tutorialWatched.length; i++)
			tutorialWatched[i] = Integer.parseInt(items[i].trim());
	}
}
