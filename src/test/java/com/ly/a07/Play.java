/*
 * Runs a text script against a live game with a display. Each line is trimmed; blanks and lines
 * starting with # are skipped, and the rest are echoed and split on whitespace. Numeric words
 * after the first are parsed into n at the same index, while n[0] and any non-numeric word stay 0.
 * The first word picks a Host action. The run stops after any command that leaves the activity
 * finishing.
 */
package com.ly.a07;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/**
 * Starts the game in the host and runs a script against it:
 * mvn -q test -Dtest=Play -Dscript=FILE [-Dshots=DIR]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = ShadowGameSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	@Test
	public void play() throws Exception {
		String script = System.getProperty("script");
		// Screenshots go under target/shots unless -Dshots names another directory.
		File shots = new File(System.getProperty("shots", "target/shots"));
		Host host = new Host();
		for (String line : Files.readAllLines(new File(script).toPath())) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			System.out.println("> " + line);
			String[] w = line.split("\\s+");
			int[] n = new int[w.length];
			for (int i = 1; i < w.length; i++)
				n[i] = w[i].matches("-?\\d+") ? Integer.parseInt(w[i]) : 0;
			switch (w[0]) {
			case "wait":
				host.pump(n[1]);
				break;
			case "tap":
				host.tap(n[1], n[2]);
				break;
			case "drag":
				host.drag(n[1], n[2], n[3], n[4]);
				break;
			case "pinch":
				host.pinch(n[1], n[2], n[3], n[4]);
				break;
			case "key":
				host.key("back".equals(w[1]) ? KeyEvent.KEYCODE_BACK
						: "volup".equals(w[1]) ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN);
				break;
			case "pause":
				// Drives the activity lifecycle through the controller, then pumps 100 ms so the
				// game can react.
				host.controller.pause();
				host.pump(100);
				break;
			case "resume":
				host.controller.resume();
				host.pump(100);
				break;
			case "shot":
				// The frame comes from the first surface the Host shows; the file name is the
				// second word.
				Bitmap frame = host.frame();
				shots.mkdirs();
				try (FileOutputStream out = new FileOutputStream(new File(shots, w[1] + ".png"))) {
					frame.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				break;
			case "prefs":
				// Lists every preferences file in the app's data directory and prints its entries;
				// the TreeMap sorts them by key, so output order is stable from run to run.
				File dir = new File(host.activity.getApplicationInfo().dataDir, "shared_prefs");
				String[] files = dir.list();
				for (String f : files == null ? new String[0] : files) {
					String name = f.replaceFirst("\\.xml$", "");
					SharedPreferences p = host.activity.getSharedPreferences(name, 0);
					for (Map.Entry<String, ?> e : new TreeMap<>(p.getAll()).entrySet())
						System.out.println(name + ": " + e.getKey() + "=" + e.getValue());
				}
				break;
			default:
				System.out.println("unknown command: " + w[0]);
			}
			// Finishing the activity ends the script at once, so later lines are never run against
			// a closed game.
			if (host.activity.isFinishing())
				break;
		}
		if (host.activity.isFinishing())
			System.out.println("app exited");
	}
}
