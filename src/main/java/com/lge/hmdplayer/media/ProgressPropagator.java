/*
 * Drives periodic callbacks from one repeating handler tick. Each registered type has its own
 * interval, and on each 250 ms tick the listener gets the types whose interval divides the running
 * millisecond count, so several rates share one timer. Adding a new type restarts the count from
 * zero, and the tick stops once the last type is removed or clear is called. Ticks and callbacks
 * run on the Looper of the thread that built the object.
 */
package com.lge.hmdplayer.media;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ProgressPropagator {
    public enum ProgressType {
        PLAYER_UI,
        SUBTITLE_TEXT
    }

    public interface TimeTickListener {
        void onTimeTick(ArrayList<ProgressType> eventTypes);
    }

    /**
     * Milliseconds since the last restart, advanced by BASE_TIME_TICK_INTERVAL on each tick.
     */
    private long mCount = 0; 
    private final HashMap<ProgressType, Integer> mList = new HashMap<ProgressType, Integer>();
    private TimeTickListener mTimeTickListener = null;
    private Handler  mHandler = new Handler();

    public static final int BASE_TIME_TICK_INTERVAL = 250;

    public ProgressPropagator(TimeTickListener iface) {
        mTimeTickListener = iface;
    }

    /**
     * A key already present is ignored and keeps its old interval. A new key restarts the count so
     * every type fires together at count 0, either at once or, when bdelay is true, after one base
     * interval. timetick must be non-zero because it is used as a modulus.
     */
    public void setItem(ProgressType key, int timetick, boolean bdelay) {
        if (!mList.containsKey(key)){
            mHandler.removeCallbacks(mProgressTimeRunnable);
            mList.put(key, timetick);
            mCount = 0;
            if(bdelay){
                mHandler.postDelayed(mProgressTimeRunnable, BASE_TIME_TICK_INTERVAL);
            }else{
                mHandler.post(mProgressTimeRunnable);
            }
        }
		
    }

    public void removeItem(ProgressType key) {
        if (mList.containsKey(key)){
            mList.remove(key);
            if(mList.size() == 0){
                mHandler.removeCallbacks(mProgressTimeRunnable);
                mCount = 0;
            }
        }
    }

    public void clear() {
        mList.clear();
        mHandler.removeCallbacks(mProgressTimeRunnable);
        mCount = 0;
    }

    private Runnable mProgressTimeRunnable = new Runnable() {
        @Override
        public void run() {
            Iterator<ProgressType> keyIter = mList.keySet().iterator();
            ArrayList<ProgressType> plist = new ArrayList<ProgressType>();
            while( keyIter.hasNext()) {
                ProgressType key = keyIter.next();
                int interval = mList.get(key);
                // Restarts the count before adding the next step could overflow it.
                if((Long.MAX_VALUE - mCount) < BASE_TIME_TICK_INTERVAL){
                    mCount = 0;
                } 
                // For example, an interval of 500 fires on counts 0, 500 and 1000, which is every
                // second tick. An interval of 300, not a multiple of 250, fires at 0 and next at
                // 1500.
                long result = (mCount % interval);
                if (result == 0){
                    plist.add(key);
                }
            }
            mCount= mCount+ BASE_TIME_TICK_INTERVAL;
            // The listener is called only when some type is due, but the tick reposts itself
            // either way.
            if(plist != null && plist.size() > 0)
                mTimeTickListener.onTimeTick(plist);
            mHandler.postDelayed(mProgressTimeRunnable, BASE_TIME_TICK_INTERVAL);
        }
    };

}
