/*
 * Reads the Address of a Hyper-V Msvm_SyntheticEthernetPortSettingData instance and finds the port
 * these settings belong to through associatorsOf.
 */
package fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi;

import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiClass;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiObject;

import java.util.Iterator;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.IJIDispatch;

@WmiClass(name = "Msvm_SyntheticEthernetPortSettingData")
public class VmSyntheticEthernetPortSettingData extends WmiObject {
    public VmSyntheticEthernetPortSettingData(IJIDispatch d, IJIDispatch service) {
        super(d, service);
    }

    public String getAddress() throws JIException {
        return super.getProperty("Address").getValue().asString();
    }

    // The port of these settings, or null: a virtual machine that is off has none
    public VmSyntheticEthernetPort getVmSyntheticEthernetPort() throws JIException {
        Iterator<VmSyntheticEthernetPort> ports = associatorsOf(VmSyntheticEthernetPort.class).iterator();
        // Only the first associated port is taken; any others are ignored, and an empty set gives
        // null.
        return ports.hasNext() ? ports.next() : null;
    }
}
