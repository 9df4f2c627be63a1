// Stand-in for Verax NMS, not the real product.
package com.veraxsystems.eNetworkManagementSystem.core.dto;

public class ProbingObjectParameterAdditionalPropertyDTO {
	private final String name;
	private final String value;

	public ProbingObjectParameterAdditionalPropertyDTO(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
