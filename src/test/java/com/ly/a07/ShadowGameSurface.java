package com.ly.a07;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The device's display in the host: a SurfaceView's surface is a bitmap that lockCanvas hands out,
 * made when the host shows the view and dropped when it is taken away.
 */
@Implements(SurfaceView.class)
public class ShadowGameSurface extends ShadowSurfaceView {
	private final Surface surface = new Surface();

	@Implementation
	protected SurfaceHolder getHolder() {
		return surface;
	}

	public Surface surface() {
		return surface;
	}

	public static class Surface extends FakeSurfaceHolder {
		private final ReentrantLock lock = new ReentrantLock();
		private volatile Bitmap bitmap;

		public boolean created() {
			return bitmap != null;
		}

		public void create(int width, int height) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.BLACK);
			for (SurfaceHolder.Callback c : new ArrayList<>(getCallbacks())) {
				c.surfaceCreated(this);
				c.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}

		public void destroy() {
			for (SurfaceHolder.Callback c : new ArrayList<>(getCallbacks()))
				c.surfaceDestroyed(this);
			lock.lock();
			bitmap = null;
			lock.unlock();
		}

		@Override
		public Canvas lockCanvas() {
			lock.lock();
			if (bitmap == null) {
				lock.unlock();
				return null;
			}
			return new Canvas(bitmap);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			lock.unlock();
		}

		/** The last whole frame posted, or null before the surface exists. */
		public Bitmap frame() {
			lock.lock();
			try {
				return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
			} finally {
				lock.unlock();
			}
		}
	}
}
