/*
 * Maps the Msvm_VirtualSystemSettingDataComponent association class so it can be named when
 * querying a setting's associated resource allocation objects.
 */
package fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi;

import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiClass;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiObject;

import org.jinterop.dcom.impls.automation.IJIDispatch;

@WmiClass(name = "Msvm_VirtualSystemSettingDataComponent")
public class VmVirtualSystemSettingDataComponent extends WmiObject {
    public VmVirtualSystemSettingDataComponent(IJIDispatch d, IJIDispatch service) {
        super(d, service);
    }
}
