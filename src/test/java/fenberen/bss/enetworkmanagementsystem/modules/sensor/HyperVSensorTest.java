/*
 * Tests the HyperV sensor by running monitor once before each test on the connected console's
 * managed application. monitor fills the two collections passed in, statistics grouped by check
 * name and one DTO per virtual machine, and returns a diagnostic string that the tests check
 * alongside them.
 */
package fenberen.bss.enetworkmanagementsystem.modules.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veraxsystems.eNetworkManagementSystem.core.dto.VirtualHostManagedObjectDTO;
import com.veraxsystems.eNetworkManagementSystem.core.sensor.HypervisorMonitor;
import com.veraxsystems.eNetworkManagementSystem.core.sensor.HypervisorMonitor.StatisticName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import fenberen.bss.enetworkmanagementsystem.modules.HyperVTest;
import standin.Console;

public class HyperVSensorTest {
	private static final String TEST01 = "C3D4E5F6-1A2B-4C3D-9E8F-5A6B7C8D9E03";
	/**
	 * Check name, then statistic name, then value.
	 */
	private final Map<String, Map<StatisticName, Object>> statistics = new HashMap<String, Map<StatisticName, Object>>();
	private final List<VirtualHostManagedObjectDTO> vms = new ArrayList<VirtualHostManagedObjectDTO>();
	private String diagnostic;

	@Before
	public void monitor() throws Throwable {
		Console nms = HyperVTest.connectedConsole();
		assertTrue(nms.sensor instanceof HyperVSensor);
		diagnostic = nms.sensor.monitor(Console.MANAGED_APPLICATION_ID, vms, statistics);
	}

	@Test
	public void monitorChecksTheHost() {
		// Host statistics name the host in upper case, HYPERV01, though the form says hyperv01.
		// Each of the six checks appears in the diagnostic as index|name|0;.
		assertEquals(6, statistics.size());
		assertEquals(20.0, statistic("Host CPU check", "HYPERV01: CPU0/0"));
		assertEquals(75.0, statistic("Host Memory check", "HYPERV01: Physical memory usage"));
		assertEquals(25.0, statistic("Host Memory check", "HYPERV01: Paging file memory usage"));
		assertEquals(60.0, statistic("Host Disk check", "HYPERV01: Disk C: usage"));
		assertEquals("0|Host CPU check|0;1|Host Memory check|0;2|Host Disk check|0;3|VM State check|0;4|VM CPU check|0;5|VM Disk check|0;", diagnostic);
	}

	@Test
	public void monitorChecksEachVirtualMachine() {
		// States map to HypervisorMonitor constants: Enabled to running, Disabled to halted,
		// Suspended to suspended.
		assertEquals(HypervisorMonitor.VM_RUNNING, statistic("VM State check", HyperVTest.WEB01 + ": Status"));
		assertEquals(HypervisorMonitor.VM_HALTED, statistic("VM State check", HyperVTest.DB01 + ": Status"));
		assertEquals(HypervisorMonitor.VM_SUSPENDED, statistic("VM State check", TEST01 + ": Status"));
		// assertEquals compares boxed objects, so VM CPU must be an Integer while disk usage is a
		// Double.
		assertEquals(25, statistic("VM CPU check", HyperVTest.WEB01 + ": CPU"));
		assertEquals(25.0, statistic("VM Disk check", HyperVTest.WEB01 + ": Disk Hard Disk Image usage"));
		assertEquals(3, vms.size());
		// The regex follows the DTO's toString field order. Machines come in property-row order,
		// and test01 has a null MAC and zero disk.
		assertTrue(vms.get(0).toString(), vms.get(0).toString().matches("name=web01, identifier=" + HyperVTest.WEB01
				+ ", mac=00155D010A01, system=Windows Server 2008 R2 Standard, .*, processors=2, ram=2048, disk=40, .*, cpuUsage=25, .*, diskUsage=25, status=Enabled"));
		assertTrue(vms.get(2).toString(), vms.get(2).toString().matches("name=test01 \\(R&D\\), .*, mac=null, .*, disk=0, .*, status=Suspended"));
	}

	private Object statistic(String check, String name) {
		// StatisticName defines no equals or hashCode, so lookup matches its "host: name" text.
		// This returns null when nothing matches and throws NullPointerException if the check is
		// absent.
		for (Map.Entry<StatisticName, Object> statistic : statistics.get(check).entrySet()) {
			if (statistic.getKey().toString().equals(name)) {
				return statistic.getValue();
			}
		}
		return null;
	}
}
