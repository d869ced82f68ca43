package com.linecorp.linesdk.d.c;

import com.linecorp.linesdk.LineAccessToken;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is an {@link InvocationHandler} that wraps a class that implements {@link com.linecorp.linesdk.d.a_2}.
 * Most of the methods will just be delegated to the original object, except one thing:
 * when the method is annotated by {@link c_2} and the error code of the method result
 * is 403, it refreshes the access token and, if that succeeds, invokes the method again.
 */
public final class a_2 implements InvocationHandler {

    private final com.linecorp.linesdk.d.a_2 a;

    /**
     * Caches the annotation lookup per proxied Method; it is concurrent because invoke can run on
     * several threads, and a duplicate lookup only stores the same value again.
     */
    private final Map<Method, Boolean> b;

    private a_2(com.linecorp.linesdk.d.a_2 target) {
        this.a = target;
        this.b = new ConcurrentHashMap<>(0);
    }

    // The second parameter is unused.
    public a_2(com.linecorp.linesdk.d.a_2 target, byte unused) {
        // The byte argument is ignored; this only delegates to the private constructor.
        this(target);
    }

    /**
     * Returns true if the method is annotated by c_2.
     */
    private boolean a(Method method) {
        final Boolean requires = b.get(method);
        // Cache result for performance.
        if (requires != null) {
            return requires;
        }
        final String methodName = method.getName();
        final Class<?>[] parameterTypes = method.getParameterTypes();
        final Class<?> implClass = a.getClass();
        // The annotation sits on the implementation, not on the interface Method passed in, so
        // each class up the hierarchy is searched for a method with the same name and parameter
        // types; a declaration without the annotation does not stop the search.
        for (Class<?> clazz = implClass; clazz != null; clazz = clazz.getSuperclass()) {
            try {
                final c_2 annotation = clazz
                        .getDeclaredMethod(methodName, parameterTypes)
                        .getAnnotation(c_2.class);
                if (annotation != null) {
                    b.put(method, true);
                    return true;
                }
            } catch (NoSuchMethodException ignore) {
                // not declared in this class, try the superclass
            }
        }
        b.put(method, false);
        return false;
    }

    /**
     * This is the core method of the wrapper, it checks the result of the original method call.
     */
    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        final Object result;
        try {
            result = method.invoke(a, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the target's own exception.
            throw e.getTargetException();
        }

        if (a(method)) {
            // Only an error code of exactly 403 triggers a refresh; every other result is returned
            // unchanged.
            final boolean shouldRefresh = (result instanceof com.linecorp.linesdk.a_2)
                    && ((com.linecorp.linesdk.a_2) result).c().a() == 403;

            if (shouldRefresh) {
                final com.linecorp.linesdk.a_2<LineAccessToken> refreshResult = a.d();
                if (refreshResult.g()) {
                    try {
                        // The retry calls the target directly, not the proxy, so it happens at
                        // most once and a second 403 is returned as is.
                        return method.invoke(a, args);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                }
                // If g() is false but f() is true, the caller gets the refresh result instead of
                // the original 403; if both are false, the original result is returned.
                if (refreshResult.f()) {
                    return refreshResult;
                }
            }
        }
        return result;
    }
}
