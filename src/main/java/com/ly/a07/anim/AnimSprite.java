package com.ly.a07.anim;

import android.graphics.Bitmap;

import com.ly.a07.engine.Frame;
import com.ly.a07.engine.Graphics;

/**
 * A sprite placed at (x, y), showing one frame of one action of an AnimFile.
 * A new sprite is on action 0, frame 0, looping forever.
 */
public final class AnimSprite {
	private Bitmap[] images;
	private int[][][][] parts;
	private int[][][][] rects;
	private int x;
	private int y;
	private int action;
	private int frame;
	/** -1 循环, n 播放 n 次 */
	private int loops = -1;
	/** 已播完的次数 */
	private int played;
	/** 隐藏物品数, -1 为未设置 */
	private int count = -1;
	private boolean[] found;

	public AnimSprite(AnimFile file, int x, int y) {
		this.images = file.images;
		this.parts = file.parts;
		this.rects = file.rects;
		this.x = x;
		this.y = y;
	}

	/**
	 * Rect i of the current frame moved by the sprite's position: {x, y, w, h}.
	 */
	public int[] getRect(int i) {
		int[] r = rects[action][frame][i];
		return new int[] { r[0] + x, r[1] + y, r[2], r[3] };
	}

	/**
	 * Draws the parts of the current frame from (px, py); while a count is set, only parts
	 * 0..count-1.
	 */
	public void draw(Graphics g, int px, int py) {
		int[][] p = parts[action][frame];
		int n = p.length;
		if (count >= 0 && count < n) {
			n = count;
		}
		for (int i = 0; i < n; i++) {
			Bitmap b = images[p[i][0]];
			if (b != null) {
				g.drawImage(b, px + p[i][1], py + p[i][2], 4097);
			}
		}
	}

	/**
	 * Starts action from frame 0. loops: -1 forever, 1 plays once and stays on the last frame,
	 * n plays n times.
	 */
	public void setAction(int action, int loops) {
		this.action = action;
		this.loops = loops;
		frame = 0;
		played = 0;
	}

	/** Jumps to a frame of the current action; the loops stay as they are. */
	public void setFrame(int frame) {
		this.frame = frame;
	}

	public void nextFrame() {
		if (frame < parts[action].length - 1) {
			frame++;
		} else if (loops == -1 || played + 1 < loops) {
			// 播完一次, 从头再来
			played++;
			frame = 0;
		}
	}

	public int getFrame() {
		return frame;
	}

	/** Frames of the current action. */
	public int getFrameCount() {
		return parts[action].length;
	}

	public void release() {
		images = null;
		parts = null;
		rects = null;
		found = null;
	}

	/**
	 * Makes items 0..n-1 (rects and parts of the current frame) the unfound targets, clearing
	 * earlier finds.
	 */
	public void setCount(int n) {
		count = n;
		found = new boolean[n];
	}

	/**
	 * The first unfound target whose rect touches the w*h box centred on (px, py), marked found,
	 * or null. Map coordinates: the sprite's position is not added.
	 */
	public Frame hitItem(int px, int py, int w, int h) {
		int bx = px - w / 2;
		int by = py - h / 2;
		for (int i = 0; i < count; i++) {
			int[] r = rects[action][frame][i];
			if (!found[i] && r[0] < bx + w && bx < r[0] + r[2] && r[1] < by + h && by < r[1] + r[3]) {
				return pick(i);
			}
		}
		return null;
	}

	/** The first unfound target, marked found, or null. */
	public Frame findUnpicked() {
		for (int i = 0; i < count; i++) {
			if (!found[i]) {
				return pick(i);
			}
		}
		return null;
	}

	private Frame pick(int i) {
		found[i] = true;
		int[] r = rects[action][frame][i];
		Frame f = new Frame();
		f.x = r[0];
		f.y = r[1];
		f.width = r[2];
		f.height = r[3];
		return f;
	}
}
