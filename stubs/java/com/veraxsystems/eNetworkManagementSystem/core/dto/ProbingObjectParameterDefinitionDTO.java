// Stand-in for Verax NMS, not the real product.
package com.veraxsystems.eNetworkManagementSystem.core.dto;

import java.util.Collection;

public class ProbingObjectParameterDefinitionDTO {
	public Collection<ProbingObjectParameterAdditionalPropertyDTO> additionalProperties;
	private final String name;
	private final String type;

	public ProbingObjectParameterDefinitionDTO(String name, String type, String defaultValue, boolean required) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
