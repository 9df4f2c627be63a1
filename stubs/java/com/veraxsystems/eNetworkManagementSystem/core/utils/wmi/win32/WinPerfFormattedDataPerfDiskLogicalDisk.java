// Stand-in for Verax NMS's WMI layer, not the real product: it reads standin.WmiHost.
package com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32;

import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.cimv2.CimManagedSystemElement;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiClass;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiService;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.IJIDispatch;

@WmiClass(name = "Win32_PerfFormattedData_PerfDisk_LogicalDisk")
public class WinPerfFormattedDataPerfDiskLogicalDisk extends CimManagedSystemElement {
    public WinPerfFormattedDataPerfDiskLogicalDisk(IJIDispatch d, IJIDispatch service) {
        super(d, service);
    }

    // The share of the disk in use, in percent
    public String getPercentUsageSpace() throws JIException {
        return String.valueOf(100 - getProperty("PercentFreeSpace").getValue().asInteger());
    }

    // The share of the time that the disk is busy, in percent
    public String getPercentUsageTime() throws JIException {
        return String.valueOf(100 - getProperty("PercentIdleTime").getValue().asInteger());
    }

    // The performance instance of a logical disk: the one of the same name, or null
    public static WinPerfFormattedDataPerfDiskLogicalDisk getWinPerfFormattedDataPerfDiskLogicalDisk(WmiService service,
            WinLogicalDisk disk) throws JIException {
        for (WinPerfFormattedDataPerfDiskLogicalDisk perf : service.getAll(WinPerfFormattedDataPerfDiskLogicalDisk.class)) {
            if (perf.getName().equals(disk.getName())) {
                return perf;
            }
        }
        return null;
    }
}
