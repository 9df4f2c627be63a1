// Stand-in for Verax NMS, not the real product.
package com.veraxsystems.eNetworkManagementSystem.core.dto;

import com.veraxsystems.eNetworkManagementSystem.enums.CredentialType;

import java.util.ArrayList;
import java.util.Collection;

public class DeviceDTO {
	private String address;
	private final Collection<CredentialDTO> credentials = new ArrayList<CredentialDTO>();

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Collection<CredentialDTO> getCredentials() {
		return credentials;
	}

	public CredentialDTO getDefaultCredentialByType(CredentialType type) {
		for (CredentialDTO credential : credentials) {
			if (credential.getType() == type) {
				return credential;
			}
		}
		return null;
	}
}
