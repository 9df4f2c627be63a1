// Stand-in for Verax NMS, not the real product.
package com.veraxsystems.eNetworkManagementSystem.module;

public interface CoreReferenceRequired {
	void setCoreReference(ICoreModule coreReference);

	ICoreModule getCoreReference();
}
