/*
 * Stand-in for the hooking framework's API (libxposed, served by no registry): the hook builder,
 * interceptor chain and handle types that modules program against. Calls are carried out by the
 * stand-in host's registry, standin.host.Hooks.
 */
package io.github.libxposed.api;

public interface XposedInterface {
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface Chain {
        Object getThisObject();

        Object getArg(int index);

        Object proceed() throws Throwable;
    }

    interface HookBuilder {
        HookHandle intercept(Hooker hooker);
    }

    interface HookHandle {
        void unhook();
    }
}
