/*
 * Stores Savable objects as strings under a key in the SaveTD preferences file, and turns int
 * arrays into comma-separated text and back.
 */
package com.ly.a07.core;

import android.content.SharedPreferences;

import com.ly.a07.MainActivity;

public final class SaveStore {
	public static final void save(String key, Savable savable){
		SharedPreferences sp = MainActivity.loadPrefs("SaveTD");
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, savable.serialize());
		// commit writes synchronously before save returns.
		editor.commit();
		
		System.gc();
	}
	public static final void load(String key, Savable savable){
		SharedPreferences sp = MainActivity.loadPrefs("SaveTD");
		String temp = sp.getString(key, "");
		// A missing or empty entry leaves savable untouched.
		if (temp.length() > 0){
			savable.deserialize(temp);
			System.gc();
		}
	}
	/**
	 * The ints as comma-separated text, the form RoleData and Info are saved in.
	 */
	static final String join(int[] values){
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(values[i]);
		}
		return sb.toString();
	}
	/**
	 * Reads text made by join back into values.
	 */
	static final void split(String data, int[] values){
		// Needs at least values.length items and ignores any extra, e.g. "3, 0,12" fills three
		// ints with 3, 0 and 12 after trimming; fewer items or a non-number throws.
		String[] items = data.split(",");
		for (int i = 0; i < values.length; i++)
			values[i] = Integer.parseInt(items[i].trim());
	}

}
