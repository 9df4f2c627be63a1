// Stand-in for Verax NMS's WMI layer, not the real product: it reads standin.WmiHost.
package com.veraxsystems.eNetworkManagementSystem.core.utils.wmi;

import java.util.List;

import org.jinterop.dcom.impls.automation.IJIDispatch;

import standin.WmiInstance;

// A property's value: a string, a number, a boolean, an array (a List), a reference or an embedded object
public class WmiVariable {
    private final Object value;
    private final IJIDispatch service;

    public WmiVariable(Object value, IJIDispatch service) {
        this.value = value;
        this.service = service;
    }

    public String asString() {
        return value == null ? null : value.toString();
    }

    public Integer asInteger() {
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(asString());
    }

    public Long asLong() {
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(asString());
    }

    public Boolean asBoolean() {
        if (value == null) {
            return null;
        }
        return value instanceof Boolean ? (Boolean) value : Boolean.valueOf(asString());
    }

    public String[] asStringArray() {
        if (value == null) {
            return null;
        }
        List<?> items = (List<?>) value;
        String[] result = new String[items.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new WmiVariable(items.get(i), service).asString();
        }
        return result;
    }

    public Integer[] asIntegerArray() {
        if (value == null) {
            return null;
        }
        List<?> items = (List<?>) value;
        Integer[] result = new Integer[items.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new WmiVariable(items.get(i), service).asInteger();
        }
        return result;
    }

    public <T extends WmiObject> T asObject(Class<T> type) {
        return value == null ? null : WmiObject.create(type, ((WmiInstance) value).dispatch(), service);
    }

    @SuppressWarnings("unchecked")
    public <T extends WmiObject> WmiSet<T> asObjects(Class<T> type) {
        return new WmiSet<T>((List<WmiInstance>) value, type, service);
    }

    // A CIM datetime (yyyymmddHHMMSS.mmmmmmsUUU) as yyyy-mm-dd HH:MM:SS
    public static String dateConvert(String cimDate) {
        if (cimDate == null || cimDate.length() < 14) {
            return cimDate;
        }
        return cimDate.substring(0, 4) + "-" + cimDate.substring(4, 6) + "-" + cimDate.substring(6, 8) + " "
                + cimDate.substring(8, 10) + ":" + cimDate.substring(10, 12) + ":" + cimDate.substring(12, 14);
    }
}
