package io.github.zaltaro.hyperpasskeysyncfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SyncResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.Device;
import standin.cloud.PdcServer;

@RunWith(RobolectricTestRunner.class)
public class PasskeySyncTest {
    /** Uploads a passkey made on another device, sealed for MasterKey `version`. */
    static JSONObject cloudPasskey(String uniqueId, String rpId, long version) throws Exception {
        // Fills every field that NativePasskeys.validate requires, plus masterKeyVersion, so only
        // the version decides whether a restore is accepted. The credential id is a fixed prefix
        // followed by the unique id without hyphens; for example "laptop-passkey-1" ends in
        // "laptoppasskey1".
        JSONObject content = new JSONObject().put("fidoUniqueId", uniqueId).put("rpId", rpId)
                .put("credentialId", "Y3JlZC0" + uniqueId.replace("-", "")).put("origin", "https://" + rpId)
                .put("displayName", "alice").put("packageName", "com.example")
                .put("sealedKey", "c2MaqTNqSXuruQVxta8rQYGkIDGbPAQ9z8XvQFJcBYK=").put("masterKeyVersion", version);
        return uploadToCloud(content);
    }

    /** Another device's upload of a passkey with `content`; returns the stored record. */
    static JSONObject uploadToCloud(JSONObject content) throws Exception {
        HashMap<String, String> upload = new HashMap<>();
        // The record's uniqueKey is the content's fidoUniqueId, and its status starts as normal.
        upload.put("record", new JSONObject().put("type", "fido").put("status", "normal")
                .put("uniqueKey", content.getString("fidoUniqueId")).put("contentJson", content).toString());
        // Returns the record as the server stored it, including the server-assigned id that the
        // tests later compare with row ids.
        return PdcServer.handle(PdcServer.RECORDS, upload, false, "laptop").getJSONObject("record");
    }

    static Map<String, String> row(String rpId) {
        // The first summary row with that rpId; throws when there is none.
        return Device.rows().stream().filter(row -> rpId.equals(row.get("rpId"))).findFirst().orElseThrow();
    }

    static JSONObject cloudRecord(Device device, String rpId) {
        return device.cloud.records().stream()
                .filter(record -> rpId.equals(record.optJSONObject("contentJson").optString("rpId")))
                .findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    static List<String> nativeIds(Device device) throws Exception {
        return (List<String>) Device.call(device.passkeyStore().getClass(), device.passkeyStore(), "credentialIds");
    }

    @Test
    public void syncUploadsLocalPasskeysAndPullsCloudOnes() throws Exception {
        Device device = new Device(3);
        // Two local passkeys and one cloud passkey, so both directions of the sync run in one
        // pass.
        device.createPasskey("github.com", "alice", "com.github.android");
        device.createPasskey("example.com", "alice@example.com", "com.android.chrome");
        JSONObject laptop = cloudPasskey("laptop-passkey-1", "gitlab.com", 3);

        SyncResult result = device.sync();

        // The stock download, upload and expiry steps each count a skipped entry when they run.
        assertEquals(0, result.stats.numSkippedEntries);
        assertEquals(0, result.stats.numIoExceptions);
        assertTrue(ModuleStartTest.log().toString(), ModuleStartTest.log()
                .contains("Legacy passkey sync uploaded=2 restored=1 deleted=0 pending=2 received=3 conflicts=0 retry=false"));
        for (String rpId : List.of("github.com", "example.com", "gitlab.com")) {
            // Each row ends NORMAL with localStatus -1, and each cloud record stays normal.
            assertEquals("NORMAL", row(rpId).get("status"));
            assertEquals("-1", row(rpId).get("localStatus"));
            assertEquals("normal", cloudRecord(device, rpId).optString("status"));
        }
        // The restored row carries the cloud record's id, and the native store holds exactly the
        // three credentials.
        assertEquals(laptop.getString("id"), row("gitlab.com").get("id"));
        assertTrue(nativeIds(device).contains(laptop.getJSONObject("contentJson").getString("credentialId")));
        assertEquals(3, nativeIds(device).size());
    }

    @Test
    public void aNativeDeletionRequestsASyncThatDeletesTheCloudRecord() throws Exception {
        Device device = new Device(3);
        JSONObject github = device.createPasskey("github.com", "alice", "com.github.android");
        device.createPasskey("example.com", "alice@example.com", "com.android.chrome");
        // Idling before the first sync lets the store's changes reach the summary table before the
        // baseline is taken.
        Device.idle(1500);
        device.sync();
        int requests = SchedulingTest.syncRequests();
        ShadowLog.clear();

        // Deletes the first passkey directly in the native store, outside the passwords app.
        Device.call(device.passkeyStore().getClass(), device.passkeyStore(), "delete",
                github.getString("credentialId"), "github.com");
        Device.idle(1500);

        // After idling, the row is marked localStatus 2 and at least one more sync has been
        // requested.
        assertEquals("2", row("github.com").get("localStatus"));
        assertTrue(SchedulingTest.syncRequests() > requests);
        device.sync();
        // The next sync deletes the record in the cloud and leaves the other passkey normal there.
        assertTrue(ModuleStartTest.log().toString(), ModuleStartTest.log().get(0).contains("deleted=1"));
        assertEquals("deleted", cloudRecord(device, "github.com").optString("status"));
        assertEquals("normal", cloudRecord(device, "example.com").optString("status"));
        assertFalse(nativeIds(device).contains(github.getString("credentialId")));
    }
}
