/*
 * Declares four void callbacks: setText takes a String, setVisibility an int, the rest nothing.
 */
package com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem;

public interface SubtitleUpdater {
    void checkInternalSubtitle();
    void setText(String text);
    void setVisibility(int visibility);
    void timerStart();
}
