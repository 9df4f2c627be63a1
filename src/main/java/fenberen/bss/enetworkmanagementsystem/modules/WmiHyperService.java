/*
 * Gives a WMI service whose no-argument connect opens the root\\virtualization namespace, so
 * Hyper-V classes are queried with the same hostname and credential handling as the base service.
 */
package fenberen.bss.enetworkmanagementsystem.modules;

import com.veraxsystems.eNetworkManagementSystem.core.dto.CredentialDTO;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiService;

import java.net.UnknownHostException;

import org.jinterop.dcom.common.JIException;

public class WmiHyperService extends WmiService {
	public WmiHyperService(final String hostname, final CredentialDTO credential) {
		super(hostname, credential);
	}
	public WmiHyperService(final String hostname, final String domain, final String username, final String password) {
		super(hostname, domain, username, password);
	}
	public void connect() throws UnknownHostException, JIException {
		connect("root\\virtualization");
	}
}
