/*
 * Stand-in for the hooking framework's module callbacks (libxposed, served by no registry): the
 * host calls onPackageReady once a scoped package's class loader is ready.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {
    interface PackageReadyParam {
        boolean isFirstPackage();

        String getPackageName();

        ClassLoader getClassLoader();
    }

    default void onPackageReady(PackageReadyParam param) {
    }
}
