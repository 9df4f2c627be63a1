// Stand-in for Verax NMS, not the real product.
package com.veraxsystems.eNetworkManagementSystem.core.sensor;

import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.VirtualHostManagedObjectDTO;
import com.veraxsystems.eNetworkManagementSystem.module.CoreReferenceRequired;
import com.veraxsystems.eNetworkManagementSystem.module.ICoreModule;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class HypervisorMonitor implements CoreReferenceRequired {
	public static final int VM_UNKNOWN = 0;
	public static final int VM_RUNNING = 1;
	public static final int VM_SUSPENDED = 2;
	public static final int VM_PAUSED = 3;
	public static final int VM_HALTED = 4;

	private ICoreModule coreReference;

	public abstract String getName();

	protected abstract void collectData(Map<String, Object> parameters, Collection<VirtualHostManagedObjectDTO> vms,
			Map<String, Map<StatisticName, Object>> statistics);

	protected abstract String getDiagnostic();

	public void setCoreReference(ICoreModule coreReference) {
		this.coreReference = coreReference;
	}

	public ICoreModule getCoreReference() {
		return coreReference;
	}

	// The NMS's run of the monitor on a managed application: fills the statistics and the VMs, returns the diagnostic
	public String monitor(Long managedApplicationId, Collection<VirtualHostManagedObjectDTO> vms,
			Map<String, Map<StatisticName, Object>> statistics) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		for (ManagedObjectSpecificDataDTO data : coreReference.getManagedApplicationSpecificParameters(managedApplicationId)) {
			parameters.put(data.getCode(), data.getValue());
		}
		collectData(parameters, vms, statistics);
		return getDiagnostic();
	}

	public static class StatisticName {
		private final String host;
		private final String name;

		public StatisticName(HypervisorMonitor monitor, String host, String name) {
			this.host = host;
			this.name = name;
		}

		@Override
		public String toString() {
			return host + ": " + name;
		}
	}
}
