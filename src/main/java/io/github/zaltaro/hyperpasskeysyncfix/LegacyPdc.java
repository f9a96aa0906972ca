/*
 * Client for a remote store of "fido" passkey records. It sends requests through a reflected
 * static method and reads the response's success flag and data through two reflected fields. Index
 * queries give the current space version and pages of changed records. Single-record calls create,
 * update, delete or restore records, using the stored eTag for concurrency and returning a
 * `Receipt` that flags server conflicts. Every record that comes back is validated by `parse`.
 */
package io.github.zaltaro.hyperpasskeysyncfix;

import android.net.Uri;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

final class LegacyPdc {
    private static final String RECORDS =
            "https://pdc.micloud.xiaomi.net/mic/pdc/v4.1/apps/miuiautofill/spaces/default/records";
    private final Method request;
    private final Field success;
    private final Field data;

    LegacyPdc(Method request, Field success, Field data) {
        this.request = request;
        this.success = success;
        this.data = data;
    }

    long masterKeyVersion() throws Exception {
        // A reverse scan limited to one entry, running from the maximum key down to zero, returns
        // the highest-keyed record in index "B".
        var low = bound(Long.MAX_VALUE, Long.MAX_VALUE);
        var high = bound(0, 0);
        var records = index("B", low, high, true, 1).getJSONArray("records");
        if (records.length() == 0) return 0;
        var record = records.getJSONObject(0);
        // Only a live "spaceVersion" record yields a version; any other first record gives 0, the
        // same as an empty index.
        return "spaceVersion".equals(record.getString("type")) &&
                "normal".equals(record.getString("status"))
                ? record.getJSONObject("contentJson").getLong("spaceVersion") : 0;
    }

    Page changes(long spaceVersion, long etag, String key) throws Exception {
        // The first page starts just past the known eTag; for example, etag 41 with spaceVersion 3
        // begins at {"_eTag":42,"spaceVersion":3}. Later pages resume from the server's key.
        var low = key == null ? bound(etag + 1, spaceVersion) : key;
        // Both bounds use the same `spaceVersion`, so only records of that version are listed.
        var high = bound(Long.MAX_VALUE, spaceVersion);
        var response = index("C", low, high, false, 200);
        var records = response.getJSONArray("records");
        var result = new ArrayList<Record>(records.length());
        for (int i = 0; i < records.length(); i++) result.add(parse(records.getJSONObject(i)));
        // A null `next` marks the last page.
        var next = response.getBoolean("hasMore") ? response.getString("beginKey") : null;
        // A continuation key that is empty or unchanged would loop forever.
        if (next != null && (next.isEmpty() || next.equals(low))) {
            throw new IOException("Legacy PDC cursor did not advance");
        }
        return new Page(result, next);
    }

    LegacyPdc.Record get(String id) throws Exception {
        return parse(send(path(id), new HashMap<>(), true).getJSONObject("record"));
    }

    LegacyPdc.Receipt write(LegacyPdc.Record stored, JSONObject content) throws Exception {
        // `content` must contain "fidoUniqueId", since `getString` throws if it is missing.
        var record = new JSONObject()
                .put("type", "fido")
                .put("status", "normal")
                .put("uniqueKey", content.getString("fidoUniqueId"))
                .put("contentJson", content);
        var params = new HashMap<String, String>(4);
        // With no stored record, the request creates one at the collection URL. Otherwise it
        // updates that id, and the stored eTag lets the server detect a concurrent change.
        if (stored != null) {
            record.put("id", stored.id);
            params.put("eTag", Long.toString(stored.etag));
        }
        params.put("record", record.toString());
        return receipt(send(stored == null ? RECORDS : path(stored.id) + "/update", params, false));
    }

    LegacyPdc.Receipt delete(LegacyPdc.Record stored) throws Exception {
        return changeStatus(stored, "delete");
    }

    LegacyPdc.Receipt restore(LegacyPdc.Record stored) throws Exception {
        return changeStatus(stored, "restore");
    }

    /**
     * `stored` must be non-null. The status word becomes the last path segment, for example
     * ".../{id}/delete".
     */
    private LegacyPdc.Receipt changeStatus(LegacyPdc.Record stored, String status) throws Exception {
        var params = new HashMap<String, String>(4);
        params.put("type", "fido");
        params.put("id", stored.id);
        params.put("eTag", Long.toString(stored.etag));
        return receipt(send(path(stored.id) + "/" + status, params, false));
    }

    private JSONObject index(String name, String low, String high, boolean reverse, int limit)
            throws Exception {
        var params = new HashMap<String, String>(8);
        params.put("indexName", name);
        params.put("beginKey", low);
        params.put("endKey", high);
        params.put("isReverse", Boolean.toString(reverse));
        params.put("limit", Integer.toString(limit));
        return send(RECORDS + "/index", params, true);
    }

    private JSONObject send(String url, HashMap<String, String> params, boolean get) throws Exception {
        Object response;
        try {
            // A null receiver means the reflected method must be static and accept (url, params,
            // isGet).
            response = request.invoke(null, url, params, get);
        } catch (InvocationTargetException e) {
            // Rethrows the target's own exception. An `Error` cause stays wrapped.
            if (e.getCause() instanceof Exception cause) throw cause;
            throw e;
        }
        // A null response, a false success flag or data that is not a `JSONObject` all end in the
        // `IOException` below.
        if (response != null && success.getBoolean(response)) {
            if (data.get(response) instanceof JSONObject result) return result;
        }
        throw new IOException("Legacy PDC request failed");
    }

    // Index key as the PDC record index expects it.
    private static String bound(long etag, long spaceVersion) throws Exception {
        return new JSONObject()
                .put("_eTag", etag)
                .put("spaceVersion", spaceVersion)
                .toString();
    }

    private static String path(String id) {
        // Encoding the id keeps characters such as '/' from changing the URL path.
        return RECORDS + "/" + Uri.encode(id);
    }

    private static LegacyPdc.Receipt receipt(JSONObject json) throws Exception {
        // With "none", the returned record is the written one. For the three known conflict kinds,
        // the server's conflicting record comes back with `conflict` set. Any other value is an
        // error.
        return switch (json.getString("conflictType")) {
            case "none" -> new LegacyPdc.Receipt(parse(json.getJSONObject("record")), false);
            case "uniqueKey", "id", "eTag" -> new LegacyPdc.Receipt(parse(json.getJSONObject("conflictRecord")), true);
            default -> throw new IOException("Unexpected legacy PDC receipt");
        };
    }

    private static LegacyPdc.Record parse(JSONObject json) throws Exception {
        var id = json.getString("id");
        var uniqueKey = json.optString("uniqueKey");
        var status = json.getString("status");
        var etag = json.getLong("eTag");
        // Rejects non-fido types, an empty id, eTag 0 or below and any status other than normal,
        // deleted or purged. A missing uniqueKey becomes an empty string, and content may be null.
        if (!"fido".equals(json.getString("type")) || id.isEmpty() || etag <= 0 ||
                !List.of("normal", "deleted", "purged").contains(status)) {
            throw new IOException("Unexpected legacy passkey record");
        }
        return new LegacyPdc.Record(
                id,
                uniqueKey,
                etag,
                status,
                json.optJSONObject("contentJson"),
                json.optLong("creationTime", 0),
                json.optLong("modificationTime", 0));
    }

    record Page(List<LegacyPdc.Record> records, String nextKey) {}

    record Receipt(LegacyPdc.Record record, boolean conflict) {}

    record Record(
            String id,
            String uniqueKey,
            long etag,
            String status,
            JSONObject content,
            long created,
            long modified
    ) {
        /**
         * Deleted and purged records both count as not live.
         */
        boolean live() {
            return "normal".equals(status);
        }

        String credentialId() {
            return content == null ? "" : content.optString("credentialId");
        }

        /**
         * A record without content never matches, because the `content != null` check fails even
         * when `credentialId()` returns "" on both sides.
         */
        boolean sameCredential(JSONObject remote) {
            return uniqueKey.equals(remote.optString("fidoUniqueId")) &&
                    credentialId().equals(remote.optString("credentialId")) &&
                    content != null && content.optString("rpId").equals(remote.optString("rpId"));
        }
    }
}
