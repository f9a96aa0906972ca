/*
 * Stand-in for the cloud service app's KeyBox service, the binder that the signed TEE KeyBox
 * answers through. It answers none of its own codes here; the module adds the version code.
 */
package com.miui.cloudservice;

import android.content.Context;
import android.os.Binder;
import android.os.Parcel;

import standin.host.Hooks;

public class KeyBoxService extends Binder {
    public KeyBoxService(Context context) {
        attachInterface(null, "com.miui.keybox.IMiCloudKeyBoxService");
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        return (boolean) Hooks.call(KeyBoxService.class, "onTransact", this, new Object[] {code, data, reply, flags},
                () -> super.onTransact(code, data, reply, flags));
    }
}
