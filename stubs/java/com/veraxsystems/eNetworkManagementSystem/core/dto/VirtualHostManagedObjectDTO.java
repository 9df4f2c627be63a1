// Stand-in for Verax NMS, not the real product.
package com.veraxsystems.eNetworkManagementSystem.core.dto;

public class VirtualHostManagedObjectDTO {
	private String name;
	private String identifier;
	private String mac;
	private String system;
	private String startTime;
	private int processors;
	private Long ram;
	private long disk;
	private int sessions;
	private int cpuUsage;
	private int ramUsage;
	private int diskUsage;
	private String status;

	public void setName(String name) {
		this.name = name;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setProcessors(int processors) {
		this.processors = processors;
	}

	public void setRam(Long ram) {
		this.ram = ram;
	}

	public void setDisk(long disk) {
		this.disk = disk;
	}

	public void setSessions(int sessions) {
		this.sessions = sessions;
	}

	public void setCpuUsage(int cpuUsage) {
		this.cpuUsage = cpuUsage;
	}

	public void setRamUsage(int ramUsage) {
		this.ramUsage = ramUsage;
	}

	public void setDiskUsage(int diskUsage) {
		this.diskUsage = diskUsage;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "name=" + name + ", identifier=" + identifier + ", mac=" + mac + ", system=" + system
				+ ", startTime=" + startTime + ", processors=" + processors + ", ram=" + ram + ", disk=" + disk
				+ ", sessions=" + sessions + ", cpuUsage=" + cpuUsage + ", ramUsage=" + ramUsage
				+ ", diskUsage=" + diskUsage + ", status=" + status;
	}
}
