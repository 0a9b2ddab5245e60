/*
 * Integer identifiers that tell apart progress, subtitle, fine-tune text and volume updates.
 */
package com.lge.hmdplayer.constants;

public interface ObjectConstants {

	public static final int PROGRESSBAR = 0;
	public static final int SUBTITLE_UPDATE = 1;
	public static final int FINTUNE_TEXTBOX_UPDATE = 3;
	public static final int VOLUME_LEVEL_UPDATE = 4;
}
