/*
 * Reads two properties of a Hyper-V Msvm_ResourceAllocationSettingData instance: its Connection
 * strings, and its ResourceType mapped onto a two-value enum.
 */
package fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi;

import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiClass;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.cimv2.CimManagedSystemElement;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.IJIDispatch;

@WmiClass(name = "Msvm_ResourceAllocationSettingData")
public class VmResourceAllocationSettingData extends CimManagedSystemElement {
    public VmResourceAllocationSettingData(IJIDispatch d, IJIDispatch service) {
        super(d, service);
    }

    public String[] getConnection() throws JIException {
        return super.getProperty("Connection").getValue().asStringArray();
    }

    public ResourceType getResourceType() throws JIException {
        Integer iResourceType = super.getProperty("ResourceType").getValue().asInteger();
        return ResourceType.getByValue(iResourceType);
    }

    /**
     * Only code 21 has a name; any other code, and null, comes back as Unknown, so callers can
     * test for StorageExtent but cannot tell other kinds apart.
     */
    public enum ResourceType {
        Unknown(0),
        StorageExtent(21);

        private int value;

        ResourceType(int i) {
            this.value = i;
        }

        /**
         * Linear search over values(); e.g. 21 gives StorageExtent, and 17 or null gives Unknown.
         */
        public static ResourceType getByValue(Integer i) {
            if (i != null) {
                for (ResourceType t : values()) {
                    if (t.value == i.intValue()) {
                        return t;
                    }
                }
            }
            return Unknown;
        }
    }
}
