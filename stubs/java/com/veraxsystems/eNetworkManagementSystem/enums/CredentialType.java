// Stand-in for Verax NMS, not the real product.
package com.veraxsystems.eNetworkManagementSystem.enums;

public enum CredentialType {
	NO_CREDENTIAL,
	WMI
}
