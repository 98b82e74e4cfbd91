package com.ly.a07.anim;

import android.graphics.Bitmap;

import com.ly.a07.core.SpriteDrawer;
import com.ly.a07.engine.ImageUtil;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A sprite file: actions, each with frames, each frame with parts (an image drawn at an offset)
 * and rects (layout boxes).
 * <p>
 * The .anu format (plain text, UTF-8, one record a line, tokens separated by spaces; blank lines
 * and lines starting with # are ignored):
 * <pre>
 *   action                 starts a new action (actions are numbered 0, 1, ... in file order)
 *   frame                  starts a new frame in the current action (frames numbered 0, 1, ... within it)
 *   part IMG DX DY         in the current frame: image number IMG of the .txt list, drawn top-left at (x+DX, y+DY) where (x, y) is the point draw() gets
 *   rect X Y W H           in the current frame: layout rect, numbered 0, 1, ... within the frame; getRect(i) returns {X+sx, Y+sy, W, H} where (sx, sy) is the sprite's own position
 * </pre>
 * The .txt beside each .anu lists image file names (with extension, relative to the .anu's
 * folder), one a line; image number 0 is the first line. A sprite with no pictures lists none (an
 * empty line is fine).
 */
public final class AnimFile {
	/** 图片, 按 .txt 的顺序; 读不到的为 null */
	Bitmap[] images;
	/** [action][frame][part] = {IMG, DX, DY} */
	int[][][][] parts;
	/** [action][frame][rect] = {X, Y, W, H} */
	int[][][][] rects;

	/**
	 * imageList is the text of the .txt list. flag is kept for the callers; it has no use here.
	 */
	public AnimFile(String anuPath, String imageList, boolean flag) {
		parse(SpriteDrawer.readText(anuPath));
		loadImages(anuPath.substring(0, anuPath.lastIndexOf('/') + 1), imageList);
	}

	private void parse(String text) {
		ArrayList<ArrayList<ArrayList<int[]>>> partList = new ArrayList<ArrayList<ArrayList<int[]>>>();
		ArrayList<ArrayList<ArrayList<int[]>>> rectList = new ArrayList<ArrayList<ArrayList<int[]>>>();
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] t = line.split("\\s+");
			if (t[0].equals("action")) {
				partList.add(new ArrayList<ArrayList<int[]>>());
				rectList.add(new ArrayList<ArrayList<int[]>>());
			} else if (t[0].equals("frame")) {
				partList.get(partList.size() - 1).add(new ArrayList<int[]>());
				rectList.get(rectList.size() - 1).add(new ArrayList<int[]>());
			} else if (t[0].equals("part")) {
				ArrayList<ArrayList<int[]>> frames = partList.get(partList.size() - 1);
				frames.get(frames.size() - 1).add(new int[] { Integer.parseInt(t[1]),
						Integer.parseInt(t[2]), Integer.parseInt(t[3]) });
			} else if (t[0].equals("rect")) {
				ArrayList<ArrayList<int[]>> frames = rectList.get(rectList.size() - 1);
				frames.get(frames.size() - 1).add(new int[] { Integer.parseInt(t[1]),
						Integer.parseInt(t[2]), Integer.parseInt(t[3]), Integer.parseInt(t[4]) });
			}
		}
		parts = toArray(partList);
		rects = toArray(rectList);
	}

	private static int[][][][] toArray(ArrayList<ArrayList<ArrayList<int[]>>> list) {
		int[][][][] result = new int[list.size()][][][];
		for (int a = 0; a < result.length; a++) {
			ArrayList<ArrayList<int[]>> frames = list.get(a);
			result[a] = new int[frames.size()][][];
			for (int f = 0; f < result[a].length; f++) {
				result[a][f] = frames.get(f).toArray(new int[0][]);
			}
		}
		return result;
	}

	private void loadImages(String folder, String imageList) {
		ArrayList<String> names = new ArrayList<String>();
		String[] lines = imageList.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String name = lines[i].trim();
			if (name.length() > 0) {
				names.add(name);
			}
		}
		images = new Bitmap[names.size()];
		for (int i = 0; i < images.length; i++) {
			try {
				images[i] = ImageUtil.loadBitmap(folder + names.get(i));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
