// Small stand-in for the dynamicjava service-binding-utils library, which no registry serves:
// only the members this program calls, built on a ServiceTracker.
package org.dynamicjava.osgi.service_binding_utils;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Keeps a target informed of all services matching a filter: on every change the target's
 * one-argument array method is called with all matching services.
 */
public class OsgiServiceBinder {

    private final BundleContext context;

    public OsgiServiceBinder(BundleContext context) {
        this.context = context;
    }

    public void bind(Object target, String methodName, ServiceFilter filter) {
        Method found = null;
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == 1 && m.getParameterTypes()[0].isArray()) {
                found = m;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("No method " + methodName + "(T[]) on " + target.getClass().getName());
        }
        Method setter = found;
        Class<?> type = setter.getParameterTypes()[0].getComponentType();
        List<Object> bound = new ArrayList<>();
        try {
            new ServiceTracker<Object, Object>(context, context.createFilter(filter.getFilter()), null) {
                @Override
                public Object addingService(ServiceReference<Object> reference) {
                    Object service = super.addingService(reference);
                    if (type.isInstance(service)) {
                        update(bound, service, true, setter, target, type);
                    }
                    return service;
                }

                @Override
                public void removedService(ServiceReference<Object> reference, Object service) {
                    update(bound, service, false, setter, target, type);
                    super.removedService(reference, service);
                }
            }.open();
        } catch (InvalidSyntaxException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    private static void update(List<Object> bound, Object service, boolean add, Method setter, Object target, Class<?> type) {
        Object array;
        synchronized (bound) {
            if (add) {
                bound.add(service);
            } else if (!bound.remove(service)) {
                return;
            }
            array = Array.newInstance(type, bound.size());
            for (int i = 0; i < bound.size(); i++) {
                Array.set(array, i, bound.get(i));
            }
        }
        try {
            setter.invoke(target, array);
        } catch (ReflectiveOperationException ex) {
            Logger.getLogger(OsgiServiceBinder.class.getName()).log(Level.WARNING, "Could not bind services to " + setter, ex);
        }
    }
}
