// Stand-in for the phone maker's LGContext (com.lge.systemservice.core); not the maker's code.
// Looks up the maker's system services by name; only the volume vibrator exists here, handing on
// to android.os.Vibrator.
package com.lge.systemservice.core;

import android.content.Context;

public class LGContext {
    private final Context mContext;

    public LGContext(Context context) {
        mContext = context;
    }

    /** Returns null for a service this device does not have. */
    public Object getLGSystemService(String name) {
        if ("volumevibrator".equals(name)) {
            return new VolumeVibratorManager(mContext);
        }
        return null;
    }
}
