// Stand-in for Verax NMS, the host program (not the real product): loads the Hyper-V module as the NMS does and runs
// each of its jobs from a typed command, one a line, until the input ends.
package standin;

import com.veraxsystems.eNetworkManagementSystem.core.discovery.ICredentialLessDiscover;
import com.veraxsystems.eNetworkManagementSystem.core.discovery2.dto.CredentialLessDiscoveredResponseDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.CredentialDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.CredentialDataDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedApplicationDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedDeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterAdditionalPropertyDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.VirtualHostManagedObjectDTO;
import com.veraxsystems.eNetworkManagementSystem.core.sensor.HypervisorMonitor;
import com.veraxsystems.eNetworkManagementSystem.core.sensor.HypervisorMonitor.StatisticName;
import com.veraxsystems.eNetworkManagementSystem.core.service.ModuleService;
import com.veraxsystems.eNetworkManagementSystem.enums.CounterCategoryEnum;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialType;
import com.veraxsystems.eNetworkManagementSystem.enums.SensorCategoryEnum;
import com.veraxsystems.eNetworkManagementSystem.module.CoreReferenceRequired;
import com.veraxsystems.eNetworkManagementSystem.module.ICoreModule;
import com.veraxsystems.eNetworkManagementSystem.module.IPluginApplication;
import com.veraxsystems.eNetworkManagementSystem.module.MoSpecificDataAware;
import com.veraxsystems.eNetworkManagementSystem.module.Plugin;
import com.veraxsystems.eNetworkManagementSystem.module.PluginConnectionTestProvider;
import com.veraxsystems.eNetworkManagementSystem.probing.SelfDescribing;
import com.veraxsystems.eNetworkManagementSystem.probing.counter.CounterProbingModule;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import fenberen.bss.enetworkmanagementsystem.modules.HyperV;
import fenberen.bss.enetworkmanagementsystem.modules.action.HyperVAction;

public class Console implements ICoreModule {
	public static final Long MANAGED_APPLICATION_ID = 1L;
	private static final String COMMANDS = "commands: set host|inheritCredential|user|password [VALUE], credential [USER PASSWORD],"
			+ " form, test, properties, state VMPATH STATE, discover ADDRESS, counters, probe COUNTER, sensor, doc URL";
	public final Plugin plugin;
	public final CounterProbingModule counter;
	public final HypervisorMonitor sensor;
	private final Map<String, String> specificData = new HashMap<String, String>();
	private CredentialDTO wmiCredential;

	public Console() throws Exception {
		Class<?> module = Class.forName(HyperV.MODULE_CLASS);
		module.getMethod("pluginInitialize").invoke(null);
		plugin = (Plugin) module.getConstructor(ICoreModule.class, Class.class, Class.class).newInstance(this, null, null);
		counter = (CounterProbingModule) plugin.counterManager.get(CounterCategoryEnum.APPLICATION_COUNTERS.getToken()).values().iterator().next();
		sensor = (HypervisorMonitor) plugin.sensorManager.get(SensorCategoryEnum.MODULE_SPECIFIC_SENSORS.getToken()).values().iterator().next();
		((CoreReferenceRequired) counter).setCoreReference(this);
		sensor.setCoreReference(this);
		for (ManagedObjectSpecificDataDTO data : ((MoSpecificDataAware) plugin).getMoSpecificData()) {
			specificData.put(data.getCode(), data.getValue() == null ? "" : data.getValue());
		}
	}

	public static void main(String[] args) throws Exception {
		Console console = new Console();
		IPluginApplication application = (IPluginApplication) console.plugin;
		System.out.println("loaded " + application.getDeviceClass() + ", type " + application.getDeviceType() + ", jar "
				+ application.getJarFile() + "; sensors " + console.plugin.sensorManager.get(SensorCategoryEnum.MODULE_SPECIFIC_SENSORS.getToken()).keySet()
				+ ", counters " + console.plugin.counterManager.get(CounterCategoryEnum.APPLICATION_COUNTERS.getToken()).keySet());
		System.out.println(COMMANDS);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (!line.trim().isEmpty()) {
				try {
					System.out.print(console.run(line));
				} catch (Throwable t) {
					System.out.println("error: " + t);
				}
			}
		}
		Class.forName(HyperV.MODULE_CLASS).getMethod("pluginFinalize").invoke(null);
	}

	// Runs one command and returns what it prints
	public String run(String line) throws Throwable {
		String[] words = line.trim().split("\\s+", 2);
		String argument = words.length > 1 ? words[1] : "";
		String[] pair = argument.split("\\s+", 2);
		StringBuilder out = new StringBuilder();
		if (words[0].equals("set")) {
			specificData.put(pair[0], pair.length > 1 ? pair[1] : "");
		} else if (words[0].equals("credential")) {
			wmiCredential = argument.isEmpty() ? null : new CredentialDTO(CredentialType.WMI);
			if (wmiCredential != null) {
				wmiCredential.getCredentialData().add(new CredentialDataDTO("wmiUsername", pair[0]));
				wmiCredential.getCredentialData().add(new CredentialDataDTO("wmiPassword", pair.length > 1 ? pair[1] : ""));
			}
		} else if (words[0].equals("form")) {
			for (ManagedObjectSpecificDataDTO data : getManagedApplicationSpecificParameters(MANAGED_APPLICATION_ID)) {
				out.append(data.getDataOrder() + ". " + data.getName() + " (" + data.getCode() + ") = " + data.getValue()
						+ (data.getType() != null ? ", " + data.getType() : "") + (data.getConfig() != null ? ", " + data.getConfig() : "")
						+ (data.isDisplayAsPassword() ? ", shown as password" : "") + "\n");
			}
		} else if (words[0].equals("test")) {
			out.append(((PluginConnectionTestProvider) plugin).testConnection(getManagedApplicationSpecificParameters(MANAGED_APPLICATION_ID)) + "\n");
		} else if (words[0].equals("properties")) {
			for (Object row : ((IPluginApplication) plugin).loadManagedObjectPropertiesData(managedApplication())) {
				out.append(format(row, " | ") + "\n");
			}
		} else if (words[0].equals("state")) {
			int space = argument.lastIndexOf(' ');
			out.append(plugin.process("RequestState." + argument.substring(space + 1),
					Arrays.asList(managedApplication(), argument.substring(0, Math.max(space, 0)))) + "\n");
		} else if (words[0].equals("discover")) {
			for (CredentialLessDiscoveredResponseDTO found : ((ICredentialLessDiscover) plugin).credentialLessDiscover((IPDeviceDTO) getIpDeviceData(argument))) {
				out.append(found.getCredentialLessDiscoveryStatus() + ", suggested name " + found.getSuggestedObjectName() + "\n");
				for (ManagedObjectSpecificDataDTO data : found.getSpecificParameters() == null
						? new ArrayList<ManagedObjectSpecificDataDTO>() : found.getSpecificParameters()) {
					out.append(data.getCode() + " = " + data.getValue() + "\n");
				}
			}
		} else if (words[0].equals("counters")) {
			for (ProbingObjectParameterDefinitionDTO parameter : ((SelfDescribing) counter).getDefinition("en",
					MANAGED_APPLICATION_ID, specificData.get("host"), true).getParameters()) {
				for (ProbingObjectParameterAdditionalPropertyDTO property : parameter.additionalProperties) {
					out.append(parameter.getName() + " " + parameter.getType() + " " + property.getName() + ":\n" + property.getValue());
				}
			}
		} else if (words[0].equals("probe")) {
			String invalid = ((SelfDescribing) counter).validateParam("counter", argument);
			Map<String, Object> params = new HashMap<String, Object>(specificData);
			params.put("counter", argument);
			out.append((invalid.isEmpty() ? counter.probeStatistics(getIpDeviceData(specificData.get("host")).getNmsDevice(),
					MANAGED_APPLICATION_ID, params, 30000) : "invalid parameter: " + invalid) + "\n");
		} else if (words[0].equals("sensor")) {
			Collection<VirtualHostManagedObjectDTO> vms = new ArrayList<VirtualHostManagedObjectDTO>();
			Map<String, Map<StatisticName, Object>> statistics = new TreeMap<String, Map<StatisticName, Object>>();
			String diagnostic = sensor.monitor(MANAGED_APPLICATION_ID, vms, statistics);
			for (Map.Entry<String, Map<StatisticName, Object>> check : statistics.entrySet()) {
				for (Map.Entry<StatisticName, Object> statistic : check.getValue().entrySet()) {
					out.append(check.getKey() + " | " + statistic.getKey() + " = " + statistic.getValue() + "\n");
				}
			}
			for (VirtualHostManagedObjectDTO vm : vms) {
				out.append("VM | " + vm + "\n");
			}
			out.append("diagnostic | " + diagnostic + "\n");
		} else if (words[0].equals("doc")) {
			out.append(new HyperVAction(new ModuleService()).openDocumentation(argument) + "\n");
		} else {
			out.append(COMMANDS + "\n");
		}
		return out.toString();
	}

	// The managed application's specific data: the module's form with the values that "set" gave
	public Collection<ManagedObjectSpecificDataDTO> getManagedApplicationSpecificParameters(Long managedObjectId) {
		Collection<ManagedObjectSpecificDataDTO> form = ((MoSpecificDataAware) plugin).getMoSpecificData();
		for (ManagedObjectSpecificDataDTO data : form) {
			data.setValue(specificData.get(data.getCode()));
		}
		return form;
	}

	// The device at that address, with the default WMI credential that "credential" gave
	public ManagedDeviceDTO getIpDeviceData(String address) {
		DeviceDTO device = new DeviceDTO();
		device.setAddress(address);
		if (wmiCredential != null) {
			device.getCredentials().add(wmiCredential);
		}
		IPDeviceDTO ipDevice = new IPDeviceDTO();
		ipDevice.setNmsDevice(device);
		return ipDevice;
	}

	private static ManagedApplicationDTO managedApplication() {
		ManagedApplicationDTO application = new ManagedApplicationDTO();
		application.setId(MANAGED_APPLICATION_ID);
		return application;
	}

	// A row of the properties view: its items joined by the separator, arrays in brackets, an image by its size
	private static String format(Object value, String separator) throws IOException {
		if (value instanceof byte[]) {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream((byte[]) value));
			return "JPEG " + image.getWidth() + "x" + image.getHeight() + ", " + ((byte[]) value).length + " bytes";
		}
		if (!(value instanceof Object[])) {
			return String.valueOf(value);
		}
		StringBuilder text = new StringBuilder();
		Object[] items = (Object[]) value;
		for (int i = 0; i < items.length; i++) {
			text.append(i == 0 ? "" : separator).append(format(items[i], ", "));
		}
		return separator.equals(", ") ? "[" + text + "]" : text.toString();
	}
}
