// Stand-in for Verax NMS, not the real product.
package com.veraxsystems.eNetworkManagementSystem.module;

import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectDTO;

import java.util.Collection;

public interface IPluginApplication {
	String getDeviceClass();

	String getDeviceType();

	String getJarFile();

	Plugin discoverDevice(String ipAddress);

	Collection<Object> loadManagedObjectPropertiesData(ManagedObjectDTO managedObject);
}
