// Stand-in for a Hyper-V server reached over WMI, not a real host.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.jinterop.dcom.impls.automation.IJIDispatch;

// What the WMI layer holds as IJIDispatch: a proxy that hands back this object and answers no DCOM call
public abstract class WmiDispatch implements InvocationHandler {
    public IJIDispatch dispatch() {
        return (IJIDispatch) Proxy.newProxyInstance(IJIDispatch.class.getClassLoader(), new Class<?>[] {IJIDispatch.class}, this);
    }

    static Object of(IJIDispatch d) {
        return Proxy.getInvocationHandler(d);
    }

    public Object invoke(Object proxy, Method method, Object[] args) {
        throw new UnsupportedOperationException("The stand-in host answers no DCOM call: " + method.getName());
    }
}
