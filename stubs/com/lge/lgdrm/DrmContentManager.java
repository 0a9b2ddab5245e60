// Stand-in for the phone maker's DRM agent API (com.lge.lgdrm.DrmContentManager); not the maker's
// code. Preprocessing a delivered file needs the DRM agent, which this host does not have.
package com.lge.lgdrm;

public class DrmContentManager {
    DrmContentManager() {
    }

    public void preprocessDistributeContent() throws DrmException {
        throw new DrmException("no DRM agent on this device");
    }
}
