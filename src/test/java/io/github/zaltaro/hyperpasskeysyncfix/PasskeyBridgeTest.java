package io.github.zaltaro.hyperpasskeysyncfix;

import static io.github.zaltaro.hyperpasskeysyncfix.PasskeySyncTest.cloudPasskey;
import static io.github.zaltaro.hyperpasskeysyncfix.PasskeySyncTest.cloudRecord;
import static io.github.zaltaro.hyperpasskeysyncfix.PasskeySyncTest.nativeIds;
import static io.github.zaltaro.hyperpasskeysyncfix.PasskeySyncTest.row;
import static io.github.zaltaro.hyperpasskeysyncfix.PasskeySyncTest.uploadToCloud;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SyncResult;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.Device;
import standin.cloud.PdcServer;

@RunWith(RobolectricTestRunner.class)
public class PasskeyBridgeTest {
    /**
     * Edits the passwords app's summary table directly to fake local changes.
     */
    static final ContentResolver RESOLVER = RuntimeEnvironment.getApplication().getContentResolver();

    /** Another device's change of a cloud record: "update" with new content, or "delete". */
    static void changeInCloud(JSONObject record, String change) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        // Sends the record's current eTag along with the change, with "update" or "delete"
        // appended to the record's path and "laptop" as the sending device.
        params.put("eTag", Long.toString(record.getLong("eTag")));
        params.put("record", record.toString());
        PdcServer.handle(PdcServer.RECORDS + "/" + record.getString("id") + "/" + change, params, false, "laptop");
    }

    /** The last sync's report line. */
    static String report() {
        List<String> log = ModuleStartTest.log();
        // Takes the last logged line; an empty log throws.
        return log.get(log.size() - 1);
    }

    @Test
    public void overlappingEditsAreCountedAsConflictsAndKept() throws Exception {
        Device device = new Device(3);
        device.createPasskey("github.com", "alice", "com.github.android");
        device.createPasskey("example.com", "alice@example.com", "com.android.chrome");
        device.sync();
        JSONObject renamed = cloudRecord(device, "github.com");
        renamed.getJSONObject("contentJson").put("displayName", "alice (laptop)");
        changeInCloud(renamed, "update");
        changeInCloud(cloudRecord(device, "example.com"), "delete");
        ContentValues edit = new ContentValues();
        edit.put("localStatus", 1);
        // A null selection marks every summary row as locally edited, so both passkeys now have
        // local and cloud changes at once.
        RESOLVER.update(Device.SUMMARY, edit, null, null);

        device.sync();

        // Both received changes are counted as conflicts and nothing is restored or deleted.
        assertTrue(report(), report().startsWith("Legacy passkey sync uploaded=0 restored=0 deleted=0 pending=2 "
                + "received=2 conflicts=2"));
        // The local edit flag stays, the cloud keeps the other device's name, and both native
        // credentials survive the cloud deletion.
        assertEquals("1", row("github.com").get("localStatus"));
        assertEquals("alice (laptop)", cloudRecord(device, "github.com").getJSONObject("contentJson")
                .getString("displayName"));
        assertEquals("1", row("example.com").get("localStatus"));
        assertEquals(2, nativeIds(device).size());
    }

    @Test
    public void aFailedPullIsDeferredAndRetriedPastTheCheckpoint() throws Exception {
        Device device = new Device(3);
        JSONObject laptop = cloudPasskey("laptop-passkey-1", "gitlab.com", 3);
        String credential = laptop.getJSONObject("contentJson").getString("credentialId");
        // Two local rows claim the cloud passkey's credential, so applying it is ambiguous.
        ContentValues duplicate = new ContentValues();
        duplicate.put("credentialId", credential);
        duplicate.put("rpId", "gitlab.com");
        // Inserting the same values twice gives two rows with the same credential.
        RESOLVER.insert(Device.SUMMARY, duplicate);
        RESOLVER.insert(Device.SUMMARY, duplicate);

        SyncResult failed = device.sync();
        // The pull fails with one I/O exception counted in the SyncResult.
        assertEquals(1, failed.stats.numIoExceptions);
        assertTrue(ModuleStartTest.log().contains("Passkey download failed: IOException"));

        // Removes the later of the two rows, which leaves one unambiguous match.
        RESOLVER.delete(Device.SUMMARY, "_id=(SELECT MAX(_id) FROM fido_credential_summary_record)", null);
        ShadowLog.clear();
        SyncResult retried = device.sync();
        assertEquals(0, retried.stats.numIoExceptions);
        // received=0 with restored=1 shows the record is not fetched again: the deferred record is
        // retried even though the checkpoint has already moved past it.
        assertTrue(report(), report().contains("restored=1 deleted=0 pending=1 received=0"));
        // The surviving row takes the cloud record's id, and the credential reaches the native
        // store.
        assertEquals(laptop.getString("id"), row("gitlab.com").get("id"));
        assertTrue(nativeIds(device).contains(credential));
    }

    @Test
    public void cloudPagesAreFollowedAndCheckpointed() throws Exception {
        Device device = new Device(3);
        // 201 records, so the listing needs a further page.
        for (int i = 0; i < 201; i++) cloudPasskey("laptop-passkey-" + i, "site" + i + ".example", 3);

        device.sync();
        assertTrue(report(), report().contains("restored=201 deleted=0 pending=0 received=201"));
        assertEquals(201, nativeIds(device).size());
        ShadowLog.clear();
        device.sync();
        // The second sync receives nothing, which shows the checkpoint from the first sync was
        // kept.
        assertTrue(report(), report().contains("restored=0 deleted=0 pending=0 received=0"));
    }

    @Test
    public void anotherMasterKeyVersionStopsTheSync() throws Exception {
        Device device = new Device(3);
        device.createPasskey("github.com", "alice", "com.github.android");
        // Sealed for version 2 while the device's MasterKey is 3.
        cloudPasskey("laptop-passkey-1", "gitlab.com", 2);
        // The cloud space was reset to a new MasterKey that this phone has not installed yet.
        device.cloud.setSpaceVersion(4);
        // A space version the phone lacks fails the sync with one I/O exception, before any upload
        // or restore.
        assertEquals(1, device.sync().stats.numIoExceptions);
        assertTrue(ModuleStartTest.log().contains("Legacy passkey sync failed: IOException"));
        assertEquals(1, nativeIds(device).size());
        // Only the spaceVersion record and the other device's passkey are in the cloud, so the
        // local passkey was not uploaded. uniqueKey is used, with id as the fallback.
        assertEquals(List.of("spaceVersion", "laptop-passkey-1"), device.cloud.records().stream()
                .map(record -> record.optString("uniqueKey", record.optString("id"))).toList());

        // With the key bag emptied, the sync is skipped quietly.
        device.installMasterKey(0);
        ShadowLog.clear();
        assertEquals(0, device.sync().stats.numIoExceptions);
        // With no MasterKey the sync logs just the skip and counts no exception.
        assertEquals(List.of("Legacy passkey sync skipped: MasterKey not installed"), ModuleStartTest.log());
    }

    @Test
    public void anUnconfirmedCreateTakesTheCloudsNewerName() throws Exception {
        Device device = new Device(3);
        JSONObject passkey = device.createPasskey("github.com", "alice", "com.github.android");
        // An earlier upload reached the cloud but its answer was lost; the passkey was renamed there since.
        device.passwordsSync.enter();
        JSONObject content;
        try (NativePasskeys passkeys = new NativePasskeys(device.passwordsSync.context)) {
            // The local passkey sealed for version 3, uploaded from the other device under a new
            // name. This stands for a create that the cloud stored but whose answer never came
            // back.
            content = passkeys.export(passkey.getString("credentialId"), 3).content();
        }
        String id = uploadToCloud(content.put("displayName", "alice (laptop)")).getString("id");

        device.sync();

        assertTrue(report(), report().startsWith("Legacy passkey sync uploaded=0 restored=0 deleted=0 pending=1 "
                + "received=1 conflicts=0 retry=false"));
        assertEquals(id, row("github.com").get("id"));
        assertEquals("alice (laptop)", row("github.com").get("displayName"));
        // Two records: the spaceVersion record and the one passkey, so no duplicate was created.
        assertEquals(2, device.cloud.records().size());
    }

    @Test
    public void anUnbindableNativeStoreFailsTheSyncForARetry() throws Exception {
        Device device = new Device(3);
        device.createPasskey("github.com", "alice", "com.github.android");
        // Binding to the store's action now fails, so opening NativePasskeys throws
        // RemoteException during the sync.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(NativePasskeys.ACTION);
        assertEquals(1, device.sync().stats.numIoExceptions);
        assertTrue(ModuleStartTest.log().contains("Legacy passkey sync failed: RemoteException"));
        // Only one record is in the cloud, so the local passkey was not uploaded.
        assertEquals(1, device.cloud.records().size());
    }
}
