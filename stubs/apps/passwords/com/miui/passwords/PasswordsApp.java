/* Stand-in for Xiaomi's Passwords app (com.miui.passwords): its Application, held in a static field. */
package com.miui.passwords;

import android.app.Application;

import standin.host.Hooks;

public class PasswordsApp extends Application {
    public static PasswordsApp app;

    @Override
    public void onCreate() {
        Hooks.call(PasswordsApp.class, "onCreate", this, new Object[0], () -> {
            super.onCreate();
            app = this;
            return null;
        });
    }
}
