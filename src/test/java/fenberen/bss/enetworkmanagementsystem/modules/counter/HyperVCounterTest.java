/*
 * Tests the counter loaded with the HyperV module. Its definition carries an XML tree of the
 * host's counters, and probing reads one leaf of that tree. validateParam checks the chosen
 * counter. A probe path is quoted node names joined by dots, from the host down to the leaf.
 */
package fenberen.bss.enetworkmanagementsystem.modules.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterAdditionalPropertyDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import fenberen.bss.enetworkmanagementsystem.modules.HyperVTest;
import standin.Console;

public class HyperVCounterTest {
	private Console nms;
	private HyperVCounter counter;

	@Before
	public void load() throws Throwable {
		nms = HyperVTest.connectedConsole();
		counter = (HyperVCounter) nms.counter;
	}

	@Test
	public void definitionIsTheTreeOfTheHostsCounters() throws Exception {
		// The tree travels as XML in the hypervTree property of the definition's first parameter.
		ProbingObjectParameterDefinitionDTO parameter = counter.getDefinition("en", Console.MANAGED_APPLICATION_ID, "hyperv01", true).getParameters().iterator().next();
		assertEquals("counter", parameter.getName());
		ProbingObjectParameterAdditionalPropertyDTO tree = parameter.additionalProperties.iterator().next();
		assertEquals("hypervTree", tree.getName());
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(tree.getValue())))
				.getElementsByTagName("node");
		StringBuilder names = new StringBuilder();
		// getElementsByTagName lists nodes in document order, so the joined names are the tree
		// flattened depth first, parents before children.
		for (int i = 0; i < nodes.getLength(); i++) {
			names.append(nodes.item(i).getAttributes().getNamedItem("name").getNodeValue()).append('|');
		}
		assertTrue(names.toString(), names.toString().startsWith("hyperv01|Processor|Intel(R) Xeon(R) CPU E5-2620/0|"));
		assertTrue(names.toString().contains("|Memory|"));
		assertTrue(names.toString().contains("|Storage|C:|"));
		// web01 has processors 0 and 1, each with LoadPercentage, and one disk with three leaves.
		// db01 gets an empty Processor node.
		assertTrue(names.toString().contains("|Virtual Machine|web01|Processor|0|LoadPercentage|1|LoadPercentage|Storage|D:\\VMs\\web01.vhd|MaxInternalSize|Size|PercentUsageSpace|db01|Processor|Storage|D:\\VMs\\db01.vhd|"));
		// The ampersand in test01 (R&D) parses only if the tree escapes it.
		assertTrue(names.toString().endsWith("|test01 (R&D)|Processor|Storage|"));
	}

	@Test
	public void probeReadsTheChosenNodeFromTheHost() throws Throwable {
		// Values are Java doubles: 2097152.0 prints plainly, while values of ten million or more
		// print in E notation, as in 4.294967296E10.
		assertEquals("2097152.0", probe("\"hyperv01\".\"Memory\".\"FreePhysicalMemory\""));
		assertEquals("28.0", probe("\"hyperv01\".\"Processor\".\"Intel(R) Xeon(R) CPU E5-2620/1\".\"PercentUserTime\""));
		assertEquals("4.294967296E10", probe("\"hyperv01\".\"Storage\".\"C:\".\"FreeSpace\""));
		assertEquals("60.0", probe("\"hyperv01\".\"Storage\".\"C:\".\"PercentUsageSpace\""));
		assertEquals("15.0", probe("\"hyperv01\".\"Virtual Machine\".\"web01\".\"Processor\".\"1\".\"LoadPercentage\""));
		// Each \\ in the literal is one backslash, so the node name is the disk path as the tree
		// shows it.
		assertEquals("25.0", probe("\"hyperv01\".\"Virtual Machine\".\"web01\".\"Storage\".\"D:\\VMs\\web01.vhd\".\"PercentUsageSpace\""));
		assertEquals("2.147483648E10", probe("\"hyperv01\".\"Virtual Machine\".\"db01\".\"Storage\".\"D:\\VMs\\db01.vhd\".\"Size\""));
	}

	@Test
	public void validateParamNamesAnEmptyCounter() {
		// An empty counter returns the parameter name to flag it; a valid one returns an empty
		// string.
		assertEquals("counter", counter.validateParam("counter", ""));
		assertEquals("", counter.validateParam("counter", "\"hyperv01\".\"Memory\".\"FreePhysicalMemory\""));
	}

	private String probe(String path) throws Throwable {
		return nms.run("probe " + path).trim();
	}
}
