/*
 * Saves the chosen theme as an integer in a private preferences file and reads it back, falling
 * back to a caller default when the stored value is at or above the number of THEME_TYPE
 * constants.
 */
package com.lge.hmdplayer.opengl.model.theme;

import android.content.Context;
import android.content.SharedPreferences;

import com.lge.hmdplayer.util.VLog;

public class ThemePref {
	private static final String THEME_PREF_KEY = "theme_pref_key";
	private Context mContext;
	private SharedPreferences mPref;
	private static final String TAG = "ThemePref";

	public ThemePref(Context ctx) {
		mContext = ctx;
		mPref = mContext.getSharedPreferences(THEME_PREF_KEY,
				Context.MODE_PRIVATE);
	}

	public void setThemeId(int id) {
		SharedPreferences.Editor edit = mPref.edit();
		// The same string names both the preferences file and the key.
		edit.putInt(THEME_PREF_KEY, id);
		edit.commit();
	}

	public int getThemeId(int defVal) {
		int id = mPref.getInt(THEME_PREF_KEY, defVal);
		VLog.d(TAG, "theme id = " + id);
		// With four theme types, a stored 4 yields defVal, while a stored 2 is returned.
		if (id >= ThemeInfo.THEME_TYPE.values().length) {
			id = defVal;		// stored id is not a known theme, fall back to the default
		}
		return id;
	}
}
