/*
 * Finds startup components listed in a metadata Bundle and runs each one once.
 * discoverInitializers keeps each key whose value equals the androidx_startup string resource and
 * whose class is a ProfileInstallerInitializer subtype. It then passes each kept class to
 * initialize, with one in-progress set shared by all of them. initialize builds the component
 * through its no-argument constructor and posts a StartupTask that wraps it and the application
 * context to ActivityRegistry. It then records a ResultTag in the initialized map, so later calls
 * skip that component.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.profileinstaller.ProfileInstallerInitializer;

import com.ixrivio.khbros.transcribe.R;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import result.ResultTag;
import tasks.ActivityRegistry;
import tasks.StartupTask;
import util.CursorUtil;

public final class AppInitializer {

    public static final Object LOCK = new Object();
    public static volatile AppInitializer instance;
    /**
     * Classes accepted from metadata. The set is never cleared, so a second discoverInitializers
     * call walks earlier finds again, and initialize then skips the ones already recorded.
     */
    public final HashSet discovered;
    /**
     * Maps each finished component class to its ResultTag. Whether a class is a key here decides
     * if initialize does any work.
     */
    public final HashMap initialized;
    public final Context context;

    public AppInitializer(Context context) {
        this.context = context.getApplicationContext();
        this.discovered = new HashSet();
        this.initialized = new HashMap();
    }

    public final void discoverInitializers(Bundle metadata) {
        String resourceString = context.getString(R.string.androidx_startup);
        // A null Bundle returns after the resource string is read, so nothing is discovered.
        if (metadata == null) {
            return;
        }
        try {
            // Shared across all discovered components to detect dependency cycles.
            HashSet initializing = new HashSet();
            for (String key : metadata.keySet()) {
                String value = metadata.getString(key, null);
                // Only keys whose value matches the resource string get a class lookup. An unknown
                // class name ends discovery with StartupException.
                if (resourceString.equals(value)) {
                    Class type = Class.forName(key);
                    // A matching class outside the ProfileInstallerInitializer hierarchy is
                    // skipped without error.
                    if (ProfileInstallerInitializer.class.isAssignableFrom(type)) {
                        discovered.add(type);
                    }
                }
            }
            Iterator iterator = discovered.iterator();
            while (iterator.hasNext()) {
                initialize((Class) iterator.next(), initializing);
            }
        } catch (ClassNotFoundException exception) {
            throw new StartupException(exception);
        }
    }

    public final void initialize(Class component, HashSet initializing) {
        if (CursorUtil.isTraceEnabled()) {
            Trace.beginSection(component.getSimpleName());
        }
        try {
            // A component already in the in-progress set is being entered again from its own
            // chain. This check sits outside the inner try, so the IllegalStateException is not
            // wrapped in StartupException.
            if (initializing.contains(component)) {
                throw new IllegalStateException(
                        String.format(
                                "Cannot initialize %s. Cycle detected.", component.getName()));
            }
            // An already-initialized component does no work beyond the map lookup.
            if (!initialized.containsKey(component)) {
                initializing.add(component);
                try {
                    Constructor constructor = component.getDeclaredConstructor();
                    // Needs a no-argument constructor that reflection can call. Failures here or
                    // in posting are wrapped in StartupException below.
                    ProfileInstallerInitializer initializer = (ProfileInstallerInitializer) constructor.newInstance();
                    List dependencies = Collections.emptyList();
                    if (!dependencies.isEmpty()) {
                        Iterator dependencyIterator = dependencies.iterator();
                        while (dependencyIterator.hasNext()) {
                            Class dependency = (Class) dependencyIterator.next();
                            if (!initialized.containsKey(dependency)) {
                                initialize(dependency, initializing);
                            }
                        }
                    }

                    Context appContext = context.getApplicationContext();
                    // The initializer runs through the posted task, not directly here.
                    StartupTask task = new StartupTask(initializer, appContext, 0);
                    ActivityRegistry.post(task);
                    ResultTag result = new ResultTag(4);
                    // Without this removal, asking for the same component again with this set
                    // would hit the cycle check, which runs before the initialized lookup.
                    initializing.remove(component);
                    initialized.put(component, result);
                } catch (Throwable exception) {
                    throw new StartupException(exception);
                }
            } else {
                initialized.get(component);
            }
        } finally {
            // Runs on every exit, including the paths that throw.
            Trace.endSection();
        }
    }
}
