/*
 * Xposed module entry point that forwards each package-ready event to one `PasskeySyncInstaller`,
 * created with the module instance. The installer receives a `HookRuntime` backed by this module's
 * own API. `LspRuntime` adapts that API: hooks wrap the installer's `Hooker` in an interceptor,
 * and deoptimize and log calls delegate directly.
 */
package io.github.zaltaro.hyperpasskeysyncfix;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Method;

public final class CloudSyncModule extends XposedModule {
    private final PasskeySyncInstaller installer = new PasskeySyncInstaller(new LspRuntime());

    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        installer.onPackageReady(param.isFirstPackage(), param.getPackageName(), param.getClassLoader());
    }

    private final class LspRuntime implements HookRuntime {
        @Override
        public Handle hook(Method method, Hooker hooker) {
            // Registers an interceptor whose chain is rewrapped as a `HookRuntime.Chain`, so the
            // `Hooker` reads the receiver and arguments and calls `proceed` without touching the
            // library types.
            var handle = CloudSyncModule.this.hook(method)
                    .intercept(chain -> hooker.intercept(new Chain() {
                        @Override
                        public Object getThisObject() {
                            return chain.getThisObject();
                        }

                        @Override
                        public Object getArg(int index) {
                            return chain.getArg(index);
                        }

                        @Override
                        public Object proceed() throws Throwable {
                            return chain.proceed();
                        }
                    }));
            // The returned `Handle` removes only this one interception.
            return handle::unhook;
        }

        @Override
        public void deoptimize(Method method) {
            CloudSyncModule.this.deoptimize(method);
        }

        @Override
        public void log(int priority, String tag, String message) {
            CloudSyncModule.this.log(priority, tag, message);
        }

        @Override
        public String backendName() {
            return "lsposed";
        }
    }
}
