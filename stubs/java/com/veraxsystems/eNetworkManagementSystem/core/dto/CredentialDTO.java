// Stand-in for Verax NMS, not the real product.
package com.veraxsystems.eNetworkManagementSystem.core.dto;

import com.veraxsystems.eNetworkManagementSystem.enums.CredentialType;

import java.util.ArrayList;
import java.util.Collection;

public class CredentialDTO {
	private final CredentialType type;
	private final Collection<CredentialDataDTO> credentialData = new ArrayList<CredentialDataDTO>();

	public CredentialDTO(CredentialType type) {
		this.type = type;
	}

	public CredentialType getType() {
		return type;
	}

	public Collection<CredentialDataDTO> getCredentialData() {
		return credentialData;
	}
}
