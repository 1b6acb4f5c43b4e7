/*
 * Reads a metadata bundle for keys whose string value equals a marker string resource, loads those
 * keys as classes, and initializes each one that implements Initializer only after the classes its
 * dependencies() returns. One shared instance comes from getInstance. Results are cached in
 * mInitialized by class, so a component is created at most once per instance. A per-discovery set
 * of classes still being built catches dependency cycles. When trace flags are enabled, each
 * initialize call runs inside a trace section named after the component; otherwise the same steps
 * run untraced.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import D.TraceFlags;

import info.pelnolor.wifitest.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Discovers the startup components listed in a metadata bundle and initializes them, making sure
 * the components returned by each component's {@link Initializer#dependencies()} are initialized
 * first.
 */
public final class AppInitializer {
    // Lazily created singleton instance, guarded by double-checked locking.
    public static volatile AppInitializer sInstance;
    // Lock for initializing the singleton instance.
    public static final Object sLock = new Object();

    // Context of the application.
    public final Context mContext;
    /**
     * Component classes found by discover; it only grows, so a later discover call walks earlier
     * components again, which then come straight from the cache.
     */
    public final HashSet<Class<? extends Initializer>> mDiscovered;
    /**
     * Cache from component class to the object its create returned; a class present here is never
     * instantiated again by initialize.
     */
    public final HashMap<Class<?>, Object> mInitialized;


    public AppInitializer(Context context) {
        // Keeps the application-wide context, not the caller's, because this object lives as long
        // as the static singleton.
        mContext = context.getApplicationContext();
        mDiscovered = new HashSet<>();
        mInitialized = new HashMap<>();
    }

    /**
     * Get an instance of {@link AppInitializer} to be used to initialize
     * {@link Initializer} types.
     *
     * @param context The android context.
     * @return An initialized instance of {@link AppInitializer}.
     */

    public static AppInitializer getInstance(Context context) {
        // Double-checked locking: the unlocked read skips the lock once the instance exists, and
        // the second check stops two racing threads from both constructing. The context passed on
        // later calls is ignored.
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new AppInitializer(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Does nothing when metadata is null.
     */
    public final void discover(Bundle metadata) {
        // Marker value: only keys whose bundle value equals this string are treated as components.
        String startup = mContext.getString(R.string.app_initializer);
        if (metadata != null) {
            try {
                HashSet<Class<?>> initializing = new HashSet<>();
                Set<String> keys = metadata.keySet();
                for (String key : keys) {
                    // Non-string values come back as null and so never match the marker.
                    String value = metadata.getString(key, null);
                    if (startup.equals(value)) {
                        // An unknown class name throws ClassNotFoundException, which is rethrown
                        // below as InitializationException.
                        Class<?> clazz = Class.forName(key);
                        // Classes that do not implement Initializer are skipped without error.
                        if (Initializer.class.isAssignableFrom(clazz)) {
                            Class<? extends Initializer> component =
                                    (Class<? extends Initializer>) clazz;
                            mDiscovered.add(component);
                        }
                    }
                }
                // HashSet order is unspecified, so independent components may start in any order;
                // dependencies still come first through initialize.
                for (Class<? extends Initializer> component : mDiscovered) {
                    initialize(component, initializing);
                }
            } catch (ClassNotFoundException e) {
                throw new InitializationException(e);
            }
        }

    }

    /**
     * Returns the cached result or builds the component after its dependencies, recursively.
     * Example: A depends on B. initialize(A) marks A in progress, creates A, sees B missing from
     * the cache, builds and caches B, then runs A.create. With A to B to A, B's dependency loop
     * calls initialize(A), finds A in progress and throws.
     */
    public final Object initialize(Class<? extends Initializer> component,
                                   HashSet<Class<?>> initializing) {
        if (TraceFlags.isEnabled()) {
            try {
                Trace.beginSection(component.getSimpleName());
                // The in-progress check runs before the cache check, so a component that reaches
                // itself through its dependencies fails here.
                if (initializing.contains(component)) {
                    String message =
                            String.format("Cannot initialize %s. Cycle detected.", component
                                    .getName());
                    throw new IllegalStateException(message);
                }
                Object result;
                if (!mInitialized.containsKey(component)) {
                    initializing.add(component);
                    try {
                        // Needs a no-argument constructor. Any failure here, including reflection
                        // errors, create errors and a nested cycle's IllegalStateException, is
                        // wrapped in InitializationException.
                        Object instance = component.getDeclaredConstructor().newInstance();
                        Initializer<?> initializer = (Initializer<?>) instance;
                        List<Class<? extends Initializer<?>>>
                                dependencies = initializer.dependencies();
                        if (!dependencies.isEmpty()) {
                            for (Class<? extends Initializer<?>> clazz : dependencies) {
                                // Dependencies already cached are not visited, so shared
                                // dependencies are created once.
                                if (!mInitialized.containsKey(clazz)) {
                                    initialize((Class<? extends Initializer>) clazz, initializing);
                                }
                            }
                        }
                        // Runs only after every dependency is in the cache.
                        result = initializer.create(mContext);
                        initializing.remove(component);
                        mInitialized.put(component, result);
                    } catch (Throwable throwable) {
                        throw new InitializationException(throwable);
                    }
                } else {
                    result = mInitialized.get(component);
                }
                return result;
            }  finally {
                // Closes the section even when an exception escapes, keeping begin and end calls
                // paired.
                Trace.endSection();
            }
        } else {
            // Untraced path with the same cycle check, caching and dependency order as above.
            if (initializing.contains(component)) {
                String message =
                        String.format("Cannot initialize %s. Cycle detected.", component.getName());
                throw new IllegalStateException(message);
            }
            Object result;

            if (!mInitialized.containsKey(component)) {
                initializing.add(component);
                try {
                    Object instance = component.getDeclaredConstructor().newInstance();
                    Initializer<?> initializer = (Initializer<?>) instance;

                    List<Class<? extends Initializer<?>>>
                            dependencies = initializer.dependencies();

                    if (!dependencies.isEmpty()) {
                        for (Class<? extends Initializer<?>> clazz : dependencies) {
                            if (!mInitialized.containsKey(clazz)) {
                                initialize((Class<? extends Initializer>) clazz, initializing);
                            }
                        }
                    }
                    result = initializer.create(mContext);
                    initializing.remove(component);
                    mInitialized.put(component, result);
                } catch (Throwable throwable) {
                    throw new InitializationException(throwable);
                }
            } else {
                result = mInitialized.get(component);
            }
            return result;
        }
    }
}
