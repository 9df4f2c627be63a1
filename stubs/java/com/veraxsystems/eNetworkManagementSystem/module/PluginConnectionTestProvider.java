// Stand-in for Verax NMS, not the real product.
package com.veraxsystems.eNetworkManagementSystem.module;

import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;

import java.util.Collection;

public interface PluginConnectionTestProvider {
	String testConnection(Collection<ManagedObjectSpecificDataDTO> pluginParameters);
}
