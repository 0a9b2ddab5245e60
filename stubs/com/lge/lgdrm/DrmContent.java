// Stand-in for the phone maker's DRM agent API (com.lge.lgdrm.DrmContent); not the maker's code.
// The content inside a DRM container, known by the MIME type its header names.
package com.lge.lgdrm;

public class DrmContent {
    private final String mMimeType;

    DrmContent(String mimeType) {
        mMimeType = mimeType;
    }

    /** The kind of content: 1 image, 2 audio, 3 video, 4 application, 0 unknown. */
    public int getContentType() {
        if (mMimeType == null) {
            return 0;
        }
        if (mMimeType.startsWith("image/")) {
            return 1;
        }
        if (mMimeType.startsWith("audio/")) {
            return 2;
        }
        if (mMimeType.startsWith("video/")) {
            return 3;
        }
        if (mMimeType.startsWith("application/")) {
            return 4;
        }
        return 0;
    }
}
