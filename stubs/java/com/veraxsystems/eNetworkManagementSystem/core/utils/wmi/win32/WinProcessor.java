// Stand-in for Verax NMS's WMI layer, not the real product: it reads standin.WmiHost.
package com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32;

import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.cimv2.CimManagedSystemElement;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiClass;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.IJIDispatch;

@WmiClass(name = "Win32_Processor")
public class WinProcessor extends CimManagedSystemElement {
    public WinProcessor(IJIDispatch d, IJIDispatch service) {
        super(d, service);
    }

    public String getDeviceID() throws JIException {
        return getProperty("DeviceID").getValue().asString();
    }

    public Integer getCurrentClockSpeed() throws JIException {
        return getProperty("CurrentClockSpeed").getValue().asInteger();
    }

    public Integer getNumberOfLogicalProcessors() throws JIException {
        return getProperty("NumberOfLogicalProcessors").getValue().asInteger();
    }

    // Each processor with the performance instances of its logical processors ("0", "1", ... in processor order)
    public static Map<WinProcessor, List<WinPerfFormattedDataPerfOSProcessor>> getProcessorsWithPerformance(
            WmiService service) throws JIException {
        Map<String, WinPerfFormattedDataPerfOSProcessor> perfs = new HashMap<String, WinPerfFormattedDataPerfOSProcessor>();
        for (WinPerfFormattedDataPerfOSProcessor perf : service.getAll(WinPerfFormattedDataPerfOSProcessor.class)) {
            perfs.put(perf.getName(), perf);
        }
        Map<WinProcessor, List<WinPerfFormattedDataPerfOSProcessor>> result = new LinkedHashMap<WinProcessor, List<WinPerfFormattedDataPerfOSProcessor>>();
        int next = 0;
        for (WinProcessor processor : service.getAll(WinProcessor.class)) {
            List<WinPerfFormattedDataPerfOSProcessor> logical = new ArrayList<WinPerfFormattedDataPerfOSProcessor>();
            for (int i = 0; i < processor.getNumberOfLogicalProcessors(); i++, next++) {
                if (perfs.containsKey(String.valueOf(next))) {
                    logical.add(perfs.get(String.valueOf(next)));
                }
            }
            result.put(processor, logical);
        }
        return result;
    }
}
