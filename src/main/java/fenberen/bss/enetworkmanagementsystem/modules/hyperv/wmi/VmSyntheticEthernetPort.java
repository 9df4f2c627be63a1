/*
 * Reads the active MTU and the speed of a Hyper-V Msvm_SyntheticEthernetPort as Long values;
 * VmSyntheticEthernetPortSettingData reaches a port through associatorsOf.
 */
package fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi;

import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiClass;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.cimv2.CimManagedSystemElement;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.IJIDispatch;

@WmiClass(name = "Msvm_SyntheticEthernetPort")
public class VmSyntheticEthernetPort extends CimManagedSystemElement {
    public VmSyntheticEthernetPort(IJIDispatch d, IJIDispatch service) {
        super(d, service);
    }

    public Long getActiveMaximumTransmissionUnit() throws JIException {
        return super.getProperty("ActiveMaximumTransmissionUnit").getValue().asLong();
    }

    /**
     * Speed is returned as the instance holds it, with no unit conversion here.
     */
    public Long getSpeed() throws JIException {
        return super.getProperty("Speed").getValue().asLong();
    }
}
