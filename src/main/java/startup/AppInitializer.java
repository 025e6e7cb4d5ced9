/*
 * Lazily creates one process-wide AppInitializer bound to the application context and builds
 * androidx.startup Initializer components named in a metadata Bundle. Discovered classes go to
 * initializeComponent with one shared initializing set; it builds dependencies depth-first before
 * calling create, caches each result in components, and uses initializing to catch dependency
 * cycles.
 */
package startup;

import app.printer.PrinterCompat;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class AppInitializer {
    public static final Object LOCK = new Object();
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed object.
     */
    public static volatile AppInitializer instance;

    public final Context context;
    public final HashSet discovered;
    public final HashMap components;

    public AppInitializer(Context context) {
        // Keeps the application context rather than the one passed in, since the instance lives
        // for the whole process.
        this.context = context.getApplicationContext();
        this.discovered = new HashSet();
        this.components = new HashMap();
    }

    public static AppInitializer getInstance(Context context) {
        if (instance == null) {
            Object lock = LOCK;
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    public final void discoverComponents(Bundle bundle) {
        // metadata entries whose value equals this resource string name initializer classes
        String resourceString = context.getString(2131689501);
        if (bundle != null) {
            HashSet initializing;
            try {
                initializing = new HashSet();
                // A missing class aborts the whole scan. Classes that do not implement
                // Initializer are skipped.
                for (String key : bundle.keySet()) {
                    if (resourceString.equals(bundle.getString(key, null))) {
                        Class cls = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(cls)) {
                            this.discovered.add(cls);
                        }
                    }
                }
                // discovered is a field, so this also revisits classes from earlier calls; those
                // return their cached component.
                for (Class clazz : (HashSet<Class>) this.discovered) {
                    initializeComponent(clazz, initializing);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }

    }

    /**
     * Synchronized on this instance; the recursive dependency calls re-enter the same lock.
     */
    public final synchronized Object initializeComponent(Class componentClass, HashSet initializing) {
        boolean traceEnabled = PrinterCompat.isTraceEnabled();
        try {
            Object component;
            if (traceEnabled) {
                Trace.beginSection(componentClass.getSimpleName());
            }
            // A class already in initializing is its own ancestor: if A needs B and B needs A,
            // building A recurses into B, B into A, and this throws, which B's catch rewraps as
            // StartupException.
            if (!initializing.contains(componentClass)) {
                HashMap components = this.components;
                if (!components.containsKey(componentClass)) {
                    initializing.add(componentClass);
                    try {
                        Initializer listener = (Initializer) componentClass.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
                        List dependencies = listener.dependencies();
                        if (!dependencies.isEmpty()) {
                            for (Class dependency : (List<Class>) dependencies) {
                                if (!components.containsKey(dependency)) {
                                    initializeComponent(dependency, initializing);
                                }
                            }
                        }
                        component = listener.create(this.context);
                        // Removal must come before return because the cycle check runs before the
                        // cache lookup: a finished class left in the set would be reported as a
                        // cycle when discoverComponents later asks for it with the same set.
                        initializing.remove(componentClass);
                        components.put(componentClass, component);
                    } catch (Throwable throwable) {
                        throw new StartupException(throwable);
                    }
                } else {
                    component = components.get(componentClass);
                }
            } else {
                throw new IllegalStateException("Cannot initialize " + componentClass.getName() + ". Cycle detected.");
            }
            return component;
        } finally {
            Trace.endSection();
        }
    }
}
