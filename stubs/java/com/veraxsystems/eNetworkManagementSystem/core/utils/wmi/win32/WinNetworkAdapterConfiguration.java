// Stand-in for Verax NMS's WMI layer, not the real product: it reads standin.WmiHost.
package com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32;

import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.cimv2.CimManagedSystemElement;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiClass;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.IJIDispatch;

@WmiClass(name = "Win32_NetworkAdapterConfiguration")
public class WinNetworkAdapterConfiguration extends CimManagedSystemElement {
    public WinNetworkAdapterConfiguration(IJIDispatch d, IJIDispatch service) {
        super(d, service);
    }

    public Boolean getDHCPEnabled() throws JIException {
        return getProperty("DHCPEnabled").getValue().asBoolean();
    }

    public Boolean getIPEnabled() throws JIException {
        return getProperty("IPEnabled").getValue().asBoolean();
    }

    public String[] getIPAddress() throws JIException {
        return getProperty("IPAddress").getValue().asStringArray();
    }

    public String[] getIPSubnet() throws JIException {
        return getProperty("IPSubnet").getValue().asStringArray();
    }
}
