// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {
    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    public static Class<?> getOrRegister(String className) {
        try {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("class not found: " + className, e);
        }
    }

    public static <T> T getOrRegisterSingletonInstance(String className) {
        @SuppressWarnings("unchecked")
        T t = (T) SINGLETONS.computeIfAbsent(className, TypesContainer::createInstance);
        return t;
    }

    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        try {
            return (T) getOrRegister(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + className, e);
        }
    }
}
