// Stand-in for Verax NMS, not the real product.
package com.veraxsystems.eNetworkManagementSystem.core.dto;

public class CredentialDataDTO {
	private final String key;
	private final String value;

	public CredentialDataDTO(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
