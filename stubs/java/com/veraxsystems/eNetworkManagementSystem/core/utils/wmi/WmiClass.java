// Stand-in for Verax NMS's WMI layer, not the real product: it reads standin.WmiHost.
package com.veraxsystems.eNetworkManagementSystem.core.utils.wmi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// The WMI class that a WmiObject type wraps
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WmiClass {
    String name();
}
