/*
 * Decodes the six face bitmaps of each theme off the UI thread into a map supplied by the caller
 * and hands that same map to a listener when done. Themes already in the map are skipped, so
 * reusing a map only decodes the missing ones.
 */
package com.lge.hmdplayer.opengl.model.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.lge.hmdplayer.util.VLog;

import java.util.HashMap;

public class ThemeLoadingAsyncTask extends AsyncTask<Void, Void, Void> {
	private Context mContext;
	/**
	 * The caller's map itself: written in doInBackground, then passed back whole to the listener.
	 */
	private HashMap<ThemeInfo.THEME_TYPE, Bitmap[]> mMap;
	private ThemeLoadingListener mLoadingListener;

	public static final String TAG = "ThemeLoadingAsyncTask";

	public ThemeLoadingAsyncTask(Context ctx, HashMap<ThemeInfo.THEME_TYPE, Bitmap[]> bitmapMap, ThemeLoadingListener listener) {
		mContext = ctx;
		mMap = bitmapMap;
		mLoadingListener = listener;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Each of the four blocks runs only when its theme is absent, so repeated runs do not
		// decode twice.
		if (!mMap.containsKey(ThemeInfo.THEME_TYPE.SIMPLE_SCREEN)) {
			VLog.e(TAG, "load basic");
			// Six bitmaps, index i from THEME_RESOURCES[i], matching ThemeBox's face order.
			Bitmap[] resources = new Bitmap[6];
			for (int i = 0; i < resources.length; i++) {
				resources[i] = BitmapFactory.decodeResource(mContext.getResources(), ThemeInfo.SimpleScreen.THEME_RESOURCES[i]);
			}
			mMap.put(ThemeInfo.THEME_TYPE.SIMPLE_SCREEN, resources);
		}

		if (!mMap.containsKey(ThemeInfo.THEME_TYPE.THEATER)) {
			VLog.e(TAG, "load theater");
			Bitmap[] resources = new Bitmap[6];
			for (int i = 0; i < resources.length; i++) {
				resources[i] = BitmapFactory.decodeResource(mContext.getResources(), ThemeInfo.Theater.THEME_RESOURCES[i]);
			}
			mMap.put(ThemeInfo.THEME_TYPE.THEATER, resources);
		}

		if (!mMap.containsKey(ThemeInfo.THEME_TYPE.HOME_THEATER)) {
			VLog.e(TAG, "load home");
			Bitmap[] resources = new Bitmap[6];
			for (int i = 0; i < resources.length; i++) {
				resources[i] = BitmapFactory.decodeResource(mContext.getResources(), ThemeInfo.HomeTheater.THEME_RESOURCES[i]);
			}
			mMap.put(ThemeInfo.THEME_TYPE.HOME_THEATER, resources);
		}

		if (!mMap.containsKey(ThemeInfo.THEME_TYPE.PLANET_THEATER)) {
			VLog.e(TAG, "load prince");
			Bitmap[] resources = new Bitmap[6];
			for (int i = 0; i < resources.length; i++) {
				resources[i] = BitmapFactory.decodeResource(mContext.getResources(), ThemeInfo.PlanetTheater.THEME_RESOURCES[i]);
			}
			mMap.put(ThemeInfo.THEME_TYPE.PLANET_THEATER, resources);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs on the UI thread after doInBackground returns, with the map now holding every
		// theme.
		mLoadingListener.onThemeLoadingDone(mMap);
	}

	/**
	 * The listener must be non-null, as onPostExecute calls it without a check.
	 */
	public interface ThemeLoadingListener {
		public void onThemeLoadingDone(HashMap<ThemeInfo.THEME_TYPE, Bitmap[]> map);
	}
}
