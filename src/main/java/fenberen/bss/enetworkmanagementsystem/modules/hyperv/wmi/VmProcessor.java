/*
 * Read-only view of a Hyper-V Msvm_Processor instance, of the kind VmComputerSystem.getProcessors
 * returns; each getter reads one property by name, with no field or cache in this class.
 */
package fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi;

import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiClass;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.cimv2.CimManagedSystemElement;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.IJIDispatch;

@WmiClass(name = "Msvm_Processor")
public class VmProcessor extends CimManagedSystemElement {
    public VmProcessor(IJIDispatch d, IJIDispatch service) {
        super(d, service);
    }

    public String getDeviceID() throws JIException {
        return super.getProperty("DeviceID").getValue().asString();
    }

    /**
     * Load and clock speeds come back as Integer objects, and no default is put in for a missing
     * value here.
     */
    public Integer getLoadPercentage() throws JIException {
        return super.getProperty("LoadPercentage").getValue().asInteger();
    }

    public Integer getCurrentClockSpeed() throws JIException {
        return super.getProperty("CurrentClockSpeed").getValue().asInteger();
    }

    public Integer getMaxClockSpeed() throws JIException {
        return super.getProperty("MaxClockSpeed").getValue().asInteger();
    }

    /**
     * The history comes back as an integer array, as asIntegerArray gives it, with no check on its
     * length.
     */
    public Integer[] getLoadPercentageHistory() throws JIException {
        return super.getProperty("LoadPercentageHistory").getValue().asIntegerArray();
    }
}
