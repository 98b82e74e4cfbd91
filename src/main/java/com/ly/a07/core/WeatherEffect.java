/*
 * Animates a screen-sized layer of drifting particles of one kind, chosen by type. The constructor
 * loads that kind's bitmaps, then seeds positions in parallel int arrays; update moves the
 * particles one step per call and draw paints them shifted by the camera offset. bandHeight is
 * shared scratch: a row height for type 0, a column width for types 1 and 3, and the vertical
 * range for type 2. A type outside 0 to 3 gets no arrays, and update and draw then do nothing.
 */
package com.ly.a07.core;

import android.graphics.Bitmap;

import com.ly.a07.engine.GameConfig;
import com.ly.a07.engine.Graphics;
import com.ly.a07.engine.ImageUtil;

import java.io.IOException;
import java.util.Random;

/**
 * type: 0 云, 1 落叶, 2 球, 3 雨
 */
public final class WeatherEffect {
	private int type;
	private int width;
	private int height;
	/**
	 * speeds is used only by type 0 and angles only by type 1.
	 */
	private int[] speeds;
	private int[] angles;
	
	/**
	 * Particle positions: type 0 uses two sets, type 1 three, type 2 only xs and ys, and type 3
	 * two.
	 */
	private int[] xs;
	private int[] ys;
	private int[] xs2;
	private int[] ys2;
	private int[] xs3;
	private int[] ys3;
	private int bandHeight;
	private int bandWidth;
	private int count;
	private Bitmap[] bitmaps;
	private Random random = new Random();
	public WeatherEffect(int type, int width, int height){
		this.type = type;
		this.width = width;
		this.height = height;
		// Bitmaps must load first because type 2 sizes its vertical range from the ball's height.
		loadBitmaps();
		initParticles();
	}
	private void initParticles(){
		switch (type) {
		case 0:
			count = 2;
			xs = new int[count];
			ys = new int[count];
			xs2 = new int[count];
			ys2 = new int[count];
			speeds = new int[count];
			// Each cloud i starts in band i on both axes, e.g. on 800x480 cloud 1 gets x in
			// 400..799 and y in 240..479.
			bandHeight = height / count;
			bandWidth = width / count;
			for (int i = 0; i < count; i++) {
				xs[i] = i * bandWidth + random.nextInt(bandWidth);
				ys[i] = i * bandHeight + random.nextInt(bandHeight);
				xs2[i] = i * bandWidth + random.nextInt(bandWidth);
				ys2[i] = i * bandHeight + random.nextInt(bandHeight);
				// 0 or 1, so a cloud moves 1 or 2 px per update.
				speeds[i] = random.nextInt(2);
			}
			break;
		case 1:
			count = 5;
			angles = new int[count];
			xs = new int[count];
			ys = new int[count];
			ys3 = new int[count];
			xs3 = new int[count];
			xs2 = new int[count];
			ys2 = new int[count];
			// Five equal columns, with one leaf of each set per column; a width below 5 makes
			// nextInt throw.
			bandHeight = width / count;
			for (int i = 0; i < count; i++) {
				xs[i] = i * bandHeight + random.nextInt(bandHeight);
				ys[i] = random.nextInt(height);
				xs3[i] = i * bandHeight + random.nextInt(bandHeight);
				ys3[i] = random.nextInt(height);
				xs2[i] = i * bandHeight + random.nextInt(bandHeight);
				ys2[i] = random.nextInt(height);
				angles[i] = random.nextInt(180);
			}
			break;
		case 2:
			count = 1;
			xs = new int[count];
			ys = new int[count];
			// y is drawn from 0 up to height minus the ball height, so the ball must be shorter
			// than the screen for nextInt to accept the range.
			bandHeight = height - bitmaps[0].getHeight();
			for (int i = 0; i < count; i++) {
				xs[i] = random.nextInt(width);
				ys[i] = random.nextInt(bandHeight);
			}
			break;
		case 3:
			count = 80;
			xs = new int[count];
			ys = new int[count];
			xs2 = new int[count];
			ys2 = new int[count];
			// 80 columns, e.g. a width of 480 gives 6 px columns; a width below 80 makes nextInt
			// throw.
			bandHeight = width / count;
			for (int i = 0; i < count; i++) {
				xs[i] = i * bandHeight + random.nextInt(bandHeight);
				ys[i] = random.nextInt(height);
				xs2[i] = i * bandHeight + random.nextInt(bandHeight);
				ys2[i] = random.nextInt(height);
			}
			break;
		}
	}
	private void loadBitmaps(){
		// A failed load is only printed and leaves that slot null, yet initParticles for type 2
		// and update for types 0 and 2 read bitmaps[0] sizes.
		try {
			switch (type) {
			case 0:
				bitmaps = new Bitmap[2];
				for (int i = 0; i < 2; i++)
					bitmaps[i] = ImageUtil.loadBitmap("Anim/Cover/Cloud" + i + ".png");
				break;
			case 1:
				bitmaps = new Bitmap[3];
				for (int i = 0; i < 3; i++)
					bitmaps[i] = ImageUtil.loadBitmap("Anim/Cover/Leaf" + i + ".png");
				break;
			case 2:
				bitmaps = new Bitmap[1];
				for (int i = 0; i < 1; i++)
					bitmaps[0] = ImageUtil.loadBitmap("Anim/Cover/Boll" + i + ".png");
				break;
			case 3:
				bitmaps = new Bitmap[2];
				for (int i = 0; i < 2; i++)
					bitmaps[i] = ImageUtil.loadBitmap("Anim/Cover/Rain" + i + ".png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public final void update(){
		switch (type) {
		case 0:
			for (int i = 0; i < count; i++) {
				// Unary minus binds before the shift, so the limit is twice the bitmap width to
				// the left, e.g. a 100 px cloud respawns at the right edge, in its own band, once
				// it passes x -200.
				if (xs[i] < -bitmaps[0].getWidth() << 1) {
					xs[i] = width;
					ys[i] = i * bandHeight + random.nextInt(bandHeight);
					speeds[i] = random.nextInt(2);
				}
				// Both cloud sets in band i share speeds[i], so a respawn of either one also
				// changes the other's speed.
				xs[i] -= speeds[i] + 1;
				if (xs2[i] < -bitmaps[0].getWidth() << 1) {
					xs2[i] = width;
					ys2[i] = i * bandHeight + random.nextInt(bandHeight);
					speeds[i] = random.nextInt(2);
				}
				xs2[i] -= speeds[i] + 1;
			}
			break;
		case 1:
			bandHeight = width / count;
			for (int i = 0; i < count; i++) {
				// All three leaves in column i turn by the same angle, 20 per update, and a
				// respawn of any of them re-randomises it.
				angles[i] += 20;
				// Falls height/100 per update, e.g. 4 px at height 480; a leaf's x never changes.
				ys[i] += (height / 100);
				if (ys[i] > height){
					// Respawns above the top by 0 up to a quarter of the screen height, e.g. 0 to
					// 119 px when centerY is 240.
					ys[i] = -random.nextInt(GameConfig.centerY >> 1);
					angles[i] = random.nextInt(180);
				}
				ys3[i] += (height / 100);
				if (ys3[i] > height){
					ys3[i] = -random.nextInt(GameConfig.centerY >> 1);
					angles[i] = random.nextInt(180);
				}
				ys2[i] +=  (height / 100);
				if (ys2[i] > height) {
					ys2[i] = -random.nextInt(GameConfig.centerY >> 1);
					angles[i] = random.nextInt(180);
				}
			}
			break;
		case 2:
			for (int i = 0; i < count; i++) {
				if (xs[i] < -bitmaps[0].getWidth()) {
					// Reappears beyond the right edge, e.g. at x 800..1599 when the width is 800.
					xs[i] = width + random.nextInt(width);
					ys[i] = random.nextInt(bandHeight);
				}
				// The step is width/800 px, so at widths under 800 it is 0 and the ball stays
				// still.
				xs[i] -= width / 800;
			}
			break;
		case 3:
			bandHeight = width / count;
			for (int i = 0; i < count; i++) {
				// Falls height/10 per update; draw doubles y, so on screen a drop moves twice that
				// and respawns once its drawn y passes twice the height.
				ys[i] +=  (height / 10);
				if (ys[i] > height)
					ys[i] = -random.nextInt(GameConfig.centerY >> 1);
				ys2[i] +=  (height / 10);
				if (ys2[i] > height)
					ys2[i] = -random.nextInt(GameConfig.centerY >> 1);
			}
			break;
		}
	}
	/**
	 * Every particle is offset by the camera position; each set is drawn with its own bitmap.
	 */
	public final void draw(Graphics g, int cameraX, int cameraY){
		switch (type) {
		case 0:
			for (int i = 0; i < count; i++)
				g.drawImage(bitmaps[0], xs[i] + cameraX, ys[i] + cameraY, 4097);
			for (int i = 0; i < count; i++)
				g.drawImage(bitmaps[1], xs2[i] + cameraX, ys2[i] + cameraY, 4097);
			break;
		case 1:
			for (int i = 0; i < count; i++)
				ImageUtil.drawTransformed(g, bitmaps[0], xs[i] + cameraX, ys[i] + cameraY, false, angles[i], 1.0F);
			for (int i = 0; i < count; i++)
				ImageUtil.drawTransformed(g, bitmaps[1], xs3[i] + cameraX, ys3[i] + cameraY, false, angles[i], 1.0F);
			for (int i = 0; i < count; i++)
				ImageUtil.drawTransformed(g, bitmaps[2], xs2[i] + cameraX, ys2[i] + cameraY, false, angles[i], 1.0F);
			break;
		case 2:
			for (int i = 0; i < count; i++)
				g.drawImage(bitmaps[0], xs[i] + cameraX, ys[i] + cameraY, 4097);
			break;
		case 3:
			for (int i = 0; i < count; i++)
				g.drawImage(bitmaps[0], xs[i] + cameraX, (ys[i] * 2) + cameraY, 4097);
			for (int i = 0; i < count; i++)
				g.drawImage(bitmaps[1], xs2[i] + cameraX, (ys2[i] * 2) + cameraY, 4097);
			break;
		}
	}
	/**
	 * Drops the arrays and bitmaps; update and draw must not be called after this.
	 */
	public final void release(){
		bitmaps = null;
		xs = null;
		ys = null;
		xs2 = null;
		ys2 = null;
		xs3 = null;
		ys3 = null;
		angles = null;
	}
}
