/*
 * Gives each test method its own Robolectric sandbox and shuts down the sandboxes of tests that
 * already ran. createClassLoaderConfig makes the instrumentation configuration differ for each
 * method, so the sandbox looked up for that method differs too. getSandbox is called for each
 * test: it walks the runner's sandbox cache, shuts down and drops every earlier sandbox recorded
 * in ended, and then records the one it returns.
 */
package com.zenvoria.netutilstec;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs each test as a new process does: in a sandbox (class loader) of its own, so that none of the app's static
 * state (singletons, caches, flags) carries over from one test to the next, whatever their order. The sandbox of
 * the previous test is shut down.
 */
public class FreshRunner extends RobolectricTestRunner {
    /** The sandboxes whose test has run (or runs now). */
    private static final Set<AndroidSandbox> ended = Collections.newSetFromMap(new WeakHashMap<>());

    public FreshRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // A class name that no code has makes the configuration, and so the sandbox, this test's own.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("process." + method.getDeclaringClass().getName() + "." + method.getName()).build();
    }

    @Override
    protected AndroidSandbox getSandbox(FrameworkMethod method) {
        AndroidSandbox sandbox = super.getSandbox(method);
        // The cache is read by reflection from the fields sandboxManager and sandboxesByKey, so
        // those names must match Robolectric's own. The manager's monitor is held while the map is
        // walked and pruned.
        Object manager = ReflectionHelpers.getField(this, "sandboxManager");
        synchronized (manager) {
            Map<?, AndroidSandbox> sandboxes = ReflectionHelpers.getField(manager, "sandboxesByKey");
            for (Iterator<AndroidSandbox> it = sandboxes.values().iterator(); it.hasNext(); ) {
                AndroidSandbox other = it.next();
                // The returned sandbox is skipped even if ended holds it, so a sandbox handed out
                // again is never shut down under its own test.
                if (other != sandbox && ended.contains(other)) {
                    other.shutdown();
                    it.remove();
                }
            }
        }
        // It is recorded only after the walk, so this sandbox lives until the next test's
        // getSandbox.
        ended.add(sandbox);
        return sandbox;
    }
}
