// Stand-in for a Hyper-V server reached over WMI, not a real host.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jinterop.dcom.impls.automation.IJIDispatch;

// One instance: its class and properties; the first property is its key
public class WmiInstance extends WmiDispatch {
    private final WmiNamespace namespace;
    private final String className;
    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public WmiInstance(WmiNamespace namespace, String className) {
        this.namespace = namespace;
        this.className = className;
    }

    public static WmiInstance of(IJIDispatch d) {
        return (WmiInstance) WmiDispatch.of(d);
    }

    public String getClassName() {
        return className;
    }

    public Object get(String property) {
        return properties.get(property);
    }

    public void put(String property, Object value) {
        properties.put(property, value);
    }

    boolean refersTo(WmiInstance instance) {
        return properties.containsValue(instance);
    }

    Iterable<Object> values() {
        return properties.values();
    }

    // \\HOST\NAMESPACE:CLASS.KEY="VALUE"
    public String getPath() {
        Map.Entry<String, Object> key = properties.entrySet().iterator().next();
        return "\\\\" + namespace.getHost() + "\\" + namespace.getName() + ":" + className + "." + key.getKey() + "=\""
                + key.getValue() + "\"";
    }

    // A reference, as WMI gives it, is the path of the instance
    @Override
    public String toString() {
        return getPath();
    }
}
