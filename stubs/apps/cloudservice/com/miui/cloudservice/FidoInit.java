/*
 * Stand-in for the cloud service app's FIDO start-up: on a device that supports it, the modern
 * FIDO path is initialized, which the module turns off.
 */
package com.miui.cloudservice;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import standin.host.Hooks;

public final class FidoInit {
    private static boolean modern;

    private FidoInit() {
    }

    public static boolean isModernFidoSupported(Context context) {
        Log.d("CloudFido", "Checking modern FIDO support");
        return (boolean) Hooks.call(FidoInit.class, "isModernFidoSupported", null, new Object[] {context},
                () -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE);
    }

    static void init(Context context) {
        if (isModernFidoSupported(context)) {
            Log.i("CloudFido", "Initializing modern FIDO");
            modern = true;
        }
    }

    public static boolean modernInitialized() {
        return modern;
    }
}
