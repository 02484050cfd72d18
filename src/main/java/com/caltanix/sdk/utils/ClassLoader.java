package com.caltanix.sdk.utils;

import android.content.Context;

/**
 * Loads a channel plug-in's classes. The plug-in's classes travel with the app, so they are on
 * the app's own class path.
 */
public class ClassLoader {

    /**
     * Shares its simple name with java.lang.ClassLoader, so callers must import this one
     * explicitly.
     */
    private static final ClassLoader instance = new ClassLoader();

    public static ClassLoader getInstance() {
        return instance;
    }

    /** The plug-in's code is ready to load. */
    public boolean loadCommonJar(Context context) {
        return context != null;
    }

    /** A new instance of the class, when it is of the expected type; null otherwise. */
    public Object loadClass(String className, Class<?> expectedType) {
        try {
            // Class.forName runs the class's static initializers. A missing class ends in the
            // catch.
            Class<?> type = Class.forName(className);
            // Needs an accessible no-argument constructor; otherwise newInstance throws and null
            // is returned.
            return expectedType.isAssignableFrom(type) ? type.getDeclaredConstructor().newInstance() : null;
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, null, "ClassLoader", "cannot load " + className + ": " + e);
            return null;
        }
    }
}
