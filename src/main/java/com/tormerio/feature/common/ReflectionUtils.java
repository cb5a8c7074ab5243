package com.tormerio.feature.common;

import java.lang.reflect.Method;

/**
 * Lookups of classes and methods that the SDK does not expose.
 */
public class ReflectionUtils {

    public static Class findClass(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    /**
     * Searches the class and then its superclasses for a declared method with these parameter
     * types.
     */
    public static Method findMethod(Class clazz, String name, Class... parameterTypes) throws NoSuchMethodException {
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }
}
