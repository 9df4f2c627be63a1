// Stand-in for Verax NMS, not the real product.
package com.veraxsystems.eNetworkManagementSystem.module;

import com.veraxsystems.eNetworkManagementSystem.core.dto.IPDeviceDTO;

import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.WmiHost;

public abstract class Plugin implements Serializable {
	private static final long serialVersionUID = 1L;
	public final Registry sensorManager = new Registry();
	public final Registry counterManager = new Registry();
	private String pluginName;
	private ICoreModule coreReference;

	public Plugin() {
	}

	public Plugin(String name, String description, String flexModule, String flexLocale, String icon, String smallIcon,
			ICoreModule coreReference) {
		this.pluginName = name;
		this.coreReference = coreReference;
	}

	public String getPluginName() {
		return pluginName;
	}

	public ICoreModule getCoreReference() {
		return coreReference;
	}

	public abstract Object process(String operation, Object param) throws Throwable;

	// The NMS's SNMP look-up of the device's running processes: here the processes of the stand-in host's file
	public boolean isProcessExists(Comparator<String> matcher, IPDeviceDTO device) {
		try {
			for (String process : WmiHost.get(device.getNmsDevice().getAddress()).getProcessNames()) {
				if (matcher.equals(process)) {
					return true;
				}
			}
		} catch (UnknownHostException e) {
			// no answer from the device
		}
		return false;
	}

	// The sensors or counters that a module registers, by category and name
	public static class Registry implements Serializable {
		private static final long serialVersionUID = 1L;
		private final Map<String, Map<String, Object>> categories = new LinkedHashMap<String, Map<String, Object>>();

		public void add(String category, Object module, String name) {
			if (!categories.containsKey(category)) {
				categories.put(category, new LinkedHashMap<String, Object>());
			}
			categories.get(category).put(name, module);
		}

		public Map<String, Object> get(String category) {
			return categories.containsKey(category) ? categories.get(category) : Collections.<String, Object>emptyMap();
		}
	}
}
