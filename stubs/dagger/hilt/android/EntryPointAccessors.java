/*
 * Stand-in for dagger.hilt.android.EntryPointAccessors (Hilt is not served). Only fromApplication(Context,
 * Class) is called. As in Hilt, the application itself is returned when it implements the entry point.
 * Otherwise an implementation of the entry point interface is made here: each no-argument method
 * returns the app-wide single instance of its return type (a Kotlin object's INSTANCE, or one made
 * with the public no-argument constructor), the way a singleton component would provide it.
 */
package dagger.hilt.android;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public final class EntryPointAccessors {
    private static final Map<Class<?>, Object> SINGLETONS = new HashMap<>();
    private static final Map<Class<?>, Object> ENTRY_POINTS = new HashMap<>();

    private EntryPointAccessors() {
    }

    public static synchronized <T> T fromApplication(Context context, Class<T> entryPoint) {
        Object application = context.getApplicationContext();
        if (entryPoint.isInstance(application)) {
            return entryPoint.cast(application);
        }
        Object existing = ENTRY_POINTS.get(entryPoint);
        if (existing == null) {
            existing = Proxy.newProxyInstance(entryPoint.getClassLoader(), new Class<?>[]{entryPoint},
                    (proxy, method, args) -> provide(proxy, method));
            ENTRY_POINTS.put(entryPoint, existing);
        }
        return entryPoint.cast(existing);
    }

    private static Object provide(Object proxy, Method method) throws ReflectiveOperationException {
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals": return false;
                case "hashCode": return System.identityHashCode(proxy);
                default: return "EntryPoint(" + proxy.getClass().getInterfaces()[0].getName() + ")";
            }
        }
        return instanceOf(method.getReturnType());
    }

    private static synchronized Object instanceOf(Class<?> type) throws ReflectiveOperationException {
        Object instance = SINGLETONS.get(type);
        if (instance == null) {
            try {
                Field field = type.getField("INSTANCE");
                instance = field.get(null);
            } catch (NoSuchFieldException e) {
                // With neither INSTANCE nor a public no-argument constructor this throws and the
                // proxy call fails at run time, where Hilt rejects a missing binding at compile
                // time.
                Constructor<?> constructor = type.getConstructor();
                instance = constructor.newInstance();
            }
            SINGLETONS.put(type, instance);
        }
        return instance;
    }
}
