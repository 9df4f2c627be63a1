// Stand-in for Verax NMS, not the real product.
package com.veraxsystems.eNetworkManagementSystem.core.dto;

public class IPDeviceDTO extends ManagedDeviceDTO {
}
