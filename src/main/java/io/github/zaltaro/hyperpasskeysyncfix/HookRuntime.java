/*
 * Interface for a method-hooking backend. `hook` returns a `Handle` for unhooking, and each
 * `Hooker` gets a `Chain` for reading the receiver and arguments and for running the original
 * call.
 */
package io.github.zaltaro.hyperpasskeysyncfix;

import java.lang.reflect.Method;

public interface HookRuntime {
    Handle hook(Method method, Hooker hooker);

    void deoptimize(Method method);

    void log(int priority, String tag, String message);

    String backendName();

    interface Handle {
        void unhook();
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface Chain {
        Object getThisObject();

        Object getArg(int index);

        Object proceed() throws Throwable;
    }
}
