// Stand-in for the phone maker's DRM agent API (com.lge.lgdrm.DrmException); not the maker's code.
package com.lge.lgdrm;

public class DrmException extends Exception {
    public DrmException(String message) {
        super(message);
    }
}
