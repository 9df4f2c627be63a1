// Stand-in for Verax NMS's WMI layer, not the real product: it reads standin.WmiHost.
package com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32;

import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.cimv2.CimManagedSystemElement;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiClass;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.IJIDispatch;

@WmiClass(name = "Win32_ComputerSystem")
public class WinComputerSystem extends CimManagedSystemElement {
    public WinComputerSystem(IJIDispatch d, IJIDispatch service) {
        super(d, service);
    }

    public String getSystemType() throws JIException {
        return getProperty("SystemType").getValue().asString();
    }

    public Integer getNumberOfLogicalProcessors() throws JIException {
        return getProperty("NumberOfLogicalProcessors").getValue().asInteger();
    }

    public Integer getNumberOfProcessors() throws JIException {
        return getProperty("NumberOfProcessors").getValue().asInteger();
    }
}
