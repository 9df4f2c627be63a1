/*
 * Reads Hyper-V host and virtual machine counters over WMI and describes them to the platform as a
 * selectable XML tree. getDefinition gets that tree from getCounters, which has
 * getCountersDefinition build it from live processors, memory getters, logical disks and virtual
 * machines. probeStatistics takes a counter parameter, a quoted path of names, splits it with
 * getCounterTable and has getValue walk the same WMI objects in the same way, matching each part
 * by name before it invokes a getter from the three reflection maps or reads a machine property.
 * Each walk builds its Win32 and Hyper-V connections from HyperV.ServiceFactory and disconnects
 * them when done.
 */
package fenberen.bss.enetworkmanagementsystem.modules.counter;

import com.veraxsystems.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterAdditionalPropertyDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.veraxsystems.eNetworkManagementSystem.core.utils.WmiWin32Service;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32.WinLogicalDisk;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32.WinOperatingSystem;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32.WinPerfFormattedDataPerfDiskLogicalDisk;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32.WinPerfFormattedDataPerfOSProcessor;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32.WinProcessor;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialType;
import com.veraxsystems.eNetworkManagementSystem.module.CoreReferenceRequired;
import com.veraxsystems.eNetworkManagementSystem.module.ICoreModule;
import com.veraxsystems.eNetworkManagementSystem.probing.SelfDescribing;
import com.veraxsystems.eNetworkManagementSystem.probing.counter.CounterProbingModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;

import fenberen.bss.enetworkmanagementsystem.modules.HyperV;
import fenberen.bss.enetworkmanagementsystem.modules.WmiHyperService;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmComputerSystem;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmImageManagementService;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmProcessor;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmResourceAllocationSettingData;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmVirtualHardDiskInfo;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmVirtualSystemSettingData;

public class HyperVCounter implements CounterProbingModule, SelfDescribing, CoreReferenceRequired {
	private static final String counterName = "HyperV Counter";
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(HyperVCounter.class);
	
	/**
	 * Set by the platform through setCoreReference; getCounters calls it directly, so it must be
	 * set before getDefinition is asked for a managed object's parameters.
	 */
	private ICoreModule coreReference = null;
	@Override
	public void setCoreReference(final ICoreModule coreReference) {
		this.coreReference = coreReference;
	}

	@Override
	public ICoreModule getCoreReference() {
		return coreReference;
	}

	public static String getName() {
		return counterName;
	}

	@Override
	public Map<String, Object> getParams(final Long managedObjectId, final Map<String, Object> queryContext) {
		return null;
	}

	@Override
	public CredentialType getCredentialType() {
		return CredentialType.NO_CREDENTIAL;
	}

	@Override
	public String[] probeStatisticsGroup(final DeviceDTO device, final Long managedObjectId,
			final Map<String, Object> params, final Integer timeout) throws Throwable {
		throw new RuntimeException("not implemented");
	}

	/**
	 * Builds both WMI services from the probe parameters, connects Hyper-V first and then Win32,
	 * and turns the Double from getValue into text, giving null when nothing in the path matched.
	 * The finally block disconnects both services whether the read succeeded or threw.
	 */
	@Override
	public String probeStatistics(final DeviceDTO device, final Long managedObjectId,
			final Map<String, Object> params, final Integer timeout) throws Throwable {
		String value = null;
		try {
			String counter = (String) params.get("counter");
			logger.info("HyperV counter started");
			HyperV.ServiceFactory serviceFactory = new HyperV.ServiceFactory(getCoreReference());
			serviceFactory.parse(params);
			WmiHyperService hyperService = serviceFactory.getHyperService();
			WmiWin32Service win32Service = serviceFactory.getWin32Service();
			try {
				hyperService.connect();
				win32Service.connect();
				String[] counterTable = getCounterTable(counter);

				Double result = getValue(counterTable, serviceFactory.getHostname(), win32Service, hyperService);
				if (result != null) value = result.toString();
				else value = null;
			}
			finally {
				hyperService.disconnect();
				win32Service.disconnect();
			}
			logger.info("HyperV counter finished");
		}
		catch (Throwable t) {
			// Any failure, whether in parsing, connecting or reading, is rethrown as
			// VxGeneralException with the message and cause of the original throwable rather than
			// the throwable itself.
			throw new VxGeneralException(t.getMessage(),t.getCause());
		}
		return value;
	}

	/**
	 * value[0] must equal the factory's hostname and value[1] selects Processor, Memory, Storage
	 * or Virtual Machine. The remaining parts name the item and the counter, so a path has four
	 * parts for host processor or storage, three for memory and six for a virtual machine. Null is
	 * returned when any part matches nothing.
	 */
	private Double getValue(final String[] value, final String host, final WmiWin32Service win32Service, final WmiHyperService hyperService) throws JIException {
		if (value[0].equals(host)) {
			if (value[1].equals("Processor")) {
				Map<WinProcessor, List<WinPerfFormattedDataPerfOSProcessor>> procPerfMap = WinProcessor.getProcessorsWithPerformance(win32Service);
				for (Map.Entry<WinProcessor, List<WinPerfFormattedDataPerfOSProcessor>> e : procPerfMap.entrySet()) {
					WinProcessor wmiCpu = e.getKey();
					for (WinPerfFormattedDataPerfOSProcessor wmiPerf : e.getValue()) {
						// Ids join the processor name and the performance instance name with a
						// slash, e.g. CPU0 and _Total give CPU0/_Total, the same form that is
						// written into the tree.
						String id = wmiCpu.getName() + "/" + wmiPerf.getName();
						if (value[2].equals(id)) {
							// The getter's result is cast to Integer. An unknown counter name
							// gives a null method, and that case or any other failure is logged
							// before the search moves on to the next instance.
							Method method = hostCPUCounters.get(value[3]);
							try {
								return new Double(((Integer) method.invoke(wmiPerf)).intValue());
							}
							catch (Exception ex) {
								logger.error("Cant get value, " + ex.getMessage());
								continue;
							}
						}
					}
				}
			}
			else if (value[1].equals("Memory")) {
				// Only the first WinOperatingSystem instance is read. Its getters return text that
				// is parsed as a double, and a failed lookup or parse yields null instead of an
				// exception.
				WinOperatingSystem operatingSystem = win32Service.getAll(WinOperatingSystem.class).iterator().next();
				Method method = hostMemoryCounters.get(value[2]);
				try {
					return Double.parseDouble((String)method.invoke(operatingSystem));
				}
				catch (Exception ex) {
					logger.error("Cant get value, " + ex.getMessage());
				}
				return null;
			}
			else if (value[1].equals("Storage")) {
				Iterator<? extends WinLogicalDisk> logicalDisks = win32Service.getAll(WinLogicalDisk.class).iterator();
				while (logicalDisks.hasNext()) {
					WinLogicalDisk wmiStorage = logicalDisks.next();
					String name = wmiStorage.getName();
					if (value[2].equals(name)) {
						// Performance data for the matched disk is fetched before the getter is
						// chosen, so it is queried even when the counter is read from the disk
						// object itself.
						WinPerfFormattedDataPerfDiskLogicalDisk winPerf = WinPerfFormattedDataPerfDiskLogicalDisk.getWinPerfFormattedDataPerfDiskLogicalDisk(win32Service, wmiStorage);
						Method method = hostStorageCounters.get(value[3]);
						try {
							// Size and FreeSpace are declared on WinLogicalDisk and read from the
							// disk; the percentage counters are read from the performance object.
							// Either result is text parsed as a double.
							if (method.getDeclaringClass() == WinLogicalDisk.class) {
								return Double.parseDouble((String)method.invoke(wmiStorage));
							}
							else {
								return Double.parseDouble((String)method.invoke(winPerf));
							}
						}
						catch (Exception ex) {
							logger.error("Cant get value, " + ex.getMessage());
							continue;
						}
					}
				}
			}
			else if (value[1].equals("Virtual Machine")) {
				Iterator<VmComputerSystem> computerSystems = VmComputerSystem.getVirtualMachines(hyperService).iterator();
				while (computerSystems.hasNext()) {
					VmComputerSystem computerSystem = computerSystems.next();
					for (VmVirtualSystemSettingData settingData : computerSystem.getVirtualSystemSettingData()) {
						// Only settings of type VirtualMachine are used, the same filter the tree
						// applies, and the machine is then matched by its element name.
						if (settingData.getSettingType() == VmVirtualSystemSettingData.SettingType.VirtualMachine) {
							if (value[2].equals(computerSystem.getElementName())) {
								if (value[3].equals("Processor")) {
									for (VmProcessor vmProcessor : computerSystem.getProcessors()) {
										String rawId = vmProcessor.getDeviceID();
										// The id is the text after the last backslash of the
										// device id, e.g. a\\b\\2 gives 2; with no backslash,
										// lastIndexOf gives -1 and the whole id is kept.
										String id = rawId.substring(rawId.lastIndexOf("\\") + 1, rawId.length());
										if (value[4].equals(id)) {
											if (value[5].equals("LoadPercentage")) {
												return new Double(vmProcessor.getLoadPercentage().intValue());
											}
										}
									}
								}
								else if (value[3].equals("Storage")) {
									// The first image management service is used to look up
									// virtual disk details by file path.
									VmImageManagementService imageService = hyperService.getAll(VmImageManagementService.class).iterator().next();
									for (VmResourceAllocationSettingData resource : settingData.getResourceAllocationSettingData()) {
										if (resource.getResourceType() == VmResourceAllocationSettingData.ResourceType.StorageExtent) {
											// The first connection entry of a storage extent is
											// its disk path, which must equal value[4].
											if (resource.getConnection() != null) {
												String[] connection = resource.getConnection();
												if (connection == null) continue;
												if (connection[0] == null) continue;
												String path = connection[0];
												if (value[4].equals(path)) {
													VmVirtualHardDiskInfo info = imageService.getVirtualHardDiskInfo().get(path);
													if (value[5].equals("MaxInternalSize")) {
														return new Double(info.getMaxInternalSize().longValue());
													}
													else if (value[5].equals("Size")) {
														return new Double(info.getFileSize().longValue());
													}
													else if (value[5].equals("PercentUsageSpace")) {
														// Used space is file size over maximum internal
														// size, computed in float and rounded to the nearest
														// whole number, e.g. 30 over 120 gives 25.0.
														return new Double(Math.rint(100.0f * new Float(info.getFileSize().longValue()).floatValue() / new Float(info.getMaxInternalSize().longValue()).floatValue()));
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Reached when the host, category, item or counter matches nothing, or when every matching
		// processor or disk getter failed.
		return null;
	}

	/**
	 * Maps each host processor counter name, which is both a tree leaf and the last path part, to
	 * its getter. The anonymous subclass fills the map when the counter is constructed, and a
	 * missing getter makes construction fail with a RuntimeException.
	 */
	private Map<String, Method> hostCPUCounters = new HashMap<String, Method>() {
		private static final long serialVersionUID = 1L;
		{
			try {
				put("PercentProcessorTime", WinPerfFormattedDataPerfOSProcessor.class.getMethod("getPercentProcessorTime"));
				put("PercentInterruptTime", WinPerfFormattedDataPerfOSProcessor.class.getMethod("getPercentInterruptTime"));
				put("PercentPrivilegedTime", WinPerfFormattedDataPerfOSProcessor.class.getMethod("getPercentPrivilegedTime"));
				put("PercentUserTime", WinPerfFormattedDataPerfOSProcessor.class.getMethod("getPercentUserTime"));
			}
			catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
		}
	};
	
	/**
	 * Memory counter names mapped to WinOperatingSystem getters, built the same way; getValue
	 * parses each result as text.
	 */
	private Map<String, Method> hostMemoryCounters = new HashMap<String, Method>() {
		private static final long serialVersionUID = 1L;
		{
			try {
				put("FreePhysicalMemory", WinOperatingSystem.class.getMethod("getFreePhysicalMemory"));
				put("FreeSpaceInPagingFiles", WinOperatingSystem.class.getMethod("getFreeSpaceInPagingFiles"));
				put("FreeVirtualMemory", WinOperatingSystem.class.getMethod("getFreeVirtualMemory"));
				put("SizeStoredInPagingFiles", WinOperatingSystem.class.getMethod("getSizeStoredInPagingFiles"));
				put("TotalVirtualMemorySize", WinOperatingSystem.class.getMethod("getTotalVirtualMemorySize"));
				put("TotalVisibleMemorySize", WinOperatingSystem.class.getMethod("getTotalVisibleMemorySize"));
			}
			catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
		}
	};
	
	/**
	 * Storage counter names mapped to getters on two classes; getValue uses the getter's declaring
	 * class to decide whether to invoke it on the disk or on its performance data.
	 */
	private Map<String, Method> hostStorageCounters = new HashMap<String, Method>() {
		private static final long serialVersionUID = 1L;
		{
			try {
				put("Size", WinLogicalDisk.class.getMethod("getSize"));
				put("FreeSpace", WinLogicalDisk.class.getMethod("getFreeSpace"));
				put("PercentUsageSpace", WinPerfFormattedDataPerfDiskLogicalDisk.class.getMethod("getPercentUsageSpace"));
				put("PercentUsageTime", WinPerfFormattedDataPerfDiskLogicalDisk.class.getMethod("getPercentUsageTime"));
			}
			catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
		}
	};
	
	// Splits a quoted counter path such as "a"."b"."c" into its parts
	private String[] getCounterTable(String counter) {
		// Stays null when counter is null or when parsing throws.
		String[] result = null;
		try {
			if (counter != null) {
				// Separators between quoted parts become bars before all quotes are stripped, so
				// dots inside a name survive: "h"."Storage"."C:"."Size" becomes h|Storage|C:|Size
				// and then four parts.
				counter = counter.replace("\".\"", "\"|\"");
				counter = counter.replace("\"", "");
				result = counter.split("[|]");
			}
		}
		catch (Throwable e) {
			result = null;
			logger.info("Could not parse counter, " + e.getMessage());
		}
		return result;
	}

	/**
	 * Uses the name as both name and type. With populateParameters it adds a single counter
	 * parameter built with TreeSelector whose hypervTree property holds the XML from getCounters,
	 * so asking for parameters opens WMI connections to the host.
	 */
	@Override
	public ProbingObjectDefinitionDTO getDefinition(final String lang, final Long managedObjectId, final String address, final boolean populateParameters) {
		ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();
		result.setCredentialType(getCredentialType());
		result.setName(getName());
		result.setType(getName());

		if (populateParameters) {
			Collection<ProbingObjectParameterDefinitionDTO> params = new ArrayList<ProbingObjectParameterDefinitionDTO>();
			ProbingObjectParameterDefinitionDTO param = new ProbingObjectParameterDefinitionDTO("counter", "TreeSelector", "", false);
			ProbingObjectParameterAdditionalPropertyDTO xmlTree = new ProbingObjectParameterAdditionalPropertyDTO("hypervTree", getCounters(managedObjectId)); 
			param.additionalProperties = new ArrayList<ProbingObjectParameterAdditionalPropertyDTO>();
			param.additionalProperties.add(xmlTree);
			params.add(param);
			result.setParameters(params);
		}
		return result;
	}

	/**
	 * An empty string means the value is accepted. For counter, a null or empty value returns the
	 * parameter name; any other parameter name returns its hash code as decimal text, which is
	 * never empty.
	 */
	@Override
	public String validateParam(final String paramName, final Object paramValue) {
		String result = "";
		if (paramName.compareTo("counter") == 0) {
			if ((paramValue == null) || (paramValue.toString().length() == 0)) {
				result = paramName;
			}
		}
		else {
			result = String.valueOf(paramName.hashCode());
		}
		return result;
	}	

	/**
	 * Reads the managed object's application parameters through coreReference, connects whichever
	 * services the factory produced and returns the XML tree. A null id, or a failure while
	 * connecting or building, gives an empty string, and the failure is logged.
	 */
	private String getCounters(final Long managedObjectId) {
		String result = "";
		if (managedObjectId != null) {
			Collection<ManagedObjectSpecificDataDTO> parameters = coreReference.getManagedApplicationSpecificParameters(managedObjectId);
			HyperV.ServiceFactory serviceFactory = new HyperV.ServiceFactory(getCoreReference());
			serviceFactory.parse(parameters);
			WmiHyperService hyperService = serviceFactory.getHyperService();
			WmiWin32Service win32Service = serviceFactory.getWin32Service();
			try {
				if (hyperService != null) hyperService.connect();
				if (win32Service != null) win32Service.connect();
				result = getCountersDefinition(serviceFactory.getHostname(), win32Service, hyperService);
			}
			catch (Throwable e) {
				logger.error("Could not load HyperV counters, " + e.getMessage());
			}
			finally {
				if (hyperService != null) hyperService.disconnect();
				if (win32Service != null) win32Service.disconnect();
			}
		}
		return result;
	}	
	/**
	 * Writes one XML line per list entry: root, a non-selectable host node, then Processor,
	 * Memory, Storage and Virtual Machine branches whose selectable leaves are the counter names
	 * getValue accepts at the same depth. Item names are escaped; the fixed counter names are
	 * written as they are.
	 */
	public String getCountersDefinition(final String host, final WmiWin32Service win32Service, final WmiHyperService hyperService) {
		ArrayList<String> counters = new ArrayList<String>();
		// The inner finally appends the closing root before the outer catch runs. On any throwable
		// that catch clears the whole list, so a partial tree is never returned and the result is
		// an empty string.
		try {
			try {
				counters.add("<?xml version=\"1.0\" encoding=\"windows-1250\"?>");
				counters.add("<root>");
				counters.add("<node name=\"" + escape(host) + "\" selectable=\"false\" selection=\"one\">");
				counters.add("<node name=\"Processor\" selectable=\"false\" selection=\"one\">");
				// Uses the same processor walk and slash-joined ids as getValue, so tree paths
				// line up with what it matches.
				Map<WinProcessor, List<WinPerfFormattedDataPerfOSProcessor>> procPerfMap = WinProcessor.getProcessorsWithPerformance(win32Service);
				for (Map.Entry<WinProcessor, List<WinPerfFormattedDataPerfOSProcessor>> e : procPerfMap.entrySet()) {
					WinProcessor wmiCpu = e.getKey();
					for (WinPerfFormattedDataPerfOSProcessor wmiPerf : e.getValue()) {
						String id = wmiCpu.getName() + "/" + wmiPerf.getName();
						counters.add("<node name=\"" + escape(id) + "\" selectable=\"false\" selection=\"one\">");
						// Leaves follow HashMap iteration order, not the order of the puts.
						for (String hostCPUCounter : hostCPUCounters.keySet()) {
							counters.add("<node name=\"" + hostCPUCounter + "\" selectable=\"true\" selection=\"one\">");
							counters.add("</node>");
						}
						counters.add("</node>");
					}
				}
				counters.add("</node>");
				
				counters.add("<node name=\"Memory\" selectable=\"false\" selection=\"one\">");
				for (String hostMemoryCounter : hostMemoryCounters.keySet()) {
					counters.add("<node name=\"" + hostMemoryCounter + "\" selectable=\"true\" selection=\"one\">");
					counters.add("</node>");
				}
				counters.add("</node>");
				
				counters.add("<node name=\"Storage\" selectable=\"false\" selection=\"one\">");
				for (WinLogicalDisk wmiStorage : win32Service.getAll(WinLogicalDisk.class)) {
					String name = wmiStorage.getName();
					counters.add("<node name=\"" + escape(name) + "\" selectable=\"false\" selection=\"one\">");
					for (String hostStorageCounter : hostStorageCounters.keySet()) {
						counters.add("<node name=\"" + hostStorageCounter + "\" selectable=\"true\" selection=\"one\">");
						counters.add("</node>");
					}
					counters.add("</node>");
				}
				counters.add("</node>");
				
				counters.add("<node name=\"Virtual Machine\" selectable=\"false\" selection=\"one\">");
				for (VmComputerSystem computerSystem : VmComputerSystem.getVirtualMachines(hyperService)) {
					for (VmVirtualSystemSettingData settingData : computerSystem.getVirtualSystemSettingData()) {
						if (settingData.getSettingType() == VmVirtualSystemSettingData.SettingType.VirtualMachine) {
							counters.add("<node name=\"" + escape(computerSystem.getElementName()) + "\" selectable=\"false\" selection=\"one\">");
							counters.add("<node name=\"Processor\" selectable=\"false\" selection=\"one\">");
							for (VmProcessor vmProcessor : computerSystem.getProcessors()) {
								String rawId = vmProcessor.getDeviceID();
								String id = rawId.substring(rawId.lastIndexOf("\\") + 1, rawId.length());
								counters.add("<node name=\"" + escape(id) + "\" selectable=\"false\" selection=\"one\">");
								counters.add("<node name=\"LoadPercentage\" selectable=\"true\" selection=\"one\">");
								counters.add("</node>");
								counters.add("</node>");
							}
							counters.add("</node>");
							counters.add("<node name=\"Storage\" selectable=\"false\" selection=\"one\">");
							// Looked up for each machine setting. If no image management service
							// exists, next() throws and the outer catch discards the whole tree.
							VmImageManagementService imageService = hyperService.getAll(VmImageManagementService.class).iterator().next();
							for (VmResourceAllocationSettingData resource : settingData.getResourceAllocationSettingData()) {
								if (resource.getResourceType() == VmResourceAllocationSettingData.ResourceType.StorageExtent) {
									if (resource.getConnection() != null) {
										String[] connection = resource.getConnection();
										if (connection == null) continue;
										if (connection[0] == null) continue;
										String path = connection[0];
										VmVirtualHardDiskInfo info = imageService.getVirtualHardDiskInfo().get(path);
										// Disks with no entry in the image service's disk info are
										// left out, so every listed disk has the details getValue
										// reads.
										if (info == null) continue;
										counters.add("<node name=\"" + escape(path) + "\" selectable=\"false\" selection=\"one\">");
										counters.add("<node name=\"MaxInternalSize\" selectable=\"true\" selection=\"one\">");
										counters.add("</node>");
										counters.add("<node name=\"Size\" selectable=\"true\" selection=\"one\">");
										counters.add("</node>");
										counters.add("<node name=\"PercentUsageSpace\" selectable=\"true\" selection=\"one\">");
										counters.add("</node>");
										counters.add("</node>");
									}
								}
							}
							// Closes the machine's Storage branch and then the machine node.
							counters.add("</node>");
							counters.add("</node>");
						}
					}
				}
				
				// Closes the Virtual Machine branch and then the host node.
				counters.add("</node>");
				counters.add("</node>");
			}
			finally {
				counters.add("</root>");
			}
		}
		catch (Throwable e) {
			counters.clear();
			logger.error("Could not load HyperV counters, " + e.getMessage());
		}
		StringBuilder sb = new StringBuilder();
		for (String line : counters) {
			sb.append(line);
			sb.append('\n');
		}
		return sb.toString();
	}	

	/**
	 * Escapes the four characters that would break a double-quoted XML attribute, ampersand first
	 * so the entities added after it are not escaped again, e.g. a"b&c becomes a&quot;b&amp;c.
	 * String.valueOf turns null into the text null.
	 */
	private static String escape(final String value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
