package com.ly.a07.core;

import android.graphics.Bitmap;

import com.ly.a07.engine.Graphics;
import com.ly.a07.engine.ImageUtil;

import java.io.IOException;

/**
 * 火花: world 2's spark, a strip of 9 equal cells played in a loop.
 */
public final class SparkEffect {
	private static final int CELLS = 9;
	private Bitmap bitmap;
	private int frame;
	/**
	 * phase is the cell to start at, so several sparks can run out of step.
	 */
	public SparkEffect(int phase){
		frame = phase;
		try {
			bitmap = ImageUtil.loadBitmap("Anim/Anim3/Spark.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public final void update(){
		frame = (frame + 1) % CELLS;
	}
	// 当前帧左上角对齐 x, y
	public final void draw(Graphics g, int x, int y){
		SpriteDrawer.drawNumber(g, bitmap, true, frame + 1, CELLS, x, y, 4097);
	}
	public final void release(){
		bitmap = null;
	}
}
