// Stand-in for Verax NMS's WMI layer, not the real product: it reads standin.WmiHost.
package com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.win32;

import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.cimv2.CimManagedSystemElement;
import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiClass;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.IJIDispatch;

@WmiClass(name = "Win32_LogicalDisk")
public class WinLogicalDisk extends CimManagedSystemElement {
    public WinLogicalDisk(IJIDispatch d, IJIDispatch service) {
        super(d, service);
    }

    public String getFileSystem() throws JIException {
        return getProperty("FileSystem").getValue().asString();
    }

    public String getSize() throws JIException {
        return getProperty("Size").getValue().asString();
    }

    public String getFreeSpace() throws JIException {
        return getProperty("FreeSpace").getValue().asString();
    }

    public DriveType getDriveType() throws JIException {
        return DriveType.getByValue(getProperty("DriveType").getValue().asInteger());
    }

    public enum DriveType {
        Unknown(0),
        NoRootDirectory(1),
        RemovableDisk(2),
        LocalDisk(3),
        NetworkDrive(4),
        CompactDisc(5),
        RAMDisk(6);

        private int value;

        DriveType(int i) {
            this.value = i;
        }

        public static DriveType getByValue(Integer i) {
            if (i != null) {
                for (DriveType t : values()) {
                    if (t.value == i.intValue()) {
                        return t;
                    }
                }
            }
            return Unknown;
        }
    }
}
