// Stand-in for Verax NMS's WMI layer, not the real product: it reads standin.WmiHost.
package com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32;

import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.cimv2.CimManagedSystemElement;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiClass;

import java.util.Iterator;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.IJIDispatch;

@WmiClass(name = "Win32_NetworkAdapter")
public class WinNetworkAdapter extends CimManagedSystemElement {
    public WinNetworkAdapter(IJIDispatch d, IJIDispatch service) {
        super(d, service);
    }

    public Integer getIndex() throws JIException {
        return getProperty("Index").getValue().asInteger();
    }

    public String getAdapterType() throws JIException {
        return getProperty("AdapterType").getValue().asString();
    }

    public Boolean getNetEnabled() throws JIException {
        return getProperty("NetEnabled").getValue().asBoolean();
    }

    public Integer getNetConnectionStatus() throws JIException {
        return getProperty("NetConnectionStatus").getValue().asInteger();
    }

    public String getMACAddress() throws JIException {
        return getProperty("MACAddress").getValue().asString();
    }

    public String getNetConnectionID() throws JIException {
        return getProperty("NetConnectionID").getValue().asString();
    }

    public WinNetworkAdapterConfiguration getConfiguration() throws JIException {
        Iterator<WinNetworkAdapterConfiguration> configurations = associatorsOf(WinNetworkAdapterConfiguration.class).iterator();
        return configurations.hasNext() ? configurations.next() : null;
    }
}
