// Stand-in for Verax NMS, not the real product.
package com.veraxsystems.eNetworkManagementSystem.probing.counter;

import com.veraxsystems.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialType;

import java.io.Serializable;
import java.util.Map;

public interface CounterProbingModule extends Serializable {
	Map<String, Object> getParams(Long managedObjectId, Map<String, Object> queryContext);

	CredentialType getCredentialType();

	String[] probeStatisticsGroup(DeviceDTO device, Long managedObjectId, Map<String, Object> params, Integer timeout)
			throws Throwable;

	String probeStatistics(DeviceDTO device, Long managedObjectId, Map<String, Object> params, Integer timeout)
			throws Throwable;
}
