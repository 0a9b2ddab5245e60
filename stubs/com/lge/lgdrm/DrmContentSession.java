// Stand-in for the phone maker's DRM agent API (com.lge.lgdrm.DrmContentSession); not the maker's
// code. No rights service can be had on this host, so every right is refused and nothing is
// decrypted.
package com.lge.lgdrm;

import android.content.ComponentName;

public class DrmContentSession {
    /** The answer to every rights question: refused. */
    private static final int REFUSED = -1;

    private final DrmContent mContent;

    DrmContentSession(DrmContent content) {
        mContent = content;
    }

    /** A container here holds one content, which is the selected one. */
    public DrmContent getSelectedContent(boolean selected) {
        return mContent;
    }

    public int judgeRight(int permission, boolean allowRetrieval) {
        return REFUSED;
    }

    public int consumeRight(long startTime, long usedTime) {
        return REFUSED;
    }

    /** The DRM clock, in seconds. */
    public long getDrmTime() {
        return System.currentTimeMillis() / 1000L;
    }

    /** No time server can be reached. */
    public int syncDrmTime(ComponentName component) {
        return REFUSED;
    }

    /** No content key can be had, so decryption is never on and there is nothing to switch. */
    public void setDecryptionInfo(boolean clear) {
    }
}
