/*
 * Plugin that connects to a virtualisation host over two WMI service wrappers, WmiHyperService for
 * virtual machines and WmiWin32Service for the host OS, and turns what it reads into property
 * rows. ServiceFactory builds both services from a managed object's parameters, and must parse
 * before either service is requested. loadManagedObjectPropertiesData collects host rows first,
 * then virtual machine rows. The saveAttribute overloads append each row to one shared list.
 * process changes a VM's state, testConnection checks both connections, and credentialLessDiscover
 * tries a WMI probe before falling back to a process-name check.
 */
package fenberen.bss.enetworkmanagementsystem.modules;

import com.veraxsystems.eNetworkManagementSystem.core.discovery.ICredentialLessDiscover;
import com.veraxsystems.eNetworkManagementSystem.core.discovery2.dto.CredentialLessDiscoveredResponseDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.CounterTemplateDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.CredentialDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.CredentialDataDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedApplicationDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedDeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.veraxsystems.eNetworkManagementSystem.core.utils.WmiWin32Service;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiVariable;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32.WinComputerSystem;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32.WinLogicalDisk;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32.WinNetworkAdapter;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32.WinNetworkAdapterConfiguration;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32.WinOperatingSystem;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32.WinPerfFormattedDataPerfDiskLogicalDisk;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32.WinPerfFormattedDataPerfOSProcessor;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32.WinProcessor;
import com.veraxsystems.eNetworkManagementSystem.enums.CounterCategoryEnum;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialLessDiscoveredStatus;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialType;
import com.veraxsystems.eNetworkManagementSystem.enums.SensorCategoryEnum;
import com.veraxsystems.eNetworkManagementSystem.module.CounterTemplateProvider;
import com.veraxsystems.eNetworkManagementSystem.module.ICoreModule;
import com.veraxsystems.eNetworkManagementSystem.module.IPluginApplication;
import com.veraxsystems.eNetworkManagementSystem.module.MoSpecificDataAware;
import com.veraxsystems.eNetworkManagementSystem.module.Plugin;
import com.veraxsystems.eNetworkManagementSystem.module.PluginConnectionTestProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.codehaus.plexus.util.StringUtils;
import org.jinterop.dcom.common.JIException;

import fenberen.bss.enetworkmanagementsystem.modules.counter.HyperVCounter;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmComputerSystem;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmImageManagementService;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmProcessor;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmResourceAllocationSettingData;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmSummaryInformation;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmSyntheticEthernetPort;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmSyntheticEthernetPortSettingData;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmVirtualHardDiskInfo;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmVirtualSystemManagementService;
import fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi.VmVirtualSystemSettingData;
import fenberen.bss.enetworkmanagementsystem.modules.sensor.HyperVSensor;

public class HyperV extends Plugin implements IPluginApplication,
    CounterTemplateProvider, MoSpecificDataAware,
    PluginConnectionTestProvider, ICredentialLessDiscover{

	private static final long serialVersionUID = 0L;
	private static final Logger logger = Logger.getLogger(HyperV.class);
	/**
	 * Class names and the jar name are what getDeviceClass, getDeviceType and getJarFile return.
	 */
	public static final String MODULE_CLASS = HyperV.class.getName();
	public static final String MODULE_CLASS_NAME = HyperV.class.getSimpleName();
	public static final String MODULE_FILE = "hyper-v-module.jar";
	public static final String MODULE_NAME = "Hyper-V";
	public static final String MODULE_DESCRIPTION = "Microsoft Hyper-V Server";

	/**
	 * This constructor passes no plugin metadata to the superclass, but it still registers the
	 * sensor and the counter.
	 */
	public HyperV(){
		initializeSensors();
		initializeCounters();
	}

	public HyperV(ICoreModule coreReference, Class localActionResponseDTO, Class deviceDTO){
		// Asset names come from the simple class name, so the icon becomes "HyperV.png" and the
		// small icon "HyperV-small.png".
		super(MODULE_NAME, MODULE_DESCRIPTION,
				MODULE_CLASS_NAME + "Plugin.swf",
				MODULE_CLASS_NAME + "PluginLocale.swf",
				MODULE_CLASS_NAME + ".png", MODULE_CLASS_NAME + "-small.png", coreReference);
		initializeSensors();
		initializeCounters();
	}

	public static boolean pluginInitialize(){
		return true;
	}

	public static boolean pluginFinalize(){
		return true;
	}

	public String getDeviceClass() {
		return MODULE_CLASS;
	}

	public String getDeviceType() {
		return MODULE_CLASS_NAME;
	}

	public String getJarFile() {
		return MODULE_FILE;
	}

	/**
	 * Builds a new instance that shares this plugin's core reference, so its sensors and counters
	 * are registered again.
	 */
	public HyperV discoverDevice(String ipAddress) {
		return new HyperV(getCoreReference(), null, null);
	}

	public void initializeSensors(){
		logger.info("Sensor initialization for, " + getPluginName());
		HyperVSensor sensor = new HyperVSensor();
		// The sensor is filed under the module-specific category and keyed by its own name.
		sensorManager.add(SensorCategoryEnum.MODULE_SPECIFIC_SENSORS.getToken(), sensor, sensor.getName());
		logger.info("Sensor initialization for, " + getPluginName() + " done.");
	}

	public void initializeCounters(){
		logger.info("Counter initialization for: " + getPluginName());
		counterManager.add(CounterCategoryEnum.APPLICATION_COUNTERS.getToken(),
				new HyperVCounter(),
				HyperVCounter.getName());
		logger.info("Counter initialization for: " + getPluginName() + " done.");
	}

	public Collection<ManagedObjectSpecificDataDTO> getMoSpecificData()
	{
		// Returns four descriptors ordered 1 to 4. Their codes are the keys that
		// ServiceFactory.parse reads.
		Collection<ManagedObjectSpecificDataDTO> result = new ArrayList<ManagedObjectSpecificDataDTO>();

		ManagedObjectSpecificDataDTO param = new ManagedObjectSpecificDataDTO();
		param.setDataOrder(1);
		param.setName("Host");
		param.setCode("host");
		// Both discovery methods replace this value with the device's address.
		param.setValue("%IP%");
		result.add(param);

		param = new ManagedObjectSpecificDataDTO();
		param.setDataOrder(2);
		param.setName("Inherit credential");
		param.setCode("inheritCredential");
		// When checked, the value "1" is what makes ServiceFactory fetch the device's default WMI
		// credential.
		param.setType("CHECKBOX");
		result.add(param);

		param = new ManagedObjectSpecificDataDTO();
		param.setDataOrder(3);
		param.setName("User");
		param.setCode("user");
		param.setValue("");
		param.setConfig("EMPTY");
		result.add(param);

		param = new ManagedObjectSpecificDataDTO();
		param.setDataOrder(4);
		param.setName("Password");
		param.setCode("password");
		param.setValue("");
		param.setConfig("EMPTY");
		param.setDisplayAsPassword(true);
		result.add(param);

		return result;
	}

	public Collection<Object> loadManagedObjectPropertiesData(
			ManagedObjectDTO managedObject) {
		logger.info("Load HyperV module properties Data");
		ArrayList<Object> pluginProperties = new ArrayList<Object>();
		Collection<ManagedObjectSpecificDataDTO> parameters = null;
		WmiHyperService hyperService = null;
		WmiWin32Service win32Service = null;

		// Parameters are fetched by the managed object's id, so each host is configured by its own
		// stored values.
		parameters = getCoreReference().getManagedApplicationSpecificParameters(managedObject.getId());
		try{
			ServiceFactory serviceFactory = new ServiceFactory(getCoreReference());
			// parse fills the factory's fields, and the get*Service calls below build services
			// from those fields, so parse must come first.
			serviceFactory.parse(parameters);

			hyperService = serviceFactory.getHyperService();
			win32Service = serviceFactory.getWin32Service();

			// If either connect throws, control jumps to the catch. Rows already added stay in the
			// list, followed by one error row.
			hyperService.connect();
			win32Service.connect();

			// Takes the first management service instance. An empty result throws
			// NoSuchElementException, which the catch turns into an error row.
			VmVirtualSystemManagementService vmService = hyperService.getAll(VmVirtualSystemManagementService.class).iterator().next();
			String[] serviceData = {
					vmService.getCaption(),
					WmiVariable.dateConvert(vmService.getInstallDate().toString()),
				};
			saveAttribute("general", "host", serviceData, pluginProperties);

			loadHostMachineProperties(win32Service, pluginProperties);
			loadVirtualMachineProperties(hyperService, pluginProperties);
		}catch(Throwable t){
			logger.error("Load HyperV properties error: " + t.getMessage());
			saveAttribute("error", "connection", t.getMessage(), pluginProperties);
		} finally {
			// Each service that was created is disconnected, even when its connect failed.
			if(hyperService != null){
				hyperService.disconnect();
			}
			if(win32Service != null){
				win32Service.disconnect();
			}
		}

		logger.info("Load HyperV module properties - DONE");
		return pluginProperties;
	}

	/**
	 * Parses value and divides by div using long division, e.g. "8388608" with 1024 gives "8192".
	 * A null or non-numeric value throws NumberFormatException, so the result is null.
	 */
	private String div(String value, int div){
		try {
			return new Long(Long.valueOf(value) / div).toString();
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Divisors handed to div: Mega turns storage sizes into 1048576ths and Kilo divides memory
	 * figures by 1024.
	 */
	private static int Mega = 1024 * 1024;
	private static int Kilo = 1024;

	/**
	 * Maps a three-state flag to display text; null means the flag was not reported.
	 */
	private String toString(Boolean flag){
		if(flag == null) {
			return "unknown";
		}
		return flag ? "enabled" : "disabled";
	}

	private void loadHostMachineProperties(WmiWin32Service service,
			ArrayList<Object> pluginProperties) throws JIException {
		// Memory
		WinOperatingSystem operatingSystem = service.getAll(WinOperatingSystem.class).iterator().next();
		// Six memory figures, each divided by 1024. Any figure that is missing or not numeric
		// becomes null in the row.
		String[] memory = {
			div(operatingSystem.getFreePhysicalMemory(), Kilo),
			div(operatingSystem.getFreeSpaceInPagingFiles(), Kilo),
			div(operatingSystem.getFreeVirtualMemory(), Kilo),
			div(operatingSystem.getSizeStoredInPagingFiles(), Kilo),
			div(operatingSystem.getTotalVirtualMemorySize(), Kilo),
			div(operatingSystem.getTotalVisibleMemorySize(), Kilo),
		};
		saveAttribute("host", "memory", memory, pluginProperties);

		// Storage
		long localSize = 0;
		// These totals count only local disks and feed the disk usage column of the general row.
		long localFreeSpace = 0;
		for(WinLogicalDisk wmiStorage : service.getAll(WinLogicalDisk.class)) {
			// perf can be null, and then the two usage columns of this storage row are null.
			WinPerfFormattedDataPerfDiskLogicalDisk perf = WinPerfFormattedDataPerfDiskLogicalDisk.getWinPerfFormattedDataPerfDiskLogicalDisk(service, wmiStorage);

			String[] storage = {
					wmiStorage.getName(),
					wmiStorage.getDescription(),
					wmiStorage.getFileSystem(),
					wmiStorage.getDriveType().toString(),
					div(wmiStorage.getSize(), Mega),
					div(wmiStorage.getFreeSpace(), Mega),
					perf != null ? perf.getPercentUsageSpace().toString() : null,
					perf != null ? perf.getPercentUsageTime().toString() : null ,
			};

			// Size and free space are summed raw, not divided, because the percentage below only
			// needs their ratio.
			if(wmiStorage.getDriveType() == WinLogicalDisk.DriveType.LocalDisk) {
				localSize += wmiStorage.getSize() != null ? Long.parseLong(wmiStorage.getSize()) : 0;
				localFreeSpace += wmiStorage.getFreeSpace() != null ? Long.parseLong(wmiStorage.getFreeSpace()) : 0;
			}

			saveAttribute("host", "storage", storage, pluginProperties);
		}

		//General
		WinComputerSystem host = service.getAll(WinComputerSystem.class).iterator().next();
		// Memory usage is rounded 100*(total-free)/total, e.g. total 8000 and free 2000 give
		// "75.0". Disk usage uses the local totals the same way; if no local disk was counted, the
		// float division by zero gives "NaN".
		String[] general = {
				host.getName(),
				host.getCaption(),
				host.getDescription(),
				host.getStatus(),
				host.getSystemType(),
				host.getNumberOfLogicalProcessors().toString(),
				host.getNumberOfProcessors().toString(),
				new Double(Math.rint(100 * (new Float(operatingSystem.getTotalVisibleMemorySize()) - new Float(operatingSystem.getFreePhysicalMemory())) /new Float(operatingSystem.getTotalVisibleMemorySize()))).toString(), // Memory usage
				WinPerfFormattedDataPerfOSProcessor.getTotal(service).getPercentProcessorTime().toString(), // CPU usage
				operatingSystem.getCaption(),
				operatingSystem.getCSName(),
				WmiVariable.dateConvert(operatingSystem.getInstallDate()),
				operatingSystem.getNumberOfProcesses().toString(),
				operatingSystem.getNumberOfUsers().toString(),
				operatingSystem.getOperatingSystemSKU().toString(),
				operatingSystem.getOSArchitecture(),
				operatingSystem.getSerialNumber(),
				operatingSystem.getProductType().toString(),
				operatingSystem.getStatus(),
				new Double(Math.rint(100 * (new Float(localSize) - new Float(localFreeSpace)) / new Float(localSize))).toString(), // Disk usage
		};

		saveAttribute("host", "general", general, pluginProperties);
		//CPU
		Map<WinProcessor, List<WinPerfFormattedDataPerfOSProcessor>> procPerfMap = WinProcessor.getProcessorsWithPerformance(service);
		// Each processor maps to its performance entries, and one cpu row is written for every
		// entry.
		for(Map.Entry<WinProcessor, List<WinPerfFormattedDataPerfOSProcessor>> e : procPerfMap.entrySet()) {
			WinProcessor wmiCpu = e.getKey();
			for(WinPerfFormattedDataPerfOSProcessor wmiPerf : e.getValue()) {
				// The last column is the idle share: 100 minus interrupt, privileged and user
				// time, e.g. 5, 10 and 20 give "65".
				String[] cpu = {
						wmiCpu.getDeviceID(),
						wmiCpu.getName(),
						wmiCpu.getDescription(),
						wmiCpu.getCurrentClockSpeed().toString(),
						wmiPerf.getName(),
						wmiPerf.getPercentProcessorTime().toString(),
						wmiPerf.getPercentInterruptTime().toString(),
						wmiPerf.getPercentPrivilegedTime().toString(),
						wmiPerf.getPercentUserTime().toString(),
						new Integer(100 - wmiPerf.getPercentInterruptTime() - wmiPerf.getPercentPrivilegedTime() - wmiPerf.getPercentUserTime()).toString(),
				};
				saveAttribute("host", "cpu", cpu, pluginProperties);
			}
		}

		// NetworkAdapter
		for(WinNetworkAdapter networkAdapter : service.getAll(WinNetworkAdapter.class)) {
			WinNetworkAdapterConfiguration networkConf = networkAdapter.getConfiguration();
			// Flag columns go through toString, so an unreported flag reads "unknown". A null IP
			// list gives empty strings for both address and subnet.
			String[] adapter = {
					networkAdapter.getIndex().toString(),
					networkAdapter.getName(),
					networkAdapter.getAdapterType(),
					toString(networkAdapter.getNetEnabled()),
					networkAdapter.getNetConnectionStatus().toString(),
					networkAdapter.getMACAddress(),
					networkAdapter.getNetConnectionID(),
					//Configuration
					networkConf.getCaption(),
					toString(networkConf.getDHCPEnabled()),
					toString(networkConf.getIPEnabled()),
					networkConf.getIPAddress() != null ? StringUtils.join(networkConf.getIPAddress(), ", ") : "",
					networkConf.getIPAddress() != null ? StringUtils.join(networkConf.getIPSubnet(), ", ") : "",
			};
			saveAttribute("host", "interface", adapter, pluginProperties);
		}
	}

	/**
	 * Splits milliseconds into days and h:m:s without zero padding, e.g. 90061000 gives 90061 s
	 * and so "1 days, 1:1:1".
	 */
	private String formatUptime(long millis) {
		long upInSeconds = millis / 1000;
	    long seconds = upInSeconds%60;
	    long minutes = (upInSeconds/60) % 60;
	    long hours = (upInSeconds/3600) % 24;
	    long days = (upInSeconds/3600) / 24;
	    return  String.format("%d days, %d:%d:%d", days, hours, minutes, seconds);
	}

	/**
	 * Encodes the image as JPG. A null image, or any exception while writing, yields null.
	 */
	private byte[] imageToByteArray(BufferedImage image) {
		byte[] result = null;
		if(image != null) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(image, "JPG", out);
				result= out.toByteArray();
			} catch (Exception e) { }
		}
		return result;
	}

	private void loadVirtualMachineProperties(WmiHyperService service,
			ArrayList<Object> pluginProperties) throws JIException {
		// Virtual machines
		VmVirtualSystemManagementService vmService = service.getAll(VmVirtualSystemManagementService.class).iterator().next();
		VmImageManagementService imageService = service.getAll(VmImageManagementService.class).iterator().next();

		// For each VM, every setting data is visited, then the VM's processors are written once.
		for(VmComputerSystem computerSystem : VmComputerSystem.getVirtualMachines(service)) {
			for(VmVirtualSystemSettingData settingData : computerSystem.getVirtualSystemSettingData()) {
				// Only VirtualMachine settings produce the general, image and storage rows. The
				// network loop below runs for every setting type.
				if(settingData.getSettingType() == VmVirtualSystemSettingData.SettingType.VirtualMachine) {
					// The summary drives most general columns. A null memory usage shows "0",
					// while a null processor count or load shows "".
					VmSummaryInformation summary = vmService.getSummaryInformation().all(settingData);
					// General
					String[] general = {
							//VmComputerSystem (general info)
							computerSystem.getName(),
							computerSystem.getElementName(),
							//VmSummaryInformation
							summary.getNotes(),
							computerSystem.getEnabledState().toString(),
							WmiVariable.dateConvert(computerSystem.getInstallDate()),
							this.formatUptime(Long.valueOf(computerSystem.getOnTimeInMilliseconds())),
							summary.getCreationTime(),
							summary.getGuestOperatingSystem(),
							summary.getHeartbeat().toString(),
							summary.getMemoryUsage() == null ? "0" : summary.getMemoryUsage(),
							summary.getNumberOfProcessors() == null ? "" : summary.getNumberOfProcessors().toString(),
							summary.getProcessorLoad() == null ? "" : summary.getProcessorLoad().toString(),
							this.formatUptime(Long.valueOf(summary.getUpTime())),
							computerSystem.getWmiPath().getPath(),
					};
					saveAttribute("virtual", "general", general, pluginProperties);

					// The thumbnail row is an Object[] keyed by VM name, and it holds raw bytes or
					// null instead of strings.
					pluginProperties.add(new Object[]{"virtualElement", "image", computerSystem.getName(), imageToByteArray(summary.getThumbnailImage())});

					for(VmResourceAllocationSettingData resource : settingData.getResourceAllocationSettingData()) {
						// Only storage extents with a connection are read, and the first
						// connection entry is the disk path.
						if(resource.getResourceType() == VmResourceAllocationSettingData.ResourceType.StorageExtent && resource.getConnection() != null) {
							// Storage
							String[] connection = resource.getConnection();
							if(connection != null && connection[0] != null) {
								String path = connection[0];
								// Disk info is looked up by that path, and a path with no info
								// writes no row.
								VmVirtualHardDiskInfo info = imageService.getVirtualHardDiskInfo().get(path);
								if(info != null) {
									// Sizes are divided by Mega. The last column is rounded
									// 100*fileSize/maxInternalSize, e.g. 2048 of 8192 gives
									// "25.0".
									String disk[] = {
											path,
											div(info.getMaxInternalSize().toString(), Mega),
											div(info.getFileSize().toString(), Mega),
											info.getParentPath(),
											info.getInSavedState().toString(),
											info.getInUse().toString(),
											new Double(Math.rint(100 * new Float(info.getFileSize()) / new Float(info.getMaxInternalSize()))).toString(),
									};
									saveAttribute("virtualElement", "storage", computerSystem.getName(), disk, pluginProperties);
								}
							}
						}
					}

				}

				// Networks
				for(VmSyntheticEthernetPortSettingData wmiPortSettingData : settingData.getSyntheticEthernetPortSettingData()) {
					VmSyntheticEthernetPort wmiPort = wmiPortSettingData.getVmSyntheticEthernetPort();

					// Port settings with no attached port write no network row.
					if(wmiPort != null ) {
						String port[] = {
								wmiPort.getName(),
								wmiPortSettingData.getAddress(),
								wmiPort.getActiveMaximumTransmissionUnit().toString(),
								wmiPort.getSpeed().toString(),
						};
						saveAttribute("virtualElement", "network", computerSystem.getName(), port, pluginProperties);
					}
				}
			}

			//Processors
			for(VmProcessor vmProcessor : computerSystem.getProcessors()) {
				// Processor rows are keyed by VM name, so rows from several VMs can share one list
				// entry type.
				String processor[] = {
						vmProcessor.getDeviceID(),
						vmProcessor.getDescription(),
						vmProcessor.getLoadPercentage().toString(),
						vmProcessor.getCurrentClockSpeed().toString(),
						vmProcessor.getMaxClockSpeed().toString(),
						vmProcessor.getWmiPath().getPath(),
				};
				saveAttribute("virtualElement", "processor", computerSystem.getName(), processor, pluginProperties);

				// The performance row is keyed by the processor's WMI path, not the VM name, and
				// carries the load history object as is.
				Object data[] = {"virtualElement", "processorPerformance", vmProcessor.getWmiPath().getPath(), vmProcessor.getLoadPercentageHistory()};
				pluginProperties.add(data);
			}
		}
	}

	/**
	 * Connects only the VM service, using the stored parameters of the host object moIdHost, and
	 * asks the VM at vmPath to move to state. The service is always disconnected afterwards.
	 */
	private void doRequestState(long moIdHost, String vmPath, VmComputerSystem.RequestState state) throws Throwable  {
		Collection<ManagedObjectSpecificDataDTO> parameters = getCoreReference().getManagedApplicationSpecificParameters(moIdHost);
		WmiHyperService hyperService = null;
		try {
			ServiceFactory serviceFactory = new ServiceFactory(getCoreReference());
			serviceFactory.parse(parameters);
			hyperService = serviceFactory.getHyperService();
			hyperService.connect();

			// An unknown path gives null and is turned into a RuntimeException, which process
			// reports as text.
			VmComputerSystem cs = hyperService.get(vmPath, VmComputerSystem.class);
			if(cs == null) {
				throw new RuntimeException("Specified Virrtual Machine does not exists");
			}
			cs.requestStateChange().action(state);
		}
		finally{
			if(hyperService != null) {
				hyperService.disconnect();
			}
		}
	}

	@Override
	public Object process(String operation, Object param) throws Throwable {
		// Operation names take the form "RequestState.<state>", where the part after the dot must
		// be a RequestState constant name.
		String[] operArray = operation.split("\\.");
		List<Object> parameters = (List<Object>) param;

		if ("RequestState".equals(operArray[0])) {
			String actionStr = operArray[1];
			// valueOf throws IllegalArgumentException for an unknown name. That happens outside
			// the try below, so it reaches the caller.
			VmComputerSystem.RequestState state = VmComputerSystem.RequestState.valueOf(actionStr);
			// param must be a list whose first element is the host's ManagedApplicationDTO and
			// whose second element is the VM's WMI path.
			ManagedApplicationDTO ma = (ManagedApplicationDTO) parameters.get(0);
			String vmPath = (String) parameters.get(1);
			// Failures during the state change are logged and returned as the throwable's text.
			// Success returns null.
			try {
				doRequestState(ma.getId(), vmPath, state);
			}
			catch (Throwable t){
				logger.error(t, t);
				return t.toString();
			}
		}
		// Operations other than RequestState do nothing and return null.
		return null;
    }

	@Override
	public Collection<CounterTemplateDTO> getCommonCounterTemplatesV2() {
		// Both template getters return null rather than an empty collection.
		return null;
	}

	@Override
	public Collection<CounterTemplateDTO> getDeviceCounterTemplatesV2() {
		return null;
	}

	/**
	 * Every row is a four-slot array of type, subtype, name and value. The overloads without a
	 * subtype put "" in that slot.
	 */
	private static void saveAttribute(String paramType, String paramName, String paramValue, Collection<Object> pluginProperties){
		saveAttribute(paramType, "", paramName, paramValue, pluginProperties);
	}

	private static void saveAttribute(String paramType, String paramSubType, String paramName, String paramValue, Collection<Object> pluginProperties){
		// A single value gives a String[] row. Array values below give Object[] rows, so readers
		// must tell the two shapes apart.
		String[] data = {paramType, paramSubType, paramName, paramValue};
		pluginProperties.add(data);
	}

	private static void saveAttribute(String paramType, String paramSubType, String paramName, String[] paramValues, Collection<Object> pluginProperties){
		Object[] data = {paramType, paramSubType, paramName, paramValues};
		pluginProperties.add(data);
	}

	private static void saveAttribute(String paramType, String paramName, String[] paramValue, Collection<Object> pluginProperties){
		saveAttribute(paramType, "", paramName, paramValue, pluginProperties);
	}

	private static void saveAttribute(String paramType, String paramSubType, String paramName, String[][] paramValues, Collection<Object> pluginProperties){
		Object[] data = {paramType, paramSubType, paramName, paramValues};
		pluginProperties.add(data);
	}

	private static void saveAttribute(String paramType, String paramName, String[][] paramValue, Collection<Object> pluginProperties){
		saveAttribute(paramType, "", paramName, paramValue, pluginProperties);
	}

	/**
	 * Collects host, credentials and the inherit flag from either parameter form. It then derives
	 * the domain and builds service instances from those fields.
	 */
	public static class ServiceFactory {
		private String hostname;
		private String domain;
		private String username;
		private String password;
		private boolean inheritCredential;

		private ICoreModule coreReference;

		public ServiceFactory(ICoreModule coreReference){
			this.coreReference = coreReference;
		}

		/**
		 * Map form: absent keys leave the fields null. afterParse then reads username, so a
		 * missing "user" throws NullPointerException unless credentials are inherited.
		 */
		public void parse(Map<String, Object> parameters){
			hostname = (String)parameters.get("host");
			domain = "";
			password = (String) parameters.get("password");

			username = (String) parameters.get("user");

			String inherit = (String) parameters.get("inheritCredential");
			// Only the exact string "1" enables inheritance.
			inheritCredential = inherit != null && inherit.equals("1");

			afterParse();
		}

		/**
		 * Collection form: every field starts at "" or false, so absent codes leave empty values.
		 * Unknown codes are ignored, and a repeated code keeps its last value.
		 */
		public void parse(Collection<ManagedObjectSpecificDataDTO> parameters){
			hostname = "";
			domain = "";
			password = "";
			username = "";
			inheritCredential = false;

			if(parameters != null) {
				for (ManagedObjectSpecificDataDTO parameter : parameters) {
					if ("user".equals(parameter.getCode())) {
						username = parameter.getValue();
					}
					else if ("password".equals(parameter.getCode())) {
						password = parameter.getValue();
					}
					else if ("host".equals(parameter.getCode())) {
						hostname = parameter.getValue();
					}
					else if("inheritCredential".equals(parameter.getCode())) {
						inheritCredential = parameter.getValue() != null && parameter.getValue().equals("1");
					}
				}
			}

			afterParse();
		}

		/**
		 * Scans all credential entries, and the last entry whose key matches wins. No match
		 * returns "".
		 */
		private String getCredentialData(CredentialDTO deviceCredential, String key){
			String value = "";
			for(Iterator<CredentialDataDTO> it = deviceCredential.getCredentialData().iterator();
					it.hasNext();) {
				CredentialDataDTO cd = it.next();
				if(cd.getKey().equals(key)) {
					value = cd.getValue();
				}
			}
			return value;
		}

		/**
		 * Runs after both parse forms, because the inherited credentials must replace parsed ones
		 * before the domain split.
		 */
		private void afterParse(){
			if(inheritCredential) {
				// The device is looked up by hostname, and its default WMI credential supplies
				// both username and password.
				ManagedDeviceDTO ipDevice = coreReference.getIpDeviceData(hostname);
				DeviceDTO device = ipDevice.getNmsDevice();
				CredentialDTO deviceCredential = device.getDefaultCredentialByType(CredentialType.WMI);
				username = getCredentialData(deviceCredential, "wmiUsername");
				password = getCredentialData(deviceCredential, "wmiPassword");
			}

			// A backslash splits domain from user, e.g. "DOM\op" gives domain "DOM" and user "op".
			// The split uses the first backslash.
			if(username.contains("\\")){
				domain = username.substring(0, username.indexOf('\\'));
				username = username.substring(username.indexOf('\\') + 1, username.length());
			}
			else {
				// Without a backslash, the domain is the host name.
				domain = hostname;
			}
		}

		/**
		 * Each call builds a new service from the current fields, and the caller owns connecting
		 * and disconnecting it.
		 */
		public WmiHyperService getHyperService(){
			return new WmiHyperService(hostname, domain, username, password);
		}

		public WmiWin32Service getWin32Service() {
			return new WmiWin32Service(hostname, domain, username, password);
		}

		public String getHostname() {
			return hostname;
		}

		public String getDomain() {
			return domain;
		}

		public String getUsername() {
			return username;
		}

		public String getPassword() {
			return password;
		}

		public boolean getInheritCredential() {
			return inheritCredential;
		}
	}

	/**
	 * Returns a message rather than throwing. The success text is kept only if both services
	 * connect.
	 */
	public String testConnection(Collection<ManagedObjectSpecificDataDTO> pluginParameters)  {
		String result = "Connection was successfully verified.";
		WmiHyperService hyperService = null;
		WmiWin32Service win32Service = null;
		try{
			ServiceFactory serviceFactory = new ServiceFactory(getCoreReference());
			serviceFactory.parse(pluginParameters);

			hyperService = serviceFactory.getHyperService();
			win32Service = serviceFactory.getWin32Service();

			hyperService.connect();
			win32Service.connect();

		}
		catch(UnknownHostException e){
			// Specific exception types are caught before Throwable so each gets its own message
			// prefix.
			logger.error("Unknown host: " + e.getMessage());
			result = "Connection verification failed for Hyper-V. Unknown host: " + e.getMessage();
		}
		catch(JIException e){
			logger.error("Connection could not be established: " + e.getMessage());
			result = "Connection verification failed for Hyper-V. Connection could not be established: " + e.getMessage();
		}catch(Throwable t){
			logger.error("Other error: " + t.getMessage());
			result = "Connection verification failed for Hyper-V: " + t.getMessage();
		}finally {
			// Services are disconnected even after a failed connect, just as in the property
			// loader.
			if(hyperService != null){
				hyperService.disconnect();
			}
			if(win32Service != null){
				win32Service.disconnect();
			}
		}

		return result;
	}

	/**
	 * Fallback check: reports the host as found but needing configuration when a process matching
	 * the comparator exists.
	 */
	private CredentialLessDiscoveredResponseDTO discoverBySNMP(IPDeviceDTO host) {
		Boolean hostExists;

	    CredentialLessDiscoveredResponseDTO result = new CredentialLessDiscoveredResponseDTO();
	    // Only equals() is used to match the process name
	    Comparator<String> matcher = new Comparator<String>() {
	          public int compare(String o1, String o2) {
	             return 0;
	          }
	          public boolean equals(Object o) {
	             // The comparison is case-insensitive, so "VMMS.EXE" also matches.
	             return o != null && ((String)o).toLowerCase().equals("vmms.exe");
	          }
	       };
	    // Unboxing hostExists in the if below needs a non-null result.
	    hostExists = isProcessExists(matcher, host);

	    if (hostExists) {
			result.setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus.FOUND_BUT_REQUIRES_CONFIGURATION);
			// Fill the host address
			result.setSpecificParameters(getMoSpecificData());
			// Only the host descriptor is filled here. User and password keep their empty
			// defaults, and the loop stops at the first "host".
			for (Object o : result.getSpecificParameters()) {
				ManagedObjectSpecificDataDTO mosp = (ManagedObjectSpecificDataDTO) o;
				if (mosp.getCode().equals("host")) {
					mosp.setValue(host.getNmsDevice().getAddress());
					break;
				}
			}
			result.setSuggestedObjectName("Hyper-V");
	    }
	    else {
			result.setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus.NOT_FOUND);
	    }
		return result;
	}

	/**
	 * Reports found only if a stored WMI credential lets the service connect and return at least
	 * one VM computer system.
	 */
	private CredentialLessDiscoveredResponseDTO discoverByWMI(IPDeviceDTO host) {
	    CredentialLessDiscoveredResponseDTO result = new CredentialLessDiscoveredResponseDTO();
	    CredentialDTO wmiCredential = host.getNmsDevice().getDefaultCredentialByType(CredentialType.WMI);

		 // The status starts at NOT_FOUND, so a missing credential or any failed step leaves it
		 // there.
		 result.setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus.NOT_FOUND);
	     if(wmiCredential != null){
	        WmiHyperService service = new WmiHyperService(host.getNmsDevice().getAddress(), wmiCredential);
	        VmComputerSystem server = null;
	        try{
	           service.connect();
	           // On an empty result, next throws NoSuchElementException. The catch swallows it and
	           // server stays null.
	           server = service.getAll(VmComputerSystem.class).iterator().next();
	        }
	        catch(Exception e){
	     	   //no op;
	        }
	        finally{
	     	   // Disconnect errors are swallowed, so they cannot change the discovery result.
	     	   try{
	     		   service.disconnect();
	     	   }catch(Exception e){}
	        }

	        if(server != null){
	     	   result.setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus.FOUND_NO_CONFIGURATION_REQUIRED);
	     	   result.setSpecificParameters(getMoSpecificData());
         	   // Host, user and password are copied into the descriptors, so the found object
         	   // needs no further setup.
         	   for(Object o : result.getSpecificParameters()){
         		   ManagedObjectSpecificDataDTO mosp = (ManagedObjectSpecificDataDTO)o;
         		   if (mosp.getCode().equals("host")) {
         	           mosp.setValue(host.getNmsDevice().getAddress());
         	       }
         	       else if (mosp.getCode().equals("user")) {
         	           mosp.setValue(service.getUsername());
         	       }
         	       else if (mosp.getCode().equals("password")) {
         	           mosp.setValue(service.getPassword());
         	       }
         	   }
         	   result.setSuggestedObjectName("Hyper-V");
	        }
	     }
		 return result;
	}

	@Override
	public Collection<CredentialLessDiscoveredResponseDTO> credentialLessDiscover(
		IPDeviceDTO host) {
	   // WMI is tried first. The process check runs only when the WMI probe reports NOT_FOUND.
	   CredentialLessDiscoveredResponseDTO result = discoverByWMI(host);
       if (result.getCredentialLessDiscoveryStatus() == CredentialLessDiscoveredStatus.NOT_FOUND) {
	   	    result = discoverBySNMP(host);
	   }
       // The result is always a one-element list.
       return Arrays.asList(new CredentialLessDiscoveredResponseDTO[]{result});
	}
}
