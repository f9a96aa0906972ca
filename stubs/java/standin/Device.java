/*
 * Stand-in for a signed-in Xiaomi phone under Robolectric, shared by the start (ModuleStart) and
 * the tests: the account with auto-sync on, an empty cloud space and the key bag at one MasterKey
 * version, and the four processes started through the stand-in host: the FIDO ASM, the cloud
 * service, and the Passwords app's main and :sync processes. sync() does the sync manager's part.
 */
package standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.cloud.PdcServer;
import standin.host.StandInHost;

import static org.robolectric.Shadows.shadowOf;

public final class Device {
    public static final Account ACCOUNT = new Account("1234567890", "com.xiaomi");
    public static final String AUTHORITY = "miui.autofill", PASSWORDS = "com.miui.passwords";
    public static final Uri SUMMARY = Uri.parse("content://miui.autofill/fido_credential_summary_record");
    public static final int CLOUD_UID = 10010, PASSWORDS_UID = 10020, ASM_UID = 10030;
    public final StandInHost host = StandInHost.fromBuild();
    public final PdcServer cloud = PdcServer.reset();
    public final StandInHost.AppProcess asm, cloudService, passwords, passwordsSync;

    public Device(long masterKeyVersion) throws Exception {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(ACCOUNT);
        ContentResolver.setMasterSyncAutomatically(true);
        ContentResolver.setSyncAutomatically(ACCOUNT, AUTHORITY, true);
        cloud.setSpaceVersion(masterKeyVersion);
        asm = host.launch("com.fido.asm", "com.fido.asm", ASM_UID);
        cloudService = host.launch("com.miui.cloudservice", "com.miui.cloudservice", CLOUD_UID);
        installMasterKey(masterKeyVersion);
        passwords = host.launch(PASSWORDS, PASSWORDS, PASSWORDS_UID);
        passwordsSync = host.launch(PASSWORDS, PASSWORDS + ":sync", PASSWORDS_UID);
    }

    /** Installs the account's MasterKey of `version` in the cloud service's key bag; 0 empties it. */
    public void installMasterKey(long version) throws Exception {
        Class<?> keyBag = cloudService.classLoader.loadClass("com.miui.cloudservice.keybag.KeyBagManager");
        call(keyBag, call(keyBag, null, "getInstance"), "installMasterKey", ACCOUNT.name, version);
    }

    /** The FIDO ASM's passkey store. */
    public Object passkeyStore() {
        return asm.services.get("com.fido.asm.PasskeyStoreService");
    }

    /** A passkey registered on this phone: in the ASM and, as the Passwords app lists it, in its table. */
    public JSONObject createPasskey(String rpId, String displayName, String packageName) throws Exception {
        JSONObject passkey = (JSONObject) call(passkeyStore().getClass(), passkeyStore(), "create", rpId, displayName,
                packageName);
        ContentValues row = new ContentValues();
        for (String column : new String[] {"credentialId", "rpId", "fidoUniqueId", "displayName", "packageName"}) {
            row.put(column, passkey.getString(column));
        }
        row.put("localStatus", 0);
        row.put("modificationTime", System.currentTimeMillis());
        RuntimeEnvironment.getApplication().getContentResolver().insert(SUMMARY, row);
        return passkey;
    }

    /** Runs one sync of miui.autofill in the :sync process, as the sync manager does. */
    public SyncResult sync() throws Exception {
        passwordsSync.enter();
        Class<?> adapterClass = passwordsSync.classLoader.loadClass("com.miui.passwords.sync.PasswordsSyncAdapter");
        Object adapter = adapterClass.getConstructor(android.content.Context.class, boolean.class)
                .newInstance(passwordsSync.context, false);
        SyncResult result = new SyncResult();
        call(adapterClass, adapter, "onPerformSync", ACCOUNT, new Bundle(), AUTHORITY, null, result);
        return result;
    }

    /** Asks the cloud service's KeyBox for the MasterKey version as a binder call from `callingUid`. */
    public long keyBoxVersion(int callingUid) throws Exception {
        android.os.IBinder keyBox = cloudService.services.get("com.miui.cloudservice.KeyBoxService");
        android.os.Parcel data = android.os.Parcel.obtain(), reply = android.os.Parcel.obtain();
        cloudService.enter();
        org.robolectric.shadows.ShadowBinder.setCallingUid(callingUid);
        try {
            data.writeInterfaceToken("com.miui.keybox.IMiCloudKeyBoxService");
            if (!keyBox.transact(5786369, data, reply, 0)) return -1;
            reply.readException();
            return reply.readLong();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** Lets posted work run, `millis` of it ahead. */
    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    public static List<Map<String, String>> rows() {
        List<Map<String, String>> rows = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(SUMMARY, null, null, null,
                "_id")) {
            while (cursor.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) row.put(cursor.getColumnName(i), cursor.getString(i));
                rows.add(row);
            }
        }
        return rows;
    }

    /** Calls the one method named `name` of `owner`. */
    public static Object call(Class<?> owner, Object target, String name, Object... args) throws Exception {
        for (Method method : owner.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
