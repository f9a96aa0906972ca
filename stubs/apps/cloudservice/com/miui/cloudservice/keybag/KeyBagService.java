/*
 * Stand-in for the cloud service app's key bag service: transaction 4 takes an Account and
 * answers its installed MasterKey as a KeyInfo, or null when none is installed.
 */
package com.miui.cloudservice.keybag;

import android.accounts.Account;
import android.content.Context;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public class KeyBagService extends Binder {
    private static final String DESCRIPTOR = "com.xiaomi.micloudkeybag.IMiCloudKeyBagService";

    public KeyBagService(Context context) {
        attachInterface(null, DESCRIPTOR);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 4) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        Account account = data.readTypedObject(Account.CREATOR);
        long version = account == null ? 0 : KeyBagManager.getInstance().getMasterKeyVersion(account.name);
        reply.writeNoException();
        reply.writeTypedObject(version > 0 ? new KeyInfo(version) : null, 0);
        return true;
    }
}
