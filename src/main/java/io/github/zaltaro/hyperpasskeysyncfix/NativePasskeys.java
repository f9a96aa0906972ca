/*
 * The native passkey store of the FIDO ASM (package com.fido.asm), reached through one bound
 * service by raw binder transactions that start with its interface token. Passkeys travel as JSON
 * whose key material is sealed for one MasterKey version.
 */
package io.github.zaltaro.hyperpasskeysyncfix;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;

import org.json.JSONObject;

final class NativePasskeys implements AutoCloseable {
    static final String ACTION = "com.fido.asm.action.PASSKEY_STORE", PACKAGE = "com.fido.asm";
    static final String DESCRIPTOR = "com.fido.asm.IPasskeyStore";
    static final int EXPORT = IBinder.FIRST_CALL_TRANSACTION, RESTORE = EXPORT + 1, DELETE = EXPORT + 2;
    /** Export states written by the store; any other value means the read failed. */
    static final int ABSENT = 0, PRESENT = 1;
    private static final String[] REQUIRED = {"fidoUniqueId", "rpId", "credentialId", "origin", "displayName",
        "packageName", "sealedKey"};
    private final BoundService service;

    NativePasskeys(Context context) throws RemoteException {
        service = new BoundService(context, ACTION, PACKAGE);
    }

    /** The credential sealed for `version`, or its absence. */
    Export export(String credentialId, long version) throws Exception {
        return transact(EXPORT, request -> {
            request.writeString(credentialId);
            request.writeLong(version);
        }, reply -> {
            int state = reply.readInt();
            String content = reply.readString();
            return new Export(state, content == null ? null : new JSONObject(content));
        });
    }

    /** Writes the cloud record's credential into the store, unsealed with `version`. */
    void restore(LegacyPdc.Record record, long version) throws Exception {
        validate(record.content(), version);
        transact(RESTORE, request -> {
            request.writeString(record.content().toString());
            request.writeLong(version);
        }, reply -> null);
    }

    void delete(String credentialId, String rpId) throws Exception {
        transact(DELETE, request -> {
            request.writeString(credentialId);
            request.writeString(rpId);
        }, reply -> null);
    }

    /** Throws unless `content` has every required field and was sealed for `version`. */
    static void validate(JSONObject content, long version) throws IOException {
        if (content == null) throw new IOException("Passkey content missing");
        for (String field : REQUIRED) {
            if (content.optString(field).isEmpty()) throw new IOException("Passkey content lacks " + field);
        }
        if (content.optLong("masterKeyVersion") != version) {
            throw new IOException("Passkey sealed for another MasterKey version");
        }
    }

    private <T> T transact(int code, Writer writer, Reader<T> reader) throws Exception {
        IBinder binder = service.binder();
        Parcel request = Parcel.obtain(binder), reply = Parcel.obtain();
        try {
            request.writeInterfaceToken(DESCRIPTOR);
            writer.write(request);
            if (!binder.transact(code, request, reply, 0)) throw new IOException("Native passkey call unavailable");
            reply.readException();
            return reader.read(reply);
        } finally {
            request.recycle();
            reply.recycle();
        }
    }

    @Override
    public void close() {
        service.close();
    }

    private interface Writer {
        void write(Parcel request) throws Exception;
    }

    private interface Reader<T> {
        T read(Parcel reply) throws Exception;
    }

    record Export(int state, JSONObject content) {
        boolean absent() {
            return state == ABSENT;
        }

        boolean present() {
            return state == PRESENT && content != null;
        }
    }
}
