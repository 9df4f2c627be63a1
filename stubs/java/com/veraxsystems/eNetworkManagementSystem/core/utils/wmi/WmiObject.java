// Stand-in for Verax NMS's WMI layer, not the real product: it reads standin.WmiHost.
package com.veraxsystems.eNetworkManagementSystem.core.utils.wmi;

import java.util.Map;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.IJIDispatch;

import standin.WmiInstance;
import standin.WmiNamespace;

// One WMI instance: d is the instance, service the namespace it was read from
public class WmiObject {
    private final IJIDispatch d;
    private final IJIDispatch service;

    public WmiObject(IJIDispatch d, IJIDispatch service) {
        this.d = d;
        this.service = service;
    }

    public WmiProperty getProperty(String name) throws JIException {
        return new WmiProperty(new WmiVariable(WmiInstance.of(d).get(name), service));
    }

    public WmiPath getWmiPath() {
        return new WmiPath(WmiInstance.of(d).getPath());
    }

    public <T extends WmiObject> WmiSet<T> associatorsOf(Class<T> resultClass) throws JIException {
        return associatorsOf(resultClass, null);
    }

    public <T extends WmiObject> WmiSet<T> associatorsOf(Class<T> resultClass, Class<? extends WmiObject> assocClass)
            throws JIException {
        String assocClassName = assocClass == null ? null : className(assocClass);
        return new WmiSet<T>(WmiNamespace.of(service).associators(WmiInstance.of(d), className(resultClass), assocClassName),
                resultClass, service);
    }

    public <T extends WmiObject> T get(String path, Class<T> type) throws JIException {
        return get(service, path, type);
    }

    // Calls the WMI method on this instance with named in-parameters, and returns its out-parameters
    protected WmiObject execMethod(String method, Map<String, Object> inParameters) throws JIException {
        WmiInstance out = WmiNamespace.of(service).execMethod(WmiInstance.of(d), method, inParameters);
        return new WmiObject(out.dispatch(), service);
    }

    static <T extends WmiObject> T get(IJIDispatch service, String path, Class<T> type) {
        WmiInstance instance = WmiNamespace.of(service).get(path);
        if (instance == null || !instance.getClassName().equalsIgnoreCase(className(type))) {
            return null;
        }
        return create(type, instance.dispatch(), service);
    }

    static <T extends WmiObject> WmiSet<T> getAll(IJIDispatch service, Class<T> type) {
        return new WmiSet<T>(WmiNamespace.of(service).instancesOf(className(type)), type, service);
    }

    static String className(Class<?> type) {
        return type.getAnnotation(WmiClass.class).name();
    }

    static <T extends WmiObject> T create(Class<T> type, IJIDispatch d, IJIDispatch service) {
        try {
            return type.getConstructor(IJIDispatch.class, IJIDispatch.class).newInstance(d, service);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot wrap " + type.getName(), e);
        }
    }
}
