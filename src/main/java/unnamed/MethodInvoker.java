/*
 * Creates instances by calling a static method reflectively, after checkInstantiable has checked
 * the requested class, and passes the requested class and the stored int as the two arguments.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class MethodInvoker extends InstanceAllocator {
    public final int argument;
    public final Method method;

    public MethodInvoker(Method method, int argument) {
        this.method = method;
        this.argument = argument;
    }

    @Override
    public final <T> T invoke(Class<T> accessingClass)
            throws IllegalAccessException, InvocationTargetException {
        InstanceAllocator.checkInstantiable(accessingClass);
        // A null receiver works only for a static method; the int is boxed to match a reflective
        // call.
        return (T) method.invoke(null, accessingClass, Integer.valueOf(argument));
    }
}
