// Stand-in for Verax NMS, not the real product.
package com.veraxsystems.eNetworkManagementSystem.core.discovery;

import com.veraxsystems.eNetworkManagementSystem.core.discovery2.dto.CredentialLessDiscoveredResponseDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.IPDeviceDTO;

import java.util.Collection;

public interface ICredentialLessDiscover {
	Collection<CredentialLessDiscoveredResponseDTO> credentialLessDiscover(IPDeviceDTO host);
}
