// Stand-in for Verax NMS's WMI layer, not the real product: it reads standin.WmiHost.
package com.veraxsystems.eNetworkManagementSystem.core.utils;

import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiService;

import java.net.UnknownHostException;

import org.jinterop.dcom.common.JIException;

// A connection to a host's root\cimv2 namespace
public class WmiWin32Service extends WmiService {
    public WmiWin32Service(String hostname, String domain, String username, String password) {
        super(hostname, domain, username, password);
    }

    public void connect() throws UnknownHostException, JIException {
        connect("root\\cimv2");
    }
}
