/*
 * Wraps Msvm_ImageManagementService to look up a virtual hard disk file. getVirtualHardDiskInfo()
 * returns a helper whose get(path) runs the WMI method GetVirtualHardDiskInfo with that path, then
 * reads the returned Info property as a VmVirtualHardDiskInfo.
 */
package fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi;

import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiClass;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiObject;

import java.util.HashMap;
import java.util.Map;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.IJIDispatch;

@WmiClass(name = "Msvm_ImageManagementService")
public class VmImageManagementService extends WmiObject {
    private static final int COMPLETED = 0;

    public VmImageManagementService(IJIDispatch d, IJIDispatch service) {
        super(d, service);
    }

    public GetVirtualHardDiskInfo getVirtualHardDiskInfo() {
        return new GetVirtualHardDiskInfo();
    }

    public class GetVirtualHardDiskInfo {
        // The information of the virtual hard disk file, or null when the host has none for that path
        public VmVirtualHardDiskInfo get(String path) throws JIException {
            Map<String, Object> in = new HashMap<String, Object>();
            in.put("Path", path);
            WmiObject out = execMethod("GetVirtualHardDiskInfo", in);
            Integer result = out.getProperty("ReturnValue").getValue().asInteger();
            // Any return code but 0, or none at all, gives null rather than an exception, unlike
            // RequestStateChange in VmComputerSystem, which throws.
            if (result == null || result.intValue() != COMPLETED) {
                return null;
            }
            return out.getProperty("Info").getValue().asObject(VmVirtualHardDiskInfo.class);
        }
    }
}
