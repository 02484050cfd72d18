package com.caltanix.sdk.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls methods by name, for modules and helpers that are found by their class names.
 */
public class ReflectionUtils {

    /** Calls the public static method of that name that takes as many arguments as given (null: none). */
    public static Object invokeStaticMethod(String className, String methodName, Object[] args)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // A null args means a method with no arguments. invoke then gets an empty array.
        Object[] arguments = args == null ? new Object[0] : args;
        for (Method method : Class.forName(className).getMethods()) {
            // Overloads are told apart only by argument count, so the first match in getMethods
            // order is called, and that order is not fixed. Only public methods are seen,
            // inherited ones included.
            if (method.getName().equals(methodName) && method.getParameterTypes().length == arguments.length) {
                return method.invoke(null, arguments);
            }
        }
        throw new NoSuchMethodException(className + "." + methodName);
    }

    /** Calls the target's public method of that name and parameter types. */
    public static Object invokeInstanceMethod(Object target, String methodName, Class<?>[] parameterTypes, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // getMethod sees only public methods, inherited ones included. parameterTypes must match
        // the declared types exactly.
        return target.getClass().getMethod(methodName, parameterTypes).invoke(target, args);
    }

    /** Calls the class's static method of that name and parameter types, private ones too. */
    public static Object invokePrivateStaticMethod(String className, String methodName, Class<?>[] parameterTypes, Object... args)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // getDeclaredMethod does not search superclasses, so the method must be declared on this
        // class itself.
        Method method = Class.forName(className).getDeclaredMethod(methodName, parameterTypes);
        // Needed before invoking a private or otherwise inaccessible method.
        method.setAccessible(true);
        return method.invoke(null, args);
    }
}
