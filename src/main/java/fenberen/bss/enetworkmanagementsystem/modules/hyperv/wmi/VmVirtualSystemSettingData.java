/*
 * Wraps a Hyper-V Msvm_VirtualSystemSettingData WMI object. It reads the object's SettingType and
 * Parent properties and follows WMI associations to its synthetic ethernet port settings and
 * resource allocation settings. HyperVSensor uses getSettingType to tell a machine's live
 * configuration apart from its snapshots.
 */
package fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi;

import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiClass;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiSet;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.cimv2.CimManagedSystemElement;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.IJIDispatch;

@WmiClass(name = "Msvm_VirtualSystemSettingData")
public class VmVirtualSystemSettingData extends CimManagedSystemElement {
    public VmVirtualSystemSettingData(IJIDispatch d, IJIDispatch service) {
        super(d, service);
    }

    /**
     * The integer property is mapped through SettingType.getByValue, so a value with no matching
     * constant comes back as Unknown rather than failing.
     */
    public SettingType getSettingType() throws JIException {
        int iSettingType = super.getProperty("SettingType").getValue().asInteger();
        return SettingType.getByValue(iSettingType);
    }

    public VmVirtualSystemSettingData getParent() throws JIException {
        // Parent holds the WMI object path of the parent setting. It is resolved to a new wrapper,
        // and null is returned when the property is absent.
        String path = super.getProperty("Parent").getValue().asString();
        if (path != null) {
            return get(path, VmVirtualSystemSettingData.class);
        }
        return null;
    }

    public WmiSet<VmSyntheticEthernetPortSettingData> getSyntheticEthernetPortSettingData() throws JIException {
        return associatorsOf(VmSyntheticEthernetPortSettingData.class);
    }

    public WmiSet<VmResourceAllocationSettingData> getResourceAllocationSettingData() throws JIException {
        // Unlike the ethernet lookup, this names VmVirtualSystemSettingDataComponent as the
        // association class to follow.
        return associatorsOf(VmResourceAllocationSettingData.class, VmVirtualSystemSettingDataComponent.class);
    }

    public enum SettingType {
        Unknown(0),
        VirtualMachine(3),
        Snapshot(5);
        
        private int value;

        SettingType(int i) {
            this.value = i;
        }

        /**
         * Does a linear scan over the constants. A null or unmatched value gives Unknown: 5
         * returns Snapshot, while 4 returns Unknown.
         */
        public static SettingType getByValue(Integer i) {
            if (i != null) {
                for (SettingType t : values()) {
                    if (t.value == i.intValue()) {
                        return t;
                    }
                }
            }
            return Unknown;
        }
    }
}
