/*
 * Builds objects by reflection, filling each constructor parameter either with the stored
 * application Context or, recursively, with another injected instance. inject keeps one instance
 * per class in a shared static map, so repeated calls return the same object. create always builds
 * a fresh object, but its dependencies still come from that map. initialize must run first, or
 * Context parameters receive null.
 */
package dorberix.verbnox.utility;

import android.content.Context;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class Injector {
    /**
     * Weak, so this holder never keeps the Context alive; initialize stores the application
     * context, not the caller's own.
     */
    private static WeakReference<Context> contextWeakReference;
    private static final ILogger logger = LogManager.getLogger();

    private static final Map<Class<?>, Object> instanceMap = new HashMap<>();

    public static void initialize(Context context) {
        contextWeakReference = new WeakReference<>(context.getApplicationContext());
    }

    /**
     * Reads the map without locking, then reads it again under the class lock, so two threads
     * asking for the same class at once build it only once.
     */
    public static <T> T inject(Class<T> clazz) {
        T instance = (T) instanceMap.get(clazz);
        if (instance == null) {
            synchronized (Injector.class) {
                instance = (T) instanceMap.get(clazz);
                if (instance == null) {
                    instance = createInstance(clazz);
                    instanceMap.put(clazz, instance);
                }
            }
        }
        return instance;
    }

    public static <T> T create(Class<T> clazz) {
        return createInstance(clazz);
    }

    @SuppressWarnings("unchecked")
    private static <T> T createInstance(Class<T> clazz) {
        try {
            logger.info("[createInstance] Create " + clazz.getName());
            // Uses whichever constructor comes first in the declared array, made accessible so
            // that private constructors work too.
            Constructor<?> constructor = clazz.getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            Class<?>[] argClasses = constructor.getParameterTypes();
            Object[] args = new Object[argClasses.length];
            logger.info("[createInstance] -> Start constructor " + clazz.getName() + ".");
            for (int i = 0; i < argClasses.length; i++) {
                logger.info("[createInstance] -- Arg: " + argClasses[i].getName());
                if (argClasses[i] == Context.class) {
                    Context context = (contextWeakReference != null) ? contextWeakReference.get() : null;
                    if (context != null) {
                        args[i] = context;
                    } else {
                        logger.error("[createInstance] Context reference is null. Make sure to initialize Injector with a valid context.");
                    }
                } else {
                    // Every non-Context parameter is resolved through inject, so dependencies are
                    // cached singletons even when the outer object comes from create.
                    args[i] = Injector.inject(argClasses[i]);
                }
            }
            logger.info("[createInstance] <- Stop constructor: " + clazz.getName() + ".");
            return (T) constructor.newInstance(args);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to create " + clazz.getName(), e);
        }
    }
}
