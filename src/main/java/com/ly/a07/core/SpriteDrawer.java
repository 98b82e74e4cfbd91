package com.ly.a07.core;

import android.graphics.Bitmap;

import com.ly.a07.MainActivity;
import com.ly.a07.engine.Graphics;
import com.ly.a07.engine.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SpriteDrawer {
	/**
	 * Reads an asset as UTF-8 text. A missing or unreadable asset gives "".
	 */
	public static final String readText(String assetPath){
		try {
			InputStream in = MainActivity.getAppContext().getAssets().open(assetPath);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
	/**
	 * The strip holds cells equal cells side by side. single draws cell value - 1 alone; otherwise
	 * the decimal digits of value are drawn left to right, cell d for digit d. The block is placed
	 * at x, y by anchor. Each cell is clipped out of the strip, so the paint's alpha applies.
	 */
	public static final void drawNumber(Graphics g, Bitmap strip, boolean single, int value, int cells,
			int x, int y, int anchor){
		int cellWidth = strip.getWidth() / cells;
		int cellHeight = strip.getHeight();
		String digits = single ? null : String.valueOf(value);
		int count = single ? 1 : digits.length();
		int width = count * cellWidth;
		if ((anchor & Graphics.HCENTER) != 0)
			x -= width >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= width;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= cellHeight >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= cellHeight;
		for (int i = 0; i < count; i++) {
			int cell = single ? value - 1 : digits.charAt(i) - '0';
			int cx = x + i * cellWidth;
			g.clipRect(cx, y, cellWidth, cellHeight);
			g.drawImage(strip, cx - cell * cellWidth, y, 4097);
			ImageUtil.resetClip(g);
		}
	}
}
