/*
 * Stand-in for Xiaomi's FIDO ASM (com.fido.asm): the device's passkeys in memory, served by raw
 * binder transactions. Export seals a passkey's private key for a MasterKey version (state 0 when
 * absent, 1 when present, -1 when it can't be sealed), restore unseals and stores one, delete
 * removes one and then tells the Passwords app's credential callback (event 3 with the ids).
 */
package com.fido.asm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PasskeyStoreService extends Binder {
    private static final String DESCRIPTOR = "com.fido.asm.IPasskeyStore";
    private static final String CALLBACK = "com.miui.credential.ICredentialPassService";
    private static final int EXPORT = FIRST_CALL_TRANSACTION, RESTORE = EXPORT + 1, DELETE = EXPORT + 2;
    private final Context context;
    private final Map<String, JSONObject> passkeys = new LinkedHashMap<>();

    public PasskeyStoreService(Context context) {
        this.context = context;
        attachInterface(null, DESCRIPTOR);
    }

    /** A passkey made on this device, as a site's registration does. */
    public synchronized JSONObject create(String rpId, String displayName, String packageName) throws JSONException {
        byte[] id = new byte[16], key = new byte[32];
        new SecureRandom().nextBytes(id);
        new SecureRandom().nextBytes(key);
        JSONObject passkey = new JSONObject().put("fidoUniqueId", UUID.randomUUID().toString()).put("rpId", rpId)
                .put("credentialId", Base64.getUrlEncoder().withoutPadding().encodeToString(id))
                .put("origin", "https://" + rpId).put("displayName", displayName).put("packageName", packageName)
                .put("privateKey", Base64.getEncoder().encodeToString(key));
        passkeys.put(passkey.getString("credentialId"), passkey);
        return new JSONObject(passkey.toString());
    }

    public synchronized List<String> credentialIds() {
        return List.copyOf(passkeys.keySet());
    }

    /** Removes a passkey and tells the Passwords app once this call is done. */
    public synchronized boolean delete(String credentialId, String rpId) {
        JSONObject passkey = passkeys.get(credentialId);
        if (passkey == null || !passkey.optString("rpId").equals(rpId)) return false;
        passkeys.remove(credentialId);
        new Handler(Looper.getMainLooper()).post(() -> notifyDeleted(credentialId));
        return true;
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < EXPORT || code > DELETE) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        try {
            if (code == EXPORT) {
                JSONObject passkey = passkeys.get(data.readString());
                long version = data.readLong();
                int state = passkey == null ? 0 : version > 0 ? 1 : -1;
                reply.writeNoException();
                reply.writeInt(state);
                reply.writeString(state == 1 ? sealed(passkey, version).toString() : null);
            } else if (code == RESTORE) {
                JSONObject content = new JSONObject(data.readString());
                byte[] key = seal(Base64.getDecoder().decode(content.getString("sealedKey")), data.readLong());
                content.remove("sealedKey");
                content.remove("masterKeyVersion");
                passkeys.put(content.getString("credentialId"), content.put("privateKey",
                        Base64.getEncoder().encodeToString(key)));
                reply.writeNoException();
            } else {
                delete(data.readString(), data.readString());
                reply.writeNoException();
            }
        } catch (JSONException | IllegalArgumentException e) {
            reply.writeException(new IllegalArgumentException("Malformed passkey", e));
        }
        return true;
    }

    private static JSONObject sealed(JSONObject passkey, long version) throws JSONException {
        JSONObject content = new JSONObject(passkey.toString());
        byte[] key = Base64.getDecoder().decode((String) content.remove("privateKey"));
        return content.put("sealedKey", Base64.getEncoder().encodeToString(seal(key, version)))
                .put("masterKeyVersion", version);
    }

    /** XOR with the version's key stream: sealing twice with one version gives the key back. */
    private static byte[] seal(byte[] key, long version) {
        try {
            byte[] stream = MessageDigest.getInstance("SHA-256")
                    .digest(("masterKey-" + version).getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[key.length];
            for (int i = 0; i < key.length; i++) out[i] = (byte) (key[i] ^ stream[i % stream.length]);
            return out;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void notifyDeleted(String credentialId) {
        Intent intent = new Intent("com.miui.credential.action.CREDENTIAL_PASS").setPackage("com.miui.passwords");
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder callback) {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(CALLBACK);
                    data.writeByte((byte) 3);
                    data.writeStringList(List.of(credentialId));
                    if (callback != null) callback.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
                } catch (RemoteException ignored) {
                    // The Passwords app is gone; it rescans on its next start.
                } finally {
                    data.recycle();
                    reply.recycle();
                    context.unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
