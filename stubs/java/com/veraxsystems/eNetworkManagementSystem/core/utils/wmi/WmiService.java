// Stand-in for Verax NMS's WMI layer, not the real product: it reads standin.WmiHost.
package com.veraxsystems.eNetworkManagementSystem.core.utils.wmi;

import com.veraxsystems.eNetworkManagementSystem.core.dto.CredentialDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.CredentialDataDTO;

import java.net.UnknownHostException;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.IJIDispatch;

import standin.WmiHost;

// A connection to one WMI namespace of a host (the stand-in host checks the user and password, not the domain)
public class WmiService {
    private final String hostname;
    private final String username;
    private final String password;
    private IJIDispatch service;

    public WmiService(String hostname, CredentialDTO credential) {
        this(hostname, "", credentialData(credential, "wmiUsername"), credentialData(credential, "wmiPassword"));
    }

    public WmiService(String hostname, String domain, String username, String password) {
        this.hostname = hostname;
        this.username = username;
        this.password = password;
    }

    public void connect(String namespace) throws UnknownHostException, JIException {
        service = WmiHost.get(hostname).connect(namespace, username, password).dispatch();
    }

    public void disconnect() {
        service = null;
    }

    public <T extends WmiObject> WmiSet<T> getAll(Class<T> type) throws JIException {
        return WmiObject.getAll(service, type);
    }

    public <T extends WmiObject> T get(String path, Class<T> type) throws JIException {
        return WmiObject.get(service, path, type);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    private static String credentialData(CredentialDTO credential, String key) {
        for (CredentialDataDTO data : credential.getCredentialData()) {
            if (data.getKey().equals(key)) {
                return data.getValue();
            }
        }
        return null;
    }
}
