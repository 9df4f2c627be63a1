// Stand-in for a Hyper-V server reached over WMI, not a real host.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.IJIDispatch;

// One namespace of a host: its instances, their associations, and the WMI methods that the module calls
public class WmiNamespace extends WmiDispatch {
    private static final int WBEM_E_METHOD_NOT_IMPLEMENTED = 0x80041055;
    private static final int ENABLED = 2;
    private static final int DISABLED = 3;
    private static final int REBOOT = 10;
    private static final int RESET = 11;
    private static final int PAUSED = 32768;
    private static final int SUSPENDED = 32769;
    private static final long FAILED = 32768;
    private static final long INVALID_STATE = 32775;
    private static final int THUMBNAIL_BYTES = 80 * 60 * 2;
    // GetSummaryInformation's RequestedInformation codes and the properties they fill
    private static final Map<Integer, String> SUMMARY = new HashMap<Integer, String>();
    static {
        String[] settings = {"Name", "ElementName", "CreationTime", "Notes", "NumberOfProcessors", "ThumbnailImage"};
        String[] measures = {"EnabledState", "ProcessorLoad", "ProcessorLoadHistory", "MemoryUsage", "Heartbeat", "UpTime",
            "GuestOperatingSystem"};
        for (int i = 0; i < settings.length; i++) {
            SUMMARY.put(i, settings[i]);
        }
        for (int i = 0; i < measures.length; i++) {
            SUMMARY.put(100 + i, measures[i]);
        }
    }

    private final String host;
    private final String name;
    final List<WmiInstance> instances = new ArrayList<WmiInstance>();

    WmiNamespace(String host, String name) {
        this.host = host;
        this.name = name;
    }

    public static WmiNamespace of(IJIDispatch d) {
        return (WmiNamespace) WmiDispatch.of(d);
    }

    public String getHost() {
        return host;
    }

    public String getName() {
        return name;
    }

    public List<WmiInstance> instancesOf(String className) {
        List<WmiInstance> result = new ArrayList<WmiInstance>();
        for (WmiInstance instance : instances) {
            if (instance.getClassName().equalsIgnoreCase(className)) {
                result.add(instance);
            }
        }
        return result;
    }

    public WmiInstance get(String path) {
        for (WmiInstance instance : instances) {
            if (instance.getPath().equalsIgnoreCase(path)) {
                return instance;
            }
        }
        return null;
    }

    // The instances of resultClass that an association (of assocClass, or any) joins to the given instance
    public List<WmiInstance> associators(WmiInstance of, String resultClass, String assocClass) {
        List<WmiInstance> result = new ArrayList<WmiInstance>();
        for (WmiInstance association : assocClass == null ? instances : instancesOf(assocClass)) {
            if (!association.refersTo(of)) {
                continue;
            }
            for (Object end : association.values()) {
                if (end instanceof WmiInstance && end != of && !result.contains(end)
                        && ((WmiInstance) end).getClassName().equalsIgnoreCase(resultClass)) {
                    result.add((WmiInstance) end);
                }
            }
        }
        return result;
    }

    public WmiInstance execMethod(WmiInstance target, String method, Map<String, Object> in) throws JIException {
        WmiInstance out = new WmiInstance(this, "__PARAMETERS");
        String call = target.getClassName() + "." + method;
        if (call.equals("Msvm_ComputerSystem.RequestStateChange")) {
            out.put("ReturnValue", requestStateChange(target, ((Number) in.get("RequestedState")).intValue()));
        } else if (call.equals("Msvm_VirtualSystemManagementService.GetSummaryInformation")) {
            out.put("ReturnValue", 0L);
            out.put("SummaryInformation",
                    getSummaryInformation((Object[]) in.get("SettingData"), (Object[]) in.get("RequestedInformation")));
        } else if (call.equals("Msvm_ImageManagementService.GetVirtualHardDiskInfo")) {
            WmiInstance info = find("Msvm_VirtualHardDiskInfo", "Path", in.get("Path"));
            out.put("ReturnValue", info == null ? FAILED : 0L);
            out.put("Info", info);
        } else {
            // Only the three methods above answer here; every other call fails with this code,
            // whereas a real host runs the methods its classes define.
            throw new JIException(WBEM_E_METHOD_NOT_IMPLEMENTED, "Method not implemented: " + call + "  [0x80041055]");
        }
        return out;
    }

    // Reboot, Reset, Paused and Suspended need a running VM; Reboot and Reset leave it running
    private long requestStateChange(WmiInstance vm, int state) {
        int current = ((Number) vm.get("EnabledState")).intValue();
        switch (state) {
            case ENABLED:
            case DISABLED:
                break;
            case REBOOT:
            case RESET:
            case PAUSED:
            case SUSPENDED:
                if (current != ENABLED) {
                    return INVALID_STATE;
                }
                break;
            default:
                return INVALID_STATE;
        }
        // The new state is set at once and 0 is returned, where a real Hyper-V host may return
        // 4096 and finish the change in a job.
        vm.put("EnabledState", (long) (state == REBOOT || state == RESET ? ENABLED : state));
        return 0;
    }

    // For each VM's setting data the requested values: the VM's own, else those its Msvm_SummaryInformation record holds;
    // a running VM's thumbnail is a blank frame, as no display can be had here
    private List<WmiInstance> getSummaryInformation(Object[] settingData, Object[] requested) {
        List<WmiInstance> result = new ArrayList<WmiInstance>();
        for (Object path : settingData) {
            WmiInstance vm = associators(get((String) path), "Msvm_ComputerSystem", null).get(0);
            WmiInstance recorded = find("Msvm_SummaryInformation", "Name", vm.get("Name"));
            boolean running = ((Number) vm.get("EnabledState")).intValue() == ENABLED;
            WmiInstance summary = new WmiInstance(this, "Msvm_SummaryInformation");
            for (Object code : requested) {
                String property = SUMMARY.get(((Number) code).intValue());
                if ("ThumbnailImage".equals(property)) {
                    summary.put(property, running ? Collections.nCopies(THUMBNAIL_BYTES, (Object) 0L) : null);
                } else if (property != null) {
                    Object value = vm.get(property);
                    summary.put(property, value != null || recorded == null ? value : recorded.get(property));
                }
            }
            result.add(summary);
        }
        return result;
    }

    private WmiInstance find(String className, String property, Object value) {
        for (WmiInstance instance : instancesOf(className)) {
            if (String.valueOf(instance.get(property)).equalsIgnoreCase(String.valueOf(value))) {
                return instance;
            }
        }
        return null;
    }
}
