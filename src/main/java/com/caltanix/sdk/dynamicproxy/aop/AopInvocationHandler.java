package com.caltanix.sdk.dynamicproxy.aop;

import com.caltanix.sdk.utils.LogUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Wraps an object in a proxy of its interfaces that logs each call and passes it on; what the
 * call throws reaches the caller unchanged.
 */
public class AopInvocationHandler implements InvocationHandler {

    private final Object target;

    private AopInvocationHandler(Object target) {
        this.target = target;
    }

    @SuppressWarnings("unchecked")
    public static <T> T newInstance(Object target) {
        // The cast is unchecked: T must be one of the target's interfaces, or the caller gets a
        // ClassCastException where it uses the result.
        return (T) Proxy.newProxyInstance(target.getClass().getClassLoader(),
                target.getClass().getInterfaces(), new AopInvocationHandler(target));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        LogUtil.terminal(LogUtil.LogType.d, null, target.getClass().getSimpleName(), "call " + method.getName());
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper, so the caller sees the target's own exception.
            throw e.getCause();
        }
    }
}
