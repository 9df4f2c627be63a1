// Stand-in for Verax NMS's WMI layer, not the real product: it reads standin.WmiHost.
package com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32;

import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.cimv2.CimManagedSystemElement;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiClass;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiService;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.IJIDispatch;

@WmiClass(name = "Win32_PerfFormattedData_PerfOS_Processor")
public class WinPerfFormattedDataPerfOSProcessor extends CimManagedSystemElement {
    public static final String TOTAL = "_Total";

    public WinPerfFormattedDataPerfOSProcessor(IJIDispatch d, IJIDispatch service) {
        super(d, service);
    }

    public Integer getPercentProcessorTime() throws JIException {
        return getProperty("PercentProcessorTime").getValue().asInteger();
    }

    public Integer getPercentInterruptTime() throws JIException {
        return getProperty("PercentInterruptTime").getValue().asInteger();
    }

    public Integer getPercentPrivilegedTime() throws JIException {
        return getProperty("PercentPrivilegedTime").getValue().asInteger();
    }

    public Integer getPercentUserTime() throws JIException {
        return getProperty("PercentUserTime").getValue().asInteger();
    }

    public Integer getPercentIdleTime() throws JIException {
        return getProperty("PercentIdleTime").getValue().asInteger();
    }

    // The instance of all processors together
    public static WinPerfFormattedDataPerfOSProcessor getTotal(WmiService service) throws JIException {
        for (WinPerfFormattedDataPerfOSProcessor perf : service.getAll(WinPerfFormattedDataPerfOSProcessor.class)) {
            if (TOTAL.equals(perf.getName())) {
                return perf;
            }
        }
        return null;
    }
}
