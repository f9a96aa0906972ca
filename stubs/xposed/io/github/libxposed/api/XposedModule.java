/*
 * Stand-in for the hooking framework's module base class (libxposed, served by no registry).
 * Hooks go into the stand-in host's registry, which runs them around the stand-in apps' methods;
 * logging goes to android.util.Log.
 */
package io.github.libxposed.api;

import android.util.Log;

import java.lang.reflect.Method;

import standin.host.Hooks;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    public HookBuilder hook(Method method) {
        return hooker -> Hooks.add(method, hooker);
    }

    /** A JVM has no compiled caller to throw away, so there is nothing to do. */
    public void deoptimize(Method method) {
    }

    public void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
