/*
 * Stand-in for the Passwords app's credential callback, which the FIDO ASM calls with event 3 and
 * the credential ids it deleted: the app marks those synced passkeys as deleted locally.
 */
package com.miui.passwords.fido;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;

import java.util.ArrayList;

import standin.host.Hooks;

public class CredentialPassCallback extends Binder {
    private static final String DESCRIPTOR = "com.miui.credential.ICredentialPassService";
    private static final Uri SUMMARY = Uri.parse("content://miui.autofill/fido_credential_summary_record");
    private final Context context;

    public CredentialPassCallback(Context context) {
        this.context = context;
        attachInterface(null, "com.miui.credential.ICredentialPassService");
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        return (boolean) Hooks.call(CredentialPassCallback.class, "onTransact", this,
                new Object[] {code, data, reply, flags}, () -> code == FIRST_CALL_TRANSACTION
                        ? onCredentialEvent(data, reply) : super.onTransact(code, data, reply, flags));
    }

    private boolean onCredentialEvent(Parcel data, Parcel reply) {
        data.enforceInterface(DESCRIPTOR);
        byte event = data.readByte();
        ArrayList<String> deleted = data.createStringArrayList();
        if (event == 3 && deleted != null) {
            ContentValues values = new ContentValues();
            values.put("localStatus", 2);
            for (String credentialId : deleted) {
                context.getContentResolver().update(SUMMARY, values, "credentialId=? AND localStatus=? AND status=?",
                        new String[] {credentialId, "-1", "NORMAL"});
            }
        }
        if (reply != null) reply.writeNoException();
        return true;
    }
}
