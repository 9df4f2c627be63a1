// Stand-in for Verax NMS's WMI layer, not the real product: it reads standin.WmiHost.
package com.veraxsystems.eNetworkManagementSystem.core.utils.wmi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jinterop.dcom.impls.automation.IJIDispatch;

import standin.WmiInstance;

// The instances that a query answers, each wrapped in the type asked for
public class WmiSet<T extends WmiObject> implements Iterable<T> {
    private final List<T> items = new ArrayList<T>();

    WmiSet(List<WmiInstance> instances, Class<T> type, IJIDispatch service) {
        for (WmiInstance instance : instances) {
            items.add(WmiObject.create(type, instance.dispatch(), service));
        }
    }

    public Iterator<T> iterator() {
        return items.iterator();
    }
}
