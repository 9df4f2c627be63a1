/*
 * Wraps a Hyper-V Msvm_ComputerSystem instance and finds the virtual machines among them.
 * getVirtualMachines keeps only the instances whose Caption marks them as a VM. The getters read
 * one property each by name, and EnabledState is turned into an enum. Setting data and processors
 * are fetched through associatorsOf. A state change goes through requestStateChange(), whose
 * helper calls the WMI method RequestStateChange on this instance and throws unless the return
 * code is 0 or 4096.
 */
package fenberen.bss.enetworkmanagementsystem.modules.hyperv.wmi;

import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiClass;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiSet;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.cimv2.CimManagedSystemElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.IJIDispatch;

import fenberen.bss.enetworkmanagementsystem.modules.WmiHyperService;

@WmiClass(name = "Msvm_ComputerSystem")
public class VmComputerSystem extends CimManagedSystemElement {
    /**
     * The Caption that marks a virtual machine; equals compares it exactly, case included.
     */
    private static final String VIRTUAL_MACHINE = "Virtual Machine";
    /**
     * The two return codes of RequestStateChange that count as success: 0 when the change is done,
     * and 4096 when it goes on as a job, which action() does not wait for.
     */
    private static final int COMPLETED = 0;
    private static final int JOB_STARTED = 4096;

    public VmComputerSystem(IJIDispatch d, IJIDispatch service) {
        super(d, service);
    }

    // The host's own instance ("Hosting Computer System") is not a virtual machine
    public static List<VmComputerSystem> getVirtualMachines(WmiHyperService service) throws JIException {
        List<VmComputerSystem> result = new ArrayList<VmComputerSystem>();
        for (VmComputerSystem computerSystem : service.getAll(VmComputerSystem.class)) {
            if (VIRTUAL_MACHINE.equals(computerSystem.getCaption())) {
                result.add(computerSystem);
            }
        }
        return result;
    }

    public String getElementName() throws JIException {
        return super.getProperty("ElementName").getValue().asString();
    }

    public String getOnTimeInMilliseconds() throws JIException {
        return super.getProperty("OnTimeInMilliseconds").getValue().asString();
    }

    public EnabledState getEnabledState() throws JIException {
        // getByValue turns null or any unlisted code into Unknown, so this getter never returns
        // null.
        Integer iEnabledState = super.getProperty("EnabledState").getValue().asInteger();
        return EnabledState.getByValue(iEnabledState);
    }

    // The settings of the virtual machine and of its snapshots
    public WmiSet<VmVirtualSystemSettingData> getVirtualSystemSettingData() throws JIException {
        return associatorsOf(VmVirtualSystemSettingData.class);
    }

    public WmiSet<VmProcessor> getProcessors() throws JIException {
        return associatorsOf(VmProcessor.class);
    }

    /**
     * A new helper with no state of its own on each call; call action(state) on it to send the
     * request for this instance.
     */
    public RequestStateChange requestStateChange() {
        return new RequestStateChange();
    }

    public class RequestStateChange {
        public void action(RequestState state) throws JIException {
            Map<String, Object> in = new HashMap<String, Object>();
            // Sends the enum's numeric code, e.g. RequestState.Paused sends 32768.
            in.put("RequestedState", state.value);
            Integer result = execMethod("RequestStateChange", in).getProperty("ReturnValue").getValue().asInteger();
            // A missing return value also counts as failure; e.g. 4096 returns at once, while 1
            // throws a RuntimeException naming the state and the code.
            if (result == null || (result.intValue() != COMPLETED && result.intValue() != JOB_STARTED)) {
                throw new RuntimeException("Request state " + state + " failed, return value " + result);
            }
        }
    }

    /**
     * The EnabledState codes this module names; Unknown (0) also stands for any code not listed
     * here.
     */
    public enum EnabledState {
        Unknown(0),
        Enabled(2),
        Disabled(3),
        Paused(32768),
        Suspended(32769),
        Starting(32770),
        Snapshotting(32771),
        Saving(32773),
        Stopping(32774),
        Pausing(32776),
        Resuming(32777);

        private int value;

        EnabledState(int i) {
            this.value = i;
        }

        public static EnabledState getByValue(Integer i) {
            if (i != null) {
                for (EnabledState t : values()) {
                    if (t.value == i.intValue()) {
                        return t;
                    }
                }
            }
            return Unknown;
        }
    }

    /**
     * The codes action() may send; Reboot and Reset have no matching EnabledState, as the VM goes
     * back to a running state.
     */
    public enum RequestState {
        Enabled(2),
        Disabled(3),
        Reboot(10),
        Reset(11),
        Paused(32768),
        Suspended(32769);

        private int value;

        RequestState(int i) {
            this.value = i;
        }
    }
}
