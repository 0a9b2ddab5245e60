/*
 * Returns fixed brightness values: 99 percent, auto mode on, and a range of 50 to 255. The
 * GadgetInterface passed to the constructor is ignored.
 */
package com.lge.hmdplayer.gadgets;

public class Brightness {

    public Brightness(GadgetInterface manager) {
        super();
    }

    public int getBrightnessPercent() {
        return 99;
    }

    public boolean getAutoMode() {
        return true;
    }

    public int getMaxBrightness() {
        return 255;
    }

    public int getMinBrightness() {
        return 50;
    }

}
