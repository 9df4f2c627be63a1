/*
 * Exercises the HyperV module through a console that loads it and holds one managed application's
 * form values. Each test gets a fresh console and module from load(). It then changes form values
 * with "set", or the device credential with "credential", before calling the module directly. The
 * helpers at the bottom regroup the module's flat rows and DTO collections into maps that the
 * assertions can key into.
 */
package fenberen.bss.enetworkmanagementsystem.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.veraxsystems.eNetworkManagementSystem.core.discovery2.dto.CredentialLessDiscoveredResponseDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedApplicationDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.veraxsystems.eNetworkManagementSystem.core.service.ModuleService;
import com.veraxsystems.eNetworkManagementSystem.enums.CounterCategoryEnum;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialLessDiscoveredStatus;
import com.veraxsystems.eNetworkManagementSystem.enums.SensorCategoryEnum;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

import fenberen.bss.enetworkmanagementsystem.modules.action.HyperVAction;
import fenberen.bss.enetworkmanagementsystem.modules.counter.HyperVCounter;
import fenberen.bss.enetworkmanagementsystem.modules.sensor.HyperVSensor;
import standin.Console;

public class HyperVTest {
	/**
	 * Identifiers of two virtual machines on hyperv01. They key the per-VM property rows here and
	 * the statistics in the sensor test, and WEB01 is the Name used in the state-change path.
	 */
	public static final String WEB01 = "6A1F37C0-8D3B-4A55-9E21-3C1B2D4E5F01";
	public static final String DB01 = "9B2E48D1-7C4A-4F66-8A32-4D2C3E5F6A02";
	private static final String VERIFIED = "Connection was successfully verified.";
	private Console nms;
	private HyperV hyperV;

	// The console is the NMS: it loads the module and keeps the managed application's form values
	public static Console connectedConsole() throws Throwable {
		// Builds a new console on each call. These three values are the combination the success
		// cases below expect to verify.
		Console nms = new Console();
		nms.run("set host hyperv01");
		nms.run("set user Administrator");
		nms.run("set password Hyper-V1");
		return nms;
	}

	@Before
	public void load() throws Throwable {
		// Runs before every test; hyperV is the module instance this console loaded, so commands
		// given to nms change what it sees.
		nms = connectedConsole();
		hyperV = (HyperV) nms.plugin;
	}

	@Test
	public void loadRegistersTheSensorAndTheCounter() {
		// Initialization must report true. The sensor and the counter are looked up first by
		// category token, then by display name.
		assertTrue(HyperV.pluginInitialize());
		assertTrue(hyperV.sensorManager.get(SensorCategoryEnum.MODULE_SPECIFIC_SENSORS.getToken()).get("Hyper-V Monitor") instanceof HyperVSensor);
		assertTrue(hyperV.counterManager.get(CounterCategoryEnum.APPLICATION_COUNTERS.getToken()).get("HyperV Counter") instanceof HyperVCounter);
		assertEquals(HyperV.class.getName(), hyperV.getDeviceClass());
		assertEquals("hyper-v-module.jar", hyperV.getJarFile());
		// assertSame requires this very console instance, not an equal one, as the device's core
		// reference.
		assertSame(nms, hyperV.discoverDevice("hyperv01").getCoreReference());
		assertTrue(HyperV.pluginFinalize());
	}

	@Test
	public void formAsksForHostAndCredential() {
		// Copied into a list to check fields by position, so this depends on the order the module
		// builds them: the host with the %IP% placeholder, a checkbox, the user, then the masked
		// password.
		List<ManagedObjectSpecificDataDTO> form = new ArrayList<ManagedObjectSpecificDataDTO>(hyperV.getMoSpecificData());
		assertEquals("%IP%", form.get(0).getValue());
		assertEquals("CHECKBOX", form.get(1).getType());
		assertEquals("user", form.get(2).getCode());
		assertTrue(form.get(3).isDisplayAsPassword());
	}

	@Test
	public void testConnectionVerifiesTheHost() {
		assertEquals(VERIFIED, testConnection());
	}

	@Test
	public void testConnectionNamesWhatFailed() throws Throwable {
		// The host's own error text, code included, follows the fixed prefix.
		nms.run("set password wrong");
		assertEquals("Connection verification failed for Hyper-V. Connection could not be established: Access is denied.  [0x80070005]",
				testConnection());
		// winsrv01 accepts its own credentials but has no virtualization namespace, so the message
		// names that namespace instead.
		nms.run("set host winsrv01");
		nms.run("set password Windows1");
		assertEquals("Connection verification failed for Hyper-V. Connection could not be established: Invalid namespace root\\virtualization  [0x8004100E]",
				testConnection());
		// "set host" with no value clears the host, which is reported as unknown with nothing
		// after the colon.
		nms.run("set host");
		assertEquals("Connection verification failed for Hyper-V. Unknown host: ", testConnection());
	}

	@Test
	public void inheritedCredentialIsTheDevicesWmiCredential() throws Throwable {
		// With user and password cleared, success can only come from the device credential given
		// below, once the checkbox is set to 1.
		nms.run("set user");
		nms.run("set password");
		nms.run("set inheritCredential 1");
		nms.run("credential Administrator Hyper-V1");
		assertEquals(VERIFIED, testConnection());
	}

	@Test
	public void serviceFactorySplitsTheDomainFromTheUser() {
		HyperV.ServiceFactory factory = new HyperV.ServiceFactory(nms);
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("host", "hyperv01");
		parameters.put("user", "LAB\\admin");
		factory.parse(parameters);
		assertEquals("LAB", factory.getDomain());
		assertEquals("admin", factory.getUsername());
		parameters.put("user", "admin");
		factory.parse(parameters);
		assertEquals("hyperv01", factory.getDomain());
	}

	@Test
	public void propertiesShowTheHostAndTheRunningMachine() throws Exception {
		// An empty subtype gives keys such as general//host. Columns are checked by index, so
		// reordering how the module fills a row breaks these checks.
		Map<String, List<Object>> rows = properties();
		assertArrayEquals(new String[] {"Virtual System Management Service", "2011-09-15 12:00:00"}, (Object[]) rows.get("general//host").get(0));
		assertEquals("2048", ((String[]) rows.get("host//memory").get(0))[0]);
		assertEquals(2, rows.get("host//storage").size());
		String[] general = (String[]) rows.get("host//general").get(0);
		assertEquals("75.0", general[7]);
		assertEquals("35.0", general[19]);
		assertEquals(2, rows.get("host//cpu").size());
		assertEquals("192.0.2.20, fe80::210:18ff:feab:cdef", ((String[]) rows.get("host//interface").get(0))[10]);

		String[] web = (String[]) rows.get("virtual//general").get(0);
		assertEquals(Arrays.asList("web01", "Web front end", "Enabled"), Arrays.asList(web[1], web[2], web[3]));
		assertEquals(Arrays.asList("OK", "2048", "2", "25", "1 days, 2:3:4"), Arrays.asList(web[8], web[9], web[10], web[11], web[12]));
		BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream((byte[]) rows.get("virtualElement/image/" + WEB01).get(0)));
		assertEquals(80, thumbnail.getWidth());
		// The last column is the used share of the disk: 10240 of 40960 gives 25.0.
		assertArrayEquals(new String[] {"D:\\VMs\\web01.vhd", "40960", "10240", "", "false", "true", "25.0"},
				(Object[]) rows.get("virtualElement/storage/" + WEB01).get(0));
		assertEquals("00155D010A01", ((String[]) rows.get("virtualElement/network/" + WEB01).get(0))[1]);
		// Column 5 of web01's second processor row keys that processor's performance row, whose
		// value is an Integer array.
		String[] processor = (String[]) rows.get("virtualElement/processor/" + WEB01).get(1);
		assertEquals(Arrays.asList("15", "2000"), Arrays.asList(processor[2], processor[3]));
		assertArrayEquals(new Integer[] {10, 20, 15}, (Object[]) rows.get("virtualElement/processorPerformance/" + processor[5]).get(0));
	}

	@Test
	public void propertiesOfMachinesThatDoNotRun() throws Exception {
		Map<String, List<Object>> rows = properties();
		// db01, Disabled, shows Unknown, 0 and an empty column where web01 shows OK, 2048 and 25.
		String[] db = (String[]) rows.get("virtual//general").get(1);
		assertEquals(Arrays.asList("db01", "Disabled", "Unknown", "0", ""), Arrays.asList(db[1], db[3], db[8], db[9], db[11]));
		// A stopped machine still gets an image row whose value is null, plus a storage row. Its
		// processor and network rows are left out.
		assertNull(rows.get("virtualElement/image/" + DB01).get(0));
		assertEquals("20.0", ((String[]) rows.get("virtualElement/storage/" + DB01).get(0))[6]);
		assertFalse(rows.containsKey("virtualElement/processor/" + DB01));
		assertFalse(rows.containsKey("virtualElement/network/" + DB01));
		assertEquals("Suspended", ((String[]) rows.get("virtual//general").get(2))[3]);
	}

	@Test
	public void propertiesReportAFailedConnection() throws Throwable {
		nms.run("set password wrong");
		// Read raw rather than through properties(): on a failed connection the whole view is one
		// error row.
		List<Object> rows = new ArrayList<Object>(hyperV.loadManagedObjectPropertiesData(application()));
		assertEquals(1, rows.size());
		assertArrayEquals(new String[] {"error", "", "connection", "Access is denied.  [0x80070005]"}, (Object[]) rows.get(0));
	}

	@Test
	public void stateChangeReachesTheHost() throws Throwable {
		// null means success. The finally restores Enabled even when an assertion fails, so later
		// reads don't find web01 Paused.
		try {
			assertNull(requestState("Paused", WEB01));
			assertEquals("Paused", ((String[]) properties().get("virtual//general").get(0))[3]);
		} finally {
			requestState("Enabled", WEB01);
		}
		assertEquals("Enabled", ((String[]) properties().get("virtual//general").get(0))[3]);
	}

	@Test
	public void stateChangeErrorsAreHandedBack() throws Throwable {
		// Failures come back as the exception's toString instead of being thrown, so the expected
		// text starts with the exception class.
		assertEquals("java.lang.RuntimeException: Request state Paused failed, return value 32775", requestState("Paused", DB01));
		assertEquals("java.lang.RuntimeException: Specified Virrtual Machine does not exists", requestState("Enabled", "no-such-vm"));
	}

	@Test
	public void discoveryTriesWmiThenSnmp() throws Throwable {
		// The right device credential yields a filled form needing no configuration. A wrong one
		// still finds the host but leaves the user empty. winsrv01 is not found and gets no form
		// values.
		nms.run("credential Administrator Hyper-V1");
		Map<String, String> found = discover("hyperv01", CredentialLessDiscoveredStatus.FOUND_NO_CONFIGURATION_REQUIRED);
		assertEquals(Arrays.asList("hyperv01", "Administrator", "Hyper-V1"), Arrays.asList(found.get("host"), found.get("user"), found.get("password")));
		nms.run("credential Administrator wrong");
		found = discover("hyperv01", CredentialLessDiscoveredStatus.FOUND_BUT_REQUIRES_CONFIGURATION);
		assertEquals(Arrays.asList("hyperv01", ""), Arrays.asList(found.get("host"), found.get("user")));
		nms.run("credential Administrator Windows1");
		assertNull(discover("winsrv01", CredentialLessDiscoveredStatus.NOT_FOUND));
	}

	@Test
	public void documentationOpensTheUrl() {
		assertEquals("https://docs.example/hyper-v", new HyperVAction(new ModuleService()).openDocumentation("https://docs.example/hyper-v"));
	}

	private String testConnection() {
		// Fetches the form values at call time, so any earlier set command is seen.
		return hyperV.testConnection(nms.getManagedApplicationSpecificParameters(Console.MANAGED_APPLICATION_ID));
	}

	private static ManagedApplicationDTO application() {
		// Only the id is set. The failed-connection test shows the module's answers following the
		// console's form values for that id.
		ManagedApplicationDTO application = new ManagedApplicationDTO();
		application.setId(Console.MANAGED_APPLICATION_ID);
		return application;
	}

	// The rows of the properties view by type/subtype/name, each with its values
	private Map<String, List<Object>> properties() {
		// Rows sharing a key keep arrival order, so get(0) is the first one the module produced;
		// column 3 may be an array or null.
		Map<String, List<Object>> rows = new HashMap<String, List<Object>>();
		for (Object row : hyperV.loadManagedObjectPropertiesData(application())) {
			Object[] data = (Object[]) row;
			String key = data[0] + "/" + data[1] + "/" + data[2];
			if (!rows.containsKey(key)) {
				rows.put(key, new ArrayList<Object>());
			}
			rows.get(key).add(data[3]);
		}
		return rows;
	}

	private Object requestState(String state, String vmName) throws Throwable {
		// In the Java literal each doubled backslash is one backslash, so this WMI object path
		// starts with two.
		String path = "\\\\hyperv01\\root\\virtualization:Msvm_ComputerSystem.Name=\"" + vmName + "\"";
		// The action is "RequestState." plus the target state, with the application and the path
		// as arguments.
		return hyperV.process("RequestState." + state, Arrays.<Object>asList(application(), path));
	}

	// The discovered form values by code, or null when nothing was found
	private Map<String, String> discover(String address, CredentialLessDiscoveredStatus expected) {
		// next() throws NoSuchElementException if discovery returns no response for the address.
		CredentialLessDiscoveredResponseDTO found = hyperV.credentialLessDiscover((IPDeviceDTO) nms.getIpDeviceData(address)).iterator().next();
		assertEquals(expected, found.getCredentialLessDiscoveryStatus());
		if (found.getSpecificParameters() == null) {
			return null;
		}
		Map<String, String> values = new HashMap<String, String>();
		for (ManagedObjectSpecificDataDTO data : found.getSpecificParameters()) {
			values.put(data.getCode(), data.getValue());
		}
		return values;
	}
}
