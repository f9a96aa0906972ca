/*
 * Stand-in for Xiaomi's cloud service app (com.miui.cloudservice): its Application, which holds
 * the app Context and starts FIDO on create.
 */
package com.miui.cloudservice;

import android.app.Application;
import android.content.Context;

public class CloudApp extends Application {
    private static CloudApp app;

    public static Context getAppContext() {
        if (app == null) throw new IllegalStateException("CloudService application not created");
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        FidoInit.init(this);
    }
}
