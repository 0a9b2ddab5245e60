/*
 * Collects intent action strings and extra keys and values used by the player. The values are
 * plain strings, so a sender and a receiver match only when both use exactly the same text, and
 * changing a value breaks that match.
 */
package com.lge.hmdplayer.constants;

public interface IntentConstants {
  // Intent Action
  public static final String ACTION_UPDATE_NOW_PLAYING_VIDEO = "com.lge.videoplayer.intent.action.UPDATE_RECENT_VIDEO";
  public static final String CALL_FLOATING_SILENCE = "com.lge.action.CALLALERTING_SILENCE";
  public static final String INTENT_ACTION_VR_REORIENTATION = "com.lge.settings.vr.intent.action.VR_REORIENTATION";

  public static final String EXTRA_BUCKETID = "bucketid";
  public static final String EXTRA_SORT = "sort";

  /**
   * EXTRA_STATE, EXTRA_KEY_R1_CONNECTION_STATE and INTENT_EXTRA_KEY_VR_STATE all hold "state", so
   * they name the same extra, and the action an intent carries is what tells which meaning
   * applies.
   */
  public static final String EXTRA_STATE = "state";

  // R1 Connection
  public static final String INTENT_ACTION_R1_CONNECTION = "com.lge.intent.action.VR_PLUGGED";
  public static final String EXTRA_KEY_R1_CONNECTION_STATE = "state";

  // VR Mode
  public static final String INTENT_ACTION_VR_MODE = "com.lge.intent.action.VR_MODE";

  public static final String INTENT_EXTRA_KEY_VR_STATE = "state";
  /**
   * Uses a key different from "state", so it can sit in the same intent as the state extras
   * without clashing.
   */
  public static final String EXTRA_KEY_FROM_VR = "is_from_vr";

  // Voice Command
  public static final String INTENT_ACTION_VOICE_ACTION = "com.lge.lgvoice.intent.action.VOICE_ACTION";
  public static final String INTENT_ACTION_VOICE_SHOW_TEXT = "com.lge.lgvoice.intent.action.SHOW_TEXT";
  public static final String INTENT_ACTION_VOICE_PAGE_CHANGED = "com.lge.lgvoice.intent.action.PAGE_CHANGED";

  /**
   * These voice extra keys carry fully prefixed names, unlike the short bucketid, sort and state
   * keys above.
   */
  public static final String EXTRA_KEY_VOICE_COMMAND = "com.lge.lgvoice.intent.extra.COMMAND";
  public static final String EXTRA_KEY_VOICE_ITEM = "com.lge.lgvoice.intent.extra.ITEM";
  public static final String EXTRA_KEY_VOICE_ITEM_NAMES = "com.lge.lgvoice.intent.extra.ITEM_NAMES";
  public static final String EXTRA_KEY_VOICE_COMMAND_NAMES = "com.lge.lgvoice.intent.extra.COMMANDS_NAMES";
  public static final String EXTRA_KEY_VOICE_SHOW_HIDE = "com.lge.lgvoice.intent.extra.SHOW_HIDE";

  // Voice Command
  public static final String EXTRA_VALUE_VOICE_COMMAND_PLAY = "open";
  /**
   * Each voice command value is a distinct string, so one received command text can match at most
   * one of these constants.
   */
  public static final String EXTRA_VALUE_VOICE_COMMAND_PAUSE = "stop_content";
  public static final String EXTRA_VALUE_VOICE_COMMAND_REWIND = "rewind";
  public static final String EXTRA_VALUE_VOICE_COMMAND_FAST_FORWARD = "forward";
  public static final String EXTRA_VALUE_VOICE_COMMAND_PREVIOUS = "previous";
  public static final String EXTRA_VALUE_VOICE_COMMAND_SHOW = "show_content";

  // Intent Actions
  public static final String LGE_STATUSBAR_COLLAPSED = "com.lge.statusbar.collapsed";
  public static final String LGE_STATUSBAR_EXPANDED = "com.lge.statusbar.expanded";
}
