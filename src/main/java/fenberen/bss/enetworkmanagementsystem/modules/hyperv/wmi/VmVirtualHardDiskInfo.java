/*
 * Read-only view of a Msvm_VirtualHardDiskInfo object, as the GetVirtualHardDiskInfo helper of
 * VmImageManagementService builds it from the Info output; each getter reads one property by name,
 * with sizes as Long and flags as Boolean.
 */
package fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi;

import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiClass;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiObject;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.IJIDispatch;

@WmiClass(name = "Msvm_VirtualHardDiskInfo")
public class VmVirtualHardDiskInfo extends WmiObject {
    public VmVirtualHardDiskInfo(IJIDispatch d, IJIDispatch service) {
        super(d, service);
    }

    public Long getMaxInternalSize() throws JIException {
        return super.getProperty("MaxInternalSize").getValue().asLong();
    }

    public Long getFileSize() throws JIException {
        return super.getProperty("FileSize").getValue().asLong();
    }

    public String getParentPath() throws JIException {
        return super.getProperty("ParentPath").getValue().asString();
    }

    /**
     * The flags come back as Boolean objects, so callers must allow for null as well as true and
     * false.
     */
    public Boolean getInSavedState() throws JIException {
        return super.getProperty("InSavedState").getValue().asBoolean();
    }

    public Boolean getInUse() throws JIException {
        return super.getProperty("InUse").getValue().asBoolean();
    }
}
