/*
 * Stand-in for Xiaomi's cloud record store (PDC) of the autofill space: records in memory, reached
 * only through the stand-in passwords app's request method, no network. Index "B" lists the
 * space-version records and index "C" the fido records, both keyed by (spaceVersion, eTag) and read
 * forwards or in reverse between two keys with a limit and hasMore/beginKey paging. Records are
 * created, read, updated, deleted and restored with eTag checks; a stale eTag or a taken unique key
 * answers with the conflicting record.
 */
package standin.cloud;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PdcServer {
    public static final String RECORDS =
            "https://pdc.micloud.xiaomi.net/mic/pdc/v4.1/apps/miuiautofill/spaces/default/records";
    private static volatile PdcServer current = new PdcServer();
    private final Map<String, JSONObject> records = new LinkedHashMap<>();
    private long spaceVersion;
    private long lastETag;
    private int lastId;

    /** Starts an empty cloud, as for a new account. */
    public static PdcServer reset() {
        current = new PdcServer();
        return current;
    }

    public static PdcServer current() {
        return current;
    }

    /** The response data of one request, or null when it fails. */
    public static JSONObject handle(String url, Map<String, String> params, boolean get, String token) {
        if (token == null || !url.startsWith(RECORDS)) return null;
        try {
            // A copy, as a response read off the network would be.
            JSONObject data = current.serve(url.substring(RECORDS.length()), params, get);
            return data == null ? null : new JSONObject(data.toString());
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    /** Rolls the space over to a new MasterKey version, as a key reset does. */
    public synchronized void setSpaceVersion(long version) throws JSONException {
        spaceVersion = version;
        JSONObject record = new JSONObject().put("id", "spaceVersion").put("type", "spaceVersion")
                .put("status", "normal").put("contentJson", new JSONObject().put("spaceVersion", version));
        records.put("spaceVersion", stamp(record));
    }

    public synchronized List<JSONObject> records() {
        return new ArrayList<>(records.values());
    }

    private synchronized JSONObject serve(String path, Map<String, String> params, boolean get) throws JSONException {
        if (path.equals("/index") && get) return index(params);
        if (path.isEmpty() && !get) return create(new JSONObject(params.get("record")));
        String[] parts = path.split("/");
        JSONObject stored = parts.length > 1 ? records.get(Uri.decode(parts[1])) : null;
        if (stored == null || !"fido".equals(stored.getString("type"))) return null;
        if (parts.length == 2 && get) return new JSONObject().put("record", stored);
        if (parts.length != 3 || get) return null;
        if (Long.parseLong(params.get("eTag")) != stored.getLong("eTag")) return conflict("eTag", stored);
        switch (parts[2]) {
            case "update" -> stored.put("contentJson", new JSONObject(params.get("record")).getJSONObject("contentJson"))
                    .put("status", "normal");
            case "delete" -> stored.put("status", "deleted");
            case "restore" -> stored.put("status", "normal");
            default -> {
                return null;
            }
        }
        return new JSONObject().put("conflictType", "none").put("record", stamp(stored));
    }

    private JSONObject create(JSONObject record) throws JSONException {
        for (JSONObject stored : records.values()) {
            if (record.getString("uniqueKey").equals(stored.optString("uniqueKey"))) return conflict("uniqueKey", stored);
        }
        record.put("id", "pdc-" + ++lastId).put("creationTime", System.currentTimeMillis());
        records.put(record.getString("id"), stamp(record));
        return new JSONObject().put("conflictType", "none").put("record", record);
    }

    private JSONObject index(Map<String, String> params) throws JSONException {
        String type = switch (params.get("indexName")) {
            case "B" -> "spaceVersion";
            case "C" -> "fido";
            default -> throw new JSONException("Unknown index");
        };
        boolean reverse = Boolean.parseBoolean(params.get("isReverse"));
        JSONObject begin = new JSONObject(params.get("beginKey")), end = new JSONObject(params.get("endKey"));
        JSONObject low = reverse ? end : begin, high = reverse ? begin : end;
        Comparator<JSONObject> order = Comparator.comparingLong((JSONObject key) -> key.optLong("spaceVersion"))
                .thenComparingLong(key -> key.has("_eTag") ? key.optLong("_eTag") : key.optLong("eTag"));
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject record : records.values()) {
            if (type.equals(record.getString("type")) && order.compare(record, low) >= 0
                    && order.compare(record, high) <= 0) hits.add(record);
        }
        hits.sort(reverse ? order.reversed() : order);
        int limit = Integer.parseInt(params.get("limit"));
        JSONObject page = new JSONObject().put("records", new JSONArray(hits.subList(0, Math.min(limit, hits.size()))))
                .put("hasMore", hits.size() > limit);
        if (hits.size() > limit) {
            JSONObject next = hits.get(limit);
            page.put("beginKey", new JSONObject().put("_eTag", next.getLong("eTag"))
                    .put("spaceVersion", next.getLong("spaceVersion")).toString());
        }
        return page;
    }

    /** Gives the record a new eTag in the current space version. */
    private JSONObject stamp(JSONObject record) throws JSONException {
        return record.put("eTag", ++lastETag).put("spaceVersion", spaceVersion)
                .put("modificationTime", System.currentTimeMillis());
    }

    private static JSONObject conflict(String kind, JSONObject stored) throws JSONException {
        return new JSONObject().put("conflictType", kind).put("conflictRecord", stored);
    }
}
