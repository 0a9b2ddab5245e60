/*
 * Declares the callback contract through which gestures, subtitles and the presentation view
 * report events to one listener. Each event kind has its own enum and callback method; the two
 * Object arguments are untyped, so their meaning depends on the event type and must be agreed
 * between sender and receiver.
 */
package com.lge.hmdplayer.gadgets;

public interface GadgetInterface {

    enum GestureGadgetEventType{
        SINGLE_TAP,
        LONG_PRESS,
        SCALE,
        VOLUME_SCROLL,
        VOLUME_END,
        FINETUNE_START,
        FINETUNE,
        FINETUNE_END,
        GESTURE_CANCEL,
        LONG_TWO_PRESS,
    }

    enum SubtitleGadgetEventType{
        SETTEXT,
        SETVISIVILITY,
        STARTMEDIAPLAYERTIMER,
        CHECKINTERNALSUBTITLE,
    }

    enum PresentationViewEventType{
        ANIMATION_END
    }

    void onGadgetGestureEvent(GestureGadgetEventType eventType, Object arg1, Object arg2);

    void onGadgetSubtitleEvent(SubtitleGadgetEventType subtitleEventType, Object arg1, Object arg2);

    void onGadgetPresentationViewEvent(PresentationViewEventType presentationViewType);

}
