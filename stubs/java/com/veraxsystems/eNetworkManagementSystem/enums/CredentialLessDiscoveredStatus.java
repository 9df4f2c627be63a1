// Stand-in for Verax NMS, not the real product.
package com.veraxsystems.eNetworkManagementSystem.enums;

public enum CredentialLessDiscoveredStatus {
	FOUND_NO_CONFIGURATION_REQUIRED,
	FOUND_BUT_REQUIRES_CONFIGURATION,
	NOT_FOUND
}
