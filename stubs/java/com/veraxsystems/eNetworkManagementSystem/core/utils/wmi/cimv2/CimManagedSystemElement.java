// Stand-in for Verax NMS's WMI layer, not the real product: it reads standin.WmiHost.
package com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.cimv2;

import com.veraxsystems.eNetworkManagementSystem.core.utils.wmi.WmiObject;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.IJIDispatch;

// The properties of CIM_ManagedSystemElement that its subclasses read
public class CimManagedSystemElement extends WmiObject {
    public CimManagedSystemElement(IJIDispatch d, IJIDispatch service) {
        super(d, service);
    }

    public String getCaption() throws JIException {
        return getProperty("Caption").getValue().asString();
    }

    public String getDescription() throws JIException {
        return getProperty("Description").getValue().asString();
    }

    public String getInstallDate() throws JIException {
        return getProperty("InstallDate").getValue().asString();
    }

    public String getName() throws JIException {
        return getProperty("Name").getValue().asString();
    }

    public String getStatus() throws JIException {
        return getProperty("Status").getValue().asString();
    }
}
