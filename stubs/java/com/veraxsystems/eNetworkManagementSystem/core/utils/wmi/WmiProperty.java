// Stand-in for Verax NMS's WMI layer, not the real product: it reads standin.WmiHost.
package com.veraxsystems.eNetworkManagementSystem.core.utils.wmi;

public class WmiProperty {
    private final WmiVariable value;

    public WmiProperty(WmiVariable value) {
        this.value = value;
    }

    public WmiVariable getValue() {
        return value;
    }
}
