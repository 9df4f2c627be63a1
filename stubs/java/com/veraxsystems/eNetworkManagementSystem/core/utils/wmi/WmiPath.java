// Stand-in for Verax NMS's WMI layer, not the real product: it reads standin.WmiHost.
package com.veraxsystems.eNetworkManagementSystem.core.utils.wmi;

public class WmiPath {
    private final String path;

    public WmiPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
