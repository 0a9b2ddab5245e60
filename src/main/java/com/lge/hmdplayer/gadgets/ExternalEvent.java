/*
 * Bridges Android system broadcasts and audio focus changes to the host Context, which must
 * implement ExternalEventInterface; each receiver casts mContext and forwards the event, sometimes
 * after reading an extra from the intent. Registration is split into two groups: registerOnCreate
 * pairs with unregisterOnDestory, and registerOnStart pairs with unregisterOnStop. A boolean flag
 * per receiver records whether it is currently registered, so repeated register or unregister
 * calls do nothing. Audio focus is requested in the start group and abandoned at the end of
 * unregisterOnStop.
 */
package com.lge.hmdplayer.gadgets;

import android.bluetooth.BluetoothA2dp;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.BatteryManager;

import com.lge.hmdplayer.R;
import com.lge.hmdplayer.util.VLog;

import java.util.ArrayList;

public class ExternalEvent {
    private static final String TAG = "ExternalEvent";

    /**
     * Used both for registering receivers and as the callback target; each forwarding receiver
     * casts it to ExternalEventInterface, so a Context that does not implement it throws
     * ClassCastException on the first delivered event.
     */
    private Context mContext;
    /**
     * Each flag is set true only after a successful registerReceiver and cleared after
     * unregisterReceiver, because unregistering a receiver that is not registered throws
     * IllegalArgumentException and registering twice would deliver each broadcast twice.
     */
    private boolean mLockScreenReceiverInit = false;
    private boolean mPowerOffReceiverInit = false;
    private boolean mCallFloatingReceiverInit = false;
    private boolean mQuickCoverReceiverInit = false;
    private boolean mSDCardReceiverInit = false;
    private boolean mBatteryReceiverInit = false;

    private boolean mStatusBarReceiverInit = false;
    private boolean mHeadSetStateReceiverInit = false;
    private boolean mReOrientationReceiverInit = false;
    private boolean mVoiceReceiverInit = false;
    private boolean mHmdConnectionReceiverInit = false;

    /**
     * Obtained once in the constructor and used for both requesting and abandoning focus with the
     * same listener instance, which abandonAudioFocus needs to match the earlier request.
     */
    private AudioManager mAudioManager;

    private BroadcastReceiver mSDCardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((ExternalEventInterface) mContext).onSDCardReceiver(intent);
        }
    };
    private BroadcastReceiver mPowerOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((ExternalEventInterface) mContext).onPowerOffReceiver(intent);
        }
    };
    private final BroadcastReceiver mQuickCoverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((ExternalEventInterface) mContext).onQuickCoverReceiver(intent);
        }
    };
    private BroadcastReceiver mCallFloatingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((ExternalEventInterface) mContext).onCallFloatingReceiver(intent);
        }
    };
    private BroadcastReceiver mLockScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((ExternalEventInterface) mContext).onLockScreenReceiver(intent);
        }
    };

    /**
     * Forwards live battery updates with isStart false; the first level is delivered separately by
     * registerBattery with isStart true.
     */
    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Falls back to -1 when the intent carries no level extra, so the callback must accept
            // -1 as "unknown".
            int batt_level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            ((ExternalEventInterface) mContext).onBatteryReceiver(batt_level, false);
        }
    };

    /**
     * Passes the raw AudioManager focus code, such as a loss or gain constant, straight through
     * without interpreting it.
     */
    private OnAudioFocusChangeListener mAudioFocusListener = new OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            ((ExternalEventInterface) mContext).onAudioFocusChange(focusChange);
        }
    };

    private BroadcastReceiver mStatusBarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((ExternalEventInterface) mContext).onStatusbarChange(intent);
        }
    };

    private BroadcastReceiver mHeadSetStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((ExternalEventInterface) mContext).onHeadSetStateChange(intent);
        }
    };

    /**
     * One receiver serves two actions, and both paths end in the same onReOrientation callback.
     */
    private BroadcastReceiver mReOrientationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lge.settings.vr.intent.action.VR_REORIENTATION".equals(action)) {
                VLog.d(TAG, "VR reorientation received");
                ((ExternalEventInterface) mContext).onReOrientation();
            } else if ("com.lge.intent.action.VR_MODE".equals(action)) {
                // A missing "state" extra yields -1, which, like 0, falls through without a
                // callback.
                int extra = intent.getIntExtra("state", -1);
                VLog.d(TAG, "Glasses state received. extra:" + extra);
                // Only the value 1 triggers a reset; for example state 0 logs and returns without
                // calling the host.
                if (extra == 1) {
                    // Glasses connected: reset the orientation.
                    ((ExternalEventInterface) mContext).onReOrientation();
                }
            }
        }
    };

    private BroadcastReceiver mVoiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((ExternalEventInterface) mContext).onVoiceReceiver(intent);
        }
    };

    private BroadcastReceiver mHmdConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without a "state" extra are dropped entirely, so the host never receives a
            // default "disconnected" report from them.
            if(intent.hasExtra("state")) {
                // Since the extra is known to exist, the default 0 is never used; any value other
                // than 1, such as 2, reads as disconnected.
                boolean connected = (intent.getIntExtra("state", 0) == 1);
                ((ExternalEventInterface) mContext).onHmdConnectionStateChanged(connected);
            }
        }
    };

    /**
     * Only stores the context and fetches the audio service; no receiver is registered until one
     * of the register methods runs.
     */
    public ExternalEvent(Context aContext) {
        mContext = aContext;

        /* For audio focus */
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Registers the receivers that stay active for the whole lifetime, including while stopped;
     * call once per create and balance with unregisterOnDestory.
     */
    public void registerOnCreate() {
        // reg broadcast receiver
        registerLockScreen();
        // Also reports the current battery level to the host synchronously during this call,
        // before any broadcast arrives.
        registerBattery();
        registerPowerOff();
        registerReOrientationReceiver();
        registerHmdConnectionReceiver();
    }

    /**
     * Registers the receivers and the focus request that should live only while started; each call
     * after unregisterOnStop registers them again and resends the voice command list.
     */
    public void registerOnStart() {
        registerCallFloating();
        registerSDCard();
        registerQuickCover();
        audioFocusRegister();
        registerStatusBar();
        registerHeadSetStateReceiver();
        registerVoiceReceiver();
    }

    /**
     * Reverses registerOnStart; the flags make it safe to call even if registerOnStart never ran.
     */
    public void unregisterOnStop() {
        if (mSDCardReceiver != null && mSDCardReceiverInit) {
            mContext.unregisterReceiver(mSDCardReceiver);
            mSDCardReceiverInit = false;
        }
        if (mQuickCoverReceiver != null && mQuickCoverReceiverInit) {
            mContext.unregisterReceiver(mQuickCoverReceiver);
            mQuickCoverReceiverInit = false;
        }
        if (mCallFloatingReceiver != null && mCallFloatingReceiverInit) {
            mContext.unregisterReceiver(mCallFloatingReceiver);
            mCallFloatingReceiverInit = false;
        }
        if (mStatusBarReceiver != null && mStatusBarReceiverInit) {
            mContext.unregisterReceiver(mStatusBarReceiver);
            mStatusBarReceiverInit = false;
        }
        if (mHeadSetStateReceiver != null && mHeadSetStateReceiverInit) {
            mContext.unregisterReceiver(mHeadSetStateReceiver);
            mHeadSetStateReceiverInit = false;
        }

        if (mVoiceReceiver != null && mVoiceReceiverInit) {
            mContext.unregisterReceiver(mVoiceReceiver);
            mVoiceReceiverInit = false;
        }

        // Abandons focus unconditionally, as no flag tracks whether the request was granted.
        audioFocusAbandon();
    }

    /**
     * Reverses registerOnCreate; receivers from the start group are not touched here and must
     * already have been released by unregisterOnStop.
     */
    public void unregisterOnDestory() {
        if (mLockScreenReceiver != null && mLockScreenReceiverInit) {
            mContext.unregisterReceiver(mLockScreenReceiver);
            mLockScreenReceiverInit = false;
            VLog.i(TAG, "mLockScreenReceiver ungister");
        }

        if (mBatteryReceiver != null && mBatteryReceiverInit) {
            mContext.unregisterReceiver(mBatteryReceiver);
            mBatteryReceiverInit = false;
            VLog.i(TAG, "mBatteryReceiver ungister");
        }

        if (mPowerOffReceiver != null && mPowerOffReceiverInit) {
            mContext.unregisterReceiver(mPowerOffReceiver);
            VLog.d(TAG, "unregister mPowerOffReceiver");
            mPowerOffReceiverInit = false;
        }

        if (mReOrientationReceiver != null && mReOrientationReceiverInit) {
            mContext.unregisterReceiver(mReOrientationReceiver);
            VLog.d(TAG, "unregister mGlassesStateReceiver");
            mReOrientationReceiverInit = false;
        }

        if (mHmdConnectionReceiver != null && mHmdConnectionReceiverInit) {
            mContext.unregisterReceiver(mHmdConnectionReceiver);
            VLog.d(TAG, "unregister mGlassesStateReceiver");
            mHmdConnectionReceiverInit = false;
        }
    }

    private void registerCallFloating() {
        // Every register method follows this pattern: skip when already registered, otherwise
        // build a filter, register it, and set the flag.
        if (mCallFloatingReceiver != null && !mCallFloatingReceiverInit) {
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction("com.lge.action.CALLALERTING_SILENCE");
            mContext.registerReceiver(mCallFloatingReceiver, localIntentFilter);
            mCallFloatingReceiverInit = true;
        }
    }

    private void registerSDCard() {
        if (mSDCardReceiver != null && !mSDCardReceiverInit) {
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
            localIntentFilter.addAction("android.intent.action.MEDIA_EJECT");
            // Media mount intents carry a file URI as data, and an IntentFilter with no data
            // scheme matches only intents without data, so this line is needed for the two actions
            // to match.
            localIntentFilter.addDataScheme("file");
            mContext.registerReceiver(mSDCardReceiver, localIntentFilter);
            mSDCardReceiverInit = true;
        }
    }

    private void registerQuickCover() {
        if (mQuickCoverReceiver != null && !mQuickCoverReceiverInit) {
            IntentFilter localIntentFilter = new IntentFilter();
            mContext.registerReceiver(mQuickCoverReceiver, localIntentFilter);
            mQuickCoverReceiverInit = true;
        }
    }

    private void registerLockScreen() {
        if (mLockScreenReceiver != null && !mLockScreenReceiverInit) {
            IntentFilter localIntentFilter = new IntentFilter("android.intent.action.USER_PRESENT");
            // Priority only affects ordering among receivers of ordered broadcasts; for normal
            // broadcasts it has no effect.
            localIntentFilter.setPriority(100);
            localIntentFilter.addAction("android.intent.action.SCREEN_OFF");
            localIntentFilter.addAction("android.intent.action.SCREEN_ON");
            mContext.registerReceiver(mLockScreenReceiver, localIntentFilter);
            mLockScreenReceiverInit = true;
            VLog.i(TAG, "mLockScreenReceiver registerBroadCastReceiver");

        }

    }

    private void registerPowerOff() {
        if (mPowerOffReceiver != null && !mPowerOffReceiverInit) {
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction("android.intent.action.ACTION_SHUTDOWN");
            // Null permission and null handler mean any sender may deliver this action and
            // onReceive runs on the main thread, the same as the two-argument overload.
            mContext.registerReceiver(mPowerOffReceiver, localIntentFilter, null, null);
            mPowerOffReceiverInit = true;
            VLog.i(TAG, "mPowerOffReceiverInit registerBroadCastReceiver");

        }
    }

    private void registerBattery() {
        if (mBatteryReceiver != null && !mBatteryReceiverInit) {
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // Battery change is a sticky broadcast, so registerReceiver returns its last intent,
            // from which the current level is read at once; this relies on that intent being
            // present.
            int batt_level = mContext.registerReceiver(mBatteryReceiver, localIntentFilter, null, null)
                    .getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            ((ExternalEventInterface) mContext).onBatteryReceiver(batt_level, true);
            mBatteryReceiverInit = true;
            VLog.i(TAG, "mBatteryReceiverInit registerBroadCastReceiver " + batt_level);

        }
    }

    public void audioFocusAbandon() {
        if ((mAudioManager != null) && (mAudioFocusListener != null)) {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
            VLog.d(TAG, "audioFocusAbandon : ");
        }
    }

    /**
     * Returns the AudioManager result code, for example AUDIOFOCUS_REQUEST_GRANTED; when the
     * manager or listener is null it reports AUDIOFOCUS_REQUEST_FAILED instead of throwing.
     */
    public int audioFocusRegister() {
        return ((mAudioManager != null) && (mAudioFocusListener != null))
                ? mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN) : AudioManager.AUDIOFOCUS_REQUEST_FAILED;
    }

    private void registerStatusBar() {
        if (mStatusBarReceiver != null && !mStatusBarReceiverInit) {
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction("com.lge.statusbar.expanded");
            localIntentFilter.addAction("com.lge.statusbar.collapsed");
            mContext.registerReceiver(mStatusBarReceiver, localIntentFilter);
            mStatusBarReceiverInit = true;
        }
    }

    private void registerHeadSetStateReceiver() {
        if (mHeadSetStateReceiver != null && !mHeadSetStateReceiverInit) {
            IntentFilter localIntentFilter = new IntentFilter();
            // Collects all audio route changes in one receiver, covering wired headsets, Bluetooth
            // A2DP connection state, HDMI audio and the becoming-noisy warning, so the host must
            // branch on the intent action itself.
            localIntentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            localIntentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
            localIntentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            localIntentFilter.addAction(AudioManager.ACTION_HDMI_AUDIO_PLUG);
            mContext.registerReceiver(mHeadSetStateReceiver, localIntentFilter);
            mHeadSetStateReceiverInit = true;
        }
    }

    private void registerReOrientationReceiver() {
        if (mReOrientationReceiver != null && !mReOrientationReceiverInit) {
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction("com.lge.intent.action.VR_MODE");
            localIntentFilter.addAction("com.lge.settings.vr.intent.action.VR_REORIENTATION");
            mContext.registerReceiver(mReOrientationReceiver, localIntentFilter);
            mReOrientationReceiverInit = true;
        }
    }

    private void registerVoiceReceiver() {
        if(mVoiceReceiver != null && !mVoiceReceiverInit) {
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction("com.lge.lgvoice.intent.action.VOICE_ACTION");
            localIntentFilter.addAction("com.lge.lgvoice.intent.action.SHOW_TEXT");
            mContext.registerReceiver(mVoiceReceiver, localIntentFilter);
            mVoiceReceiverInit = true;
            // Runs only when the receiver is newly registered, so the command list is broadcast
            // once per start rather than on every registerOnStart call.
            sendAvailableCommandsToLGVoice();
        }
    }

    private void registerHmdConnectionReceiver() {
        if (mHmdConnectionReceiver != null && !mHmdConnectionReceiverInit) {
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction("com.lge.intent.action.VR_PLUGGED");
            mContext.registerReceiver(mHmdConnectionReceiver, localIntentFilter);
            mHmdConnectionReceiverInit = true;
        }
    }

    private void sendAvailableCommandsToLGVoice() {
        VLog.d(TAG);

        // The two lists are parallel: the entry at index i in commands matches the entry at index
        // i in items, so both must be kept in the same order when adding a command.
        ArrayList<String> commands = new ArrayList<String>();
        commands.add(mContext.getString(R.string.play_video));
        commands.add(mContext.getString(R.string.pause_video));
        commands.add(mContext.getString(R.string.rewind_video));
        commands.add(mContext.getString(R.string.fast_forward_video));

        ArrayList<String> items = new ArrayList<String>();
        items.add(mContext.getString(R.string.play));
        items.add(mContext.getString(R.string.pause));
        items.add(mContext.getString(R.string.rewind));
        items.add(mContext.getString(R.string.fast_forward));

        Intent intent = new Intent("com.lge.lgvoice.intent.action.PAGE_CHANGED");
        intent.putStringArrayListExtra("com.lge.lgvoice.intent.extra.COMMANDS_NAMES", commands);
        intent.putStringArrayListExtra("com.lge.lgvoice.intent.extra.ITEM_NAMES", items);

        // Sent as a normal broadcast with no permission, so any registered receiver of this action
        // gets both lists.
        mContext.sendBroadcast(intent);
    }
}
