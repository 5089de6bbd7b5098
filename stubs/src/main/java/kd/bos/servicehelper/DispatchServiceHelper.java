// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.lang.reflect.InvocationTargetException;

/** Calls <factoryPackage>.ServiceFactory.getService(serviceName) and the method by reflection. */
public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static <T> T invokeService(String factoryPackage, String appId, String serviceName, String methodName, Object... args) {
        try {
            Class<?> factory = Class.forName(factoryPackage + ".ServiceFactory");
            Object service = factory.getMethod("getService", String.class).invoke(null, serviceName);
            Object[] callArgs = args == null ? new Object[0] : args;
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == callArgs.length && accepts(method, callArgs)) {
                    return (T) method.invoke(service, coerce(method, callArgs));
                }
            }
            throw new IllegalArgumentException(serviceName + " has no method " + methodName);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean accepts(Method method, Object[] args) {
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            boolean number = args[i] instanceof Number && (types[i] == Long.class || types[i] == long.class);
            if (args[i] != null && !types[i].isPrimitive() && !number && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /** A remote call carries numbers as JSON does: a Long parameter may arrive as an Integer. */
    private static Object[] coerce(Method method, Object[] args) {
        Object[] out = args.clone();
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (out[i] instanceof Number && (types[i] == Long.class || types[i] == long.class)) {
                out[i] = ((Number) out[i]).longValue();
            }
        }
        return out;
    }

    /**
     * The platform's own services. The base data service's getBaseDataFilter(entity, org) gives the records the org may
     * use: in an open system, every record.
     */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        if ("IBaseDataService".equals(serviceName) && "getBaseDataFilter".equals(methodName)) {
            return new kd.bos.orm.query.QFilter("id", "is not null");
        }
        throw new IllegalArgumentException("no platform service " + serviceName + "." + methodName);
    }
}
