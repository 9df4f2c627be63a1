/*
 * Calls Hyper-V's GetSummaryInformation for one virtual machine. getSummaryInformation() returns a
 * helper whose all(settingData) sends that setting data's WMI path with the fixed list of
 * requested codes. It then wraps the first SummaryInformation object returned as a
 * VmSummaryInformation.
 */
package fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi;

import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiClass;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.cimv2.CimManagedSystemElement;

import java.util.HashMap;
import java.util.Map;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.IJIDispatch;

@WmiClass(name = "Msvm_VirtualSystemManagementService")
public class VmVirtualSystemManagementService extends CimManagedSystemElement {
    // RequestedInformation of what VmSummaryInformation reads: CreationTime 2, Notes 3, NumberOfProcessors 4,
    // ThumbnailImage (80x60) 5, ProcessorLoad 101, MemoryUsage 103, Heartbeat 104, UpTime 105, GuestOperatingSystem 106
    private static final Integer[] REQUESTED_INFORMATION = {2, 3, 4, 5, 101, 103, 104, 105, 106};

    public VmVirtualSystemManagementService(IJIDispatch d, IJIDispatch service) {
        super(d, service);
    }

    public GetSummaryInformation getSummaryInformation() {
        return new GetSummaryInformation();
    }

    public class GetSummaryInformation {
        public VmSummaryInformation all(VmVirtualSystemSettingData settingData) throws JIException {
            Map<String, Object> in = new HashMap<String, Object>();
            // The method takes an array of paths; only one is sent, so one result is expected.
            in.put("SettingData", new String[] {settingData.getWmiPath().getPath()});
            in.put("RequestedInformation", REQUESTED_INFORMATION);
            // Takes the first object of SummaryInformation; an empty result makes next() throw
            // NoSuchElementException.
            return execMethod("GetSummaryInformation", in).getProperty("SummaryInformation").getValue()
                    .asObjects(VmSummaryInformation.class).iterator().next();
        }
    }
}
