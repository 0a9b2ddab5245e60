/*
 * Holds fixed constants for the viewing themes: the cube edge used by ThemeBox, an enum naming the
 * four themes and one nested class of screen and lighting values per theme. Each nested class also
 * lists the six bitmap resources that ThemeLoadingAsyncTask decodes for its theme.
 */
package com.lge.hmdplayer.opengl.model.theme;

import com.lge.hmdplayer.R;

public class ThemeInfo {
	/**
	 * Full edge length of the theme cube; ThemeBox places each face at half of it, 3.015, from the
	 * origin.
	 */
	public static final float CUBESIZE = 6.03f;
	public static final float DEFAULT_SCREEN_DISTANCE = 3.0f;

	/**
	 * ThemePref stores a theme as an integer and rejects values at or above the number of these
	 * constants, so the ids are treated as ordinals; reordering or removing constants changes what
	 * a stored id selects.
	 */
	public enum THEME_TYPE {
		SIMPLE_SCREEN,
		THEATER,
		HOME_THEATER,
		PLANET_THEATER
	}

	/**
	 * Each theme class keeps the same set of fields, so the screen and lighting values can be read
	 * the same way for every THEME_TYPE.
	 */
	public static class SimpleScreen {
		public static final float SCREEN_DISTANCE = -2.9850001f;
		public static final float SCREEN_WIDTH = 3.7627203f;
		public static final float SCREEN_HEIGHT = 2.0260801f;
		public static final float SCREEN_EDGE_CLEARNESS = 500f;
		public static final float SCREEN_BOTTOM_MARGIN = -0.8442f;
		public static final float LIGHT_COEFFICIENT = 1.0f;
		public static final float SURFACE_COEFFICIENT = 0.3f;
		/**
		 * Six entries in face order; ThemeLoadingAsyncTask decodes them by index, and
		 * ThemeBox.setThemeResource puts bitmap i on cube face i, so this order must match the
		 * face order of the cube's vertex data.
		 */
		public static final int THEME_RESOURCES[] = {
				R.drawable.simple_screen_far,
				R.drawable.simple_screen_near,
				R.drawable.simple_screen_left,
				R.drawable.simple_screen_right,
				R.drawable.simple_screen_top,
				R.drawable.simple_screen_bottom
		};
	}

	public static class Theater {
		public static final float SCREEN_DISTANCE = -2.9850001f;
		public static final float SCREEN_WIDTH = 4.3416004f;
		public static final float SCREEN_HEIGHT = 2.4120002f;
		public static final float SCREEN_EDGE_CLEARNESS = 500f;
		public static final float SCREEN_BOTTOM_MARGIN = -0.8442f;
		public static final float LIGHT_COEFFICIENT = 2.0f;
		public static final float SURFACE_COEFFICIENT = 0.5f;
		public static final int THEME_RESOURCES[] = {
				R.drawable.theater_far,
				R.drawable.theater_near,
				R.drawable.theater_left,
				R.drawable.theater_right,
				R.drawable.theater_top,
				R.drawable.theater_bottom
		};
	}

	public static class HomeTheater {
		public static final float SCREEN_DISTANCE = -2.9850001f;
		public static final float SCREEN_WIDTH = 2.58084f;
		public static final float SCREEN_HEIGHT = 1.47132f;
		public static final float SCREEN_EDGE_CLEARNESS = 1000f;
		public static final float SCREEN_BOTTOM_MARGIN = -0.529434f;
		/**
		 * Feeds uLightCoefficient through ThemeBox.setThemeResource; the surface value below feeds
		 * uSurfaceCoefficient.
		 */
		public static final float LIGHT_COEFFICIENT = 0.3f;
		public static final float SURFACE_COEFFICIENT = 0.9f;
		public static final int THEME_RESOURCES[] = {
				R.drawable.home_theater_far,
				R.drawable.home_theater_near,
				R.drawable.home_theater_left,
				R.drawable.home_theater_right,
				R.drawable.home_theater_top,
				R.drawable.home_theater_bottom
		};
	}

	public static class PlanetTheater {
		public static final float SCREEN_DISTANCE = -2.9850001f;
		public static final float SCREEN_WIDTH = 3.7627203f;
		public static final float SCREEN_HEIGHT = 2.0260801f;
		public static final float SCREEN_EDGE_CLEARNESS = 500f;
		public static final float SCREEN_BOTTOM_MARGIN = -0.8442f;
		public static final float LIGHT_COEFFICIENT = 0.5f;
		public static final float SURFACE_COEFFICIENT = 0.9f;
		public static final int THEME_RESOURCES[] = {
				R.drawable.planet_theater_far,
				R.drawable.planet_theater_near,
				R.drawable.planet_theater_left,
				R.drawable.planet_theater_right,
				R.drawable.planet_theater_top,
				R.drawable.planet_theater_bottom
		};
	}
}
