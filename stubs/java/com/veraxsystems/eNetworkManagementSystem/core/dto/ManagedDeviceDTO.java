// Stand-in for Verax NMS, not the real product.
package com.veraxsystems.eNetworkManagementSystem.core.dto;

public class ManagedDeviceDTO {
	private DeviceDTO nmsDevice;

	public DeviceDTO getNmsDevice() {
		return nmsDevice;
	}

	public void setNmsDevice(DeviceDTO nmsDevice) {
		this.nmsDevice = nmsDevice;
	}
}
