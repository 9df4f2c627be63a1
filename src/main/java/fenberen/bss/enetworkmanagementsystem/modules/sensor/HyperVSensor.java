/*
 * Collects Hyper-V monitoring data in two phases, each with its own connection. First it connects
 * to the host's Win32 WMI namespace for host CPU, memory and local disk percentages. Then it
 * connects to the Hyper-V service for per-VM CPU, disk and state figures and for one
 * VirtualHostManagedObjectDTO per machine. Results go into the caller's statistics map, keyed by
 * check names that getDiagnostic lists in the same wording.
 */
package fenberen.bss.enetworkmanagementsystem.modules.sensor;

import com.veraxsystems.eNetworkManagementSystem.core.dto.VirtualHostManagedObjectDTO;
import com.veraxsystems.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.veraxsystems.eNetworkManagementSystem.core.sensor.HypervisorMonitor;
import com.veraxsystems.eNetworkManagementSystem.core.utils.WmiWin32Service;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32.WinComputerSystem;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32.WinLogicalDisk;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32.WinOperatingSystem;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32.WinPerfFormattedDataPerfDiskLogicalDisk;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32.WinPerfFormattedDataPerfOSProcessor;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32.WinProcessor;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;

import fenberen.bss.enetworkmanagementsystem.modules.HyperV;
import fenberen.bss.enetworkmanagementsystem.modules.WmiHyperService;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmComputerSystem;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmComputerSystem.EnabledState;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmImageManagementService;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmResourceAllocationSettingData;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmResourceAllocationSettingData.ResourceType;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmSummaryInformation;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmSyntheticEthernetPort;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmSyntheticEthernetPortSettingData;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmVirtualHardDiskInfo;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmVirtualSystemManagementService;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmVirtualSystemSettingData;

public class HyperVSensor extends HypervisorMonitor {
	private static final Logger logger = Logger
			.getLogger(HyperVSensor.class);
	private static final String sensorName = "Hyper-V Monitor"; 
	
	@Override
	public String getName() {
		return sensorName;
	}
	
		
	/**
	 * The parameters hold the connection settings parsed by the service factory. The vms
	 * collection receives the built DTOs, and statistics receives one map per check name.
	 */
	protected void collectData(Map<String, Object> parameters, Collection<VirtualHostManagedObjectDTO> vm, Map<String, Map<StatisticName, Object>> statistics) {
		try {
			HyperV.ServiceFactory serviceFactory = new HyperV.ServiceFactory(this.getCoreReference());
			serviceFactory.parse(parameters);
			
			WmiWin32Service win32Service = serviceFactory.getWin32Service();
			
			try {
				win32Service.connect();
				collectHostData(win32Service, statistics);
			} finally {
				// Disconnecting in finally releases the Win32 connection even when host collection
				// throws. Any exception skips the VM phase, because the Hyper-V service is only
				// created afterwards.
				win32Service.disconnect();
			}
			
			WmiHyperService hyperService = serviceFactory.getHyperService();
			
			try {
				hyperService.connect();
				collectVmData(hyperService, vm, statistics);
			} finally {
				hyperService.disconnect();
			}
		} catch(UnknownHostException e) {
			logger.error("Host unknown, " + e.getMessage());
			// WMI and DNS failures are logged and rethrown wrapped, so the caller sees a single
			// exception type for connection problems.
			throw new VxGeneralException("Host unknown, ", e); 
		} catch(JIException e) {
			logger.error("Connection error, " + e.getMessage());
			throw new VxGeneralException("Connection error, ", e);
		}
		
	}


	@SuppressWarnings({ "unused", "unchecked" })
	protected void collectHostData(WmiWin32Service service, Map<String, Map<StatisticName, Object>> statistics) throws JIException {
		Map<StatisticName, Object> cpuStatistics = new HashMap<StatisticName, Object>();
		Map<StatisticName, Object> memoryStatistics = new HashMap<StatisticName, Object>();
		Map<StatisticName, Object> diskStatistics = new HashMap<StatisticName, Object>();
		
		// The hostname comes from the first WinComputerSystem and is read outside the try blocks
		// below, so a failure here aborts the whole host collection.
		String hostname = service.getAll(WinComputerSystem.class).iterator().next().getName();

		// Each section has its own catch, so a failure in one (CPU, memory or disk) leaves only
		// that map incomplete. The other two maps are still filled, and all three are always put
		// into statistics.
		try {
			Map<WinProcessor, List<WinPerfFormattedDataPerfOSProcessor>> procPerfMap = WinProcessor.getProcessorsWithPerformance(service);
	
			for(Map.Entry<WinProcessor, List<WinPerfFormattedDataPerfOSProcessor>> e : procPerfMap.entrySet()) {
				WinProcessor wmiCpu = e.getKey();
					
				for(WinPerfFormattedDataPerfOSProcessor wmiPerf : e.getValue()) {
					StatisticName name = new StatisticName(this, hostname , wmiCpu.getDeviceID() + "/" + wmiPerf.getName());
					
					// Usage is 100 minus idle, so a processor instance reporting 37 percent idle
					// is stored as 63.0.
					cpuStatistics.put(name, new Double(100 - wmiPerf.getPercentIdleTime().intValue()));
				}
			}
		} catch(Throwable e) {
			logger.error("Could not load HyperVSensor cpu properties, " + e.getMessage());
		}
		
		
		try {

			WinOperatingSystem operatingSystem = service.getAll(WinOperatingSystem.class).iterator().next();
							
			// Each figure is 100 minus the rounded free percentage. With 2,000,000 free out of
			// 8,000,000 total, rint(25.0) gives 25, and 75.0 is stored.
			Double physicalUsage = new Double(100 - Math.rint((new Double(operatingSystem.getFreePhysicalMemory()).doubleValue() * 100) / new Double(operatingSystem.getTotalVisibleMemorySize()).doubleValue()));
			Double virtualUsage = new Double(100 - Math.rint((new Double(operatingSystem.getFreeVirtualMemory()).doubleValue() * 100) / new Double(operatingSystem.getTotalVirtualMemorySize()).doubleValue()));
			Double pagingFilesUsage = new Double(100 - Math.rint((new Double(operatingSystem.getFreeSpaceInPagingFiles()).doubleValue() * 100) / new Double(operatingSystem.getSizeStoredInPagingFiles()).doubleValue()));
			
			memoryStatistics.put(new StatisticName(this, hostname, "Physical memory usage"), physicalUsage);
			memoryStatistics.put(new StatisticName(this, hostname, "Virtual memory usage"), virtualUsage);
			memoryStatistics.put(new StatisticName(this, hostname, "Paging file memory usage"), pagingFilesUsage);
		} catch(Throwable e) {
			logger.error("Could not load HyperVSensor memory properties, " + e.getMessage());
		}
		
		try {
			for(WinLogicalDisk wmiStorage : service.getAll(WinLogicalDisk.class)) {
				// Only local disks are reported. The formatted performance counter for each disk
				// supplies its percentage of used space.
				if(wmiStorage.getDriveType() == WinLogicalDisk.DriveType.LocalDisk) {
					WinPerfFormattedDataPerfDiskLogicalDisk perf = WinPerfFormattedDataPerfDiskLogicalDisk.getWinPerfFormattedDataPerfDiskLogicalDisk(service, wmiStorage);
					
					diskStatistics.put(new StatisticName(this, hostname, "Disk " + wmiStorage.getName() + " usage"), 
							new Double(perf.getPercentUsageSpace().toString()));
				}
			}
		} catch(Throwable e) {
			logger.error("Could not load HyperVSensor storage properties, " + e.getMessage());
		}
			
		statistics.put("Host CPU check", cpuStatistics);
		statistics.put("Host Memory check",memoryStatistics);
		statistics.put("Host Disk check", diskStatistics);
	}


	protected void collectVmData(WmiHyperService service, Collection<VirtualHostManagedObjectDTO> vms, Map<String, Map<StatisticName, Object>> statistics) throws JIException {
		Map<StatisticName, Object> cpuStatistics= new HashMap<StatisticName, Object>();
		Map<StatisticName, Object> diskStatistics= new HashMap<StatisticName, Object>();
		Map<StatisticName, Object> statusStatistics= new HashMap<StatisticName, Object>();
		
		long diskTotal;
		long diskUsed;
		
		// Only the first management service instance and the first image service instance are
		// used, for all machines.
		VmVirtualSystemManagementService vmService = service.getAll(VmVirtualSystemManagementService.class).iterator().next();
		VmImageManagementService imageService = service.getAll(VmImageManagementService.class).iterator().next();
		
		VmSummaryInformation summary = null;
		VmSyntheticEthernetPortSettingData portSettingData = null;
		VmSyntheticEthernetPort port = null;

		for(VmComputerSystem computerSystem : VmComputerSystem.getVirtualMachines(service)) {
			// These values are reset for each machine so that totals, summary and port data from
			// the previous VM do not carry over.
			diskTotal = 0;
			diskUsed = 0;
			summary = null;
			portSettingData = null;
			
			// only the first setting data of the running machine itself (not snapshots) is used
			for(VmVirtualSystemSettingData settingData : computerSystem.getVirtualSystemSettingData()) {
				// Snapshot and Unknown settings are skipped.
				if(settingData.getSettingType() != VmVirtualSystemSettingData.SettingType.VirtualMachine)
					continue;
				
				try {
					summary = vmService.getSummaryInformation().all(settingData);
				} catch(Throwable e) {
					logger.error("Cound not load HyperVSensor virtual machine summary information," + e.getMessage());
				}
				
				
				try {
					// Stops at the first port setting whose VmSyntheticEthernetPort is non-null.
					// If none has a port, portSettingData keeps the last setting seen, and its
					// address is still used as the MAC.
					for(VmSyntheticEthernetPortSettingData wmiPortSettingData : settingData.getSyntheticEthernetPortSettingData()) {
						portSettingData = wmiPortSettingData;
						
						port = portSettingData.getVmSyntheticEthernetPort();
						if(port != null)
							break;
					}
				} catch(Throwable e) {
					logger.error("Cound not load HyperVSensor virtual machine ethernet port settings ," + e.getMessage());
				}
				
				try {
					for(VmResourceAllocationSettingData resource : settingData.getResourceAllocationSettingData()) {
						// Only storage extents with a connection are considered. The first
						// connection entry is used as the virtual hard disk path looked up through
						// the image service.
						if(resource.getResourceType() != ResourceType.StorageExtent || resource.getConnection() == null)
							continue;
						
						String[] connection = resource.getConnection();
						
						if(connection == null || connection[0] == null)
							continue;
						
						String path = connection[0];
					
						VmVirtualHardDiskInfo info = imageService.getVirtualHardDiskInfo().get(path);
						if(info == null)
							continue;
						
						diskTotal += info.getMaxInternalSize();
						diskUsed += info.getFileSize();
						
						// The per-disk percentage is file size over maximum internal size. A 10
						// GiB file on a 40 GiB disk gives rint(25.0), so 25.0 is stored.
						Double diskUsage = new Double(Math.rint((new Double(info.getFileSize().longValue()).doubleValue() * 100) / new Double(info.getMaxInternalSize().longValue()).doubleValue()));

						diskStatistics.put(new StatisticName(this, computerSystem.getName(), "Disk " + resource.getCaption() + " usage"), diskUsage);
					}
				} catch(Throwable e) {
					logger.error("Cound not load HyperVSensor virtual machine storage information ," + e.getMessage());
				}
				
				break;
			}
			
			// States not matched below stay VM_UNKNOWN. Transitional states such as Starting or
			// Saving count as running.
			Integer state = VM_UNKNOWN;

			EnabledState vmState = computerSystem.getEnabledState();
			if(vmState == EnabledState.Enabled 
					|| vmState == EnabledState.Starting 
					|| vmState == EnabledState.Snapshotting
					|| vmState == EnabledState.Saving
					|| vmState == EnabledState.Pausing
					|| vmState == EnabledState.Resuming)
				state = VM_RUNNING;
			else if (vmState == EnabledState.Suspended)
				state = VM_SUSPENDED;
			else if (vmState == EnabledState.Paused)
				state = VM_PAUSED;
			else if (vmState == EnabledState.Disabled)
				state = VM_HALTED;
				
			
			try {
				
				// A missing summary or processor load is reported as 0.
				cpuStatistics.put(new StatisticName(this, computerSystem.getName(), "CPU"), summary == null || summary.getProcessorLoad() == null ? 0 : summary.getProcessorLoad());
				statusStatistics.put(new StatisticName(this, computerSystem.getName(), "Status"), state);
				
				// The same three map objects are put again for every VM, so they hold every
				// machine's entries. With no VMs, statistics gets no VM check entries at all.
				statistics.put("VM CPU check", cpuStatistics);
				statistics.put("VM Disk check", diskStatistics);
				statistics.put("VM State check", statusStatistics);
	
				VirtualHostManagedObjectDTO virtualHost = new VirtualHostManagedObjectDTO();
				virtualHost.setName(computerSystem.getElementName());
				virtualHost.setIdentifier(computerSystem.getName());
				virtualHost.setMac(portSettingData == null ? null : portSettingData.getAddress());
				virtualHost.setSystem(summary == null ? null : summary.getGuestOperatingSystem());	
				// Start time is now minus UpTime, parsed as a long and taken as milliseconds by
				// Date.
				virtualHost.setStartTime(summary == null ? null : new Date(new Date().getTime() - Long.parseLong(summary.getUpTime())).toString());
				virtualHost.setProcessors(summary == null || summary.getNumberOfProcessors() == null ? 0 : summary.getNumberOfProcessors());
				virtualHost.setRam(summary == null ? null : summary.getMemoryUsage() == null ? 0 : Long.parseLong(summary.getMemoryUsage()));
				// Divides by 1024 three times with integer truncation, so 42949672960 becomes 40.
				virtualHost.setDisk(diskTotal/1024/1024/1024);
				virtualHost.setSessions(0);
				virtualHost.setCpuUsage(summary == null || summary.getProcessorLoad() == null ? 0 : summary.getProcessorLoad());
				virtualHost.setRamUsage(0);
				// Disk usage is summed used over summed total. When no disk was found, 0/0 is NaN,
				// and NaN's intValue is 0.
				virtualHost.setDiskUsage(new Double(Math.rint((new Double(diskUsed).doubleValue() * 100) / new Double(diskTotal).doubleValue())).intValue());
				virtualHost.setStatus(computerSystem.getEnabledState().toString());
				vms.add(virtualHost);
			} catch(Throwable e) {
				logger.error("Could not add properties for VM, " + e.getMessage());
			}
		}
	}
	
	@Override
	protected String getDiagnostic() {
		// Builds a string such as "0|Host CPU check|0;1|Host Memory check|0;…", indexing each
		// check name in the order it was added to the ArrayList. The names must match the
		// statistics keys used above.
		String result = "";
		
		Collection<String> diagnostics = new ArrayList<String>();	
		
		diagnostics.add("Host CPU check");
		diagnostics.add("Host Memory check");
		diagnostics.add("Host Disk check");
		diagnostics.add("VM State check");
		diagnostics.add("VM CPU check");
		diagnostics.add("VM Disk check");
		
		int i = 0;
		for(String diagnostic : diagnostics) {
			result += String.valueOf(i)+"|"+diagnostic+"|0;";
			i++;
		}
		
		return result;
	}

}
