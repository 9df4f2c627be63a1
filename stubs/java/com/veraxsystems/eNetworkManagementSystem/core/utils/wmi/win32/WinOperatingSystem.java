// Stand-in for Verax NMS's WMI layer, not the real product: it reads standin.WmiHost.
package com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32;

import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.cimv2.CimManagedSystemElement;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiClass;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.IJIDispatch;

@WmiClass(name = "Win32_OperatingSystem")
public class WinOperatingSystem extends CimManagedSystemElement {
    public WinOperatingSystem(IJIDispatch d, IJIDispatch service) {
        super(d, service);
    }

    public String getFreePhysicalMemory() throws JIException {
        return getProperty("FreePhysicalMemory").getValue().asString();
    }

    public String getFreeSpaceInPagingFiles() throws JIException {
        return getProperty("FreeSpaceInPagingFiles").getValue().asString();
    }

    public String getFreeVirtualMemory() throws JIException {
        return getProperty("FreeVirtualMemory").getValue().asString();
    }

    public String getSizeStoredInPagingFiles() throws JIException {
        return getProperty("SizeStoredInPagingFiles").getValue().asString();
    }

    public String getTotalVirtualMemorySize() throws JIException {
        return getProperty("TotalVirtualMemorySize").getValue().asString();
    }

    public String getTotalVisibleMemorySize() throws JIException {
        return getProperty("TotalVisibleMemorySize").getValue().asString();
    }

    public String getCSName() throws JIException {
        return getProperty("CSName").getValue().asString();
    }

    public Integer getNumberOfProcesses() throws JIException {
        return getProperty("NumberOfProcesses").getValue().asInteger();
    }

    public Integer getNumberOfUsers() throws JIException {
        return getProperty("NumberOfUsers").getValue().asInteger();
    }

    public Integer getOperatingSystemSKU() throws JIException {
        return getProperty("OperatingSystemSKU").getValue().asInteger();
    }

    public String getOSArchitecture() throws JIException {
        return getProperty("OSArchitecture").getValue().asString();
    }

    public String getSerialNumber() throws JIException {
        return getProperty("SerialNumber").getValue().asString();
    }

    public Integer getProductType() throws JIException {
        return getProperty("ProductType").getValue().asInteger();
    }
}
