/*
 * Declares one shared string constant whose value is "subtitle".
 */
package com.lge.hmdplayer.gadgets.externalsubtitle;

public class SubtitleIntent {
    static public final String EXTRA_SUBTITLE = "subtitle";
}
