/*
 * Two-way sync between passkey rows in a local content provider and cloud records reached through
 * LegacyPdc, for one account and one MasterKey version at a time. sync first pushes pending local
 * rows (creates, edits, deletions, explicit restores), then pulls cloud changes page by page,
 * applying each to the native passkey store and marking the provider row with an owner hash, cloud
 * id and eTag. Progress lives in private SharedPreferences: a checkpoint, page key and deferred
 * ids per scope, plus pending-create markers that let an interrupted upload be recognised and
 * reconciled on a later run. Local writes are compare-and-set against the row as read, and
 * repeated activity checks abort the run if the account or its sync switches change.
 */
package io.github.zaltaro.hyperpasskeysyncfix;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

final class PasskeyBridge {
    static final String CLOUD = "com.miui.cloudservice", AUTHORITY = "miui.autofill", KEYBOX_ACTION = "com.cloud.action.MICLOUD_KEYBOX";
    static final String KEYBOX_DESCRIPTOR = "com.miui.keybox.IMiCloudKeyBoxService";
    /**
     * Packs two character codes above a low byte of 1: 88 * 0x10000 + 75 * 0x100 + 1 = 5,786,369,
     * sent as the binder transaction code in taVersion.
     */
    static final int TA_VERSION_TRANSACTION = 'X' * 0x10000 + 'K' * 0x100 + 1;
    /**
     * Single provider URI used for every query, insert, update and delete on local passkey rows.
     */
    static final Uri FIDO = Uri.parse("content://" + AUTHORITY + "/fido_credential_summary_record/sync");
    private static final String PREFS_NAME = "xiaomi_legacy_passkey_cursors";
    /**
     * Upper bound on cloud ids kept for a later retry; once exceeded, sync stops advancing the
     * saved checkpoint so the overflowing records are fetched again instead.
     */
    private static final int MAX_DEFERRED = 16;
    /**
     * Column order must match the positional getters in query, which build Local from indices 0 to
     * 12.
     */
    private static final String[] FIELDS = {"_id", "credentialId", "rpId", "fidoUniqueId", "id", "eTag",
        "status", "localStatus", "modificationTime", "extensionStr3", "spaceVersion", "displayName", "packageName"};
    /**
     * Selects rows that still need pushing: unlinked rows (no cloud id) in clean, 0 or updated
     * state, and linked rows that are updated or purged, or deleted without a DELETED/PURGED
     * tombstone status yet. NULL status is tested explicitly because NOT IN on NULL would exclude
     * the row.
     */
    private static final String ANY_PENDING_PROBE = "credentialId IS NOT NULL AND credentialId<>'' AND "
        + "((id IS NULL AND localStatus IN (-1,0,1)) OR (id IS NOT NULL AND "
        + "(localStatus IN (1,3) OR (localStatus=2 AND (status IS NULL OR status NOT IN ('DELETED','PURGED'))))))";
    private static final String MARKER = "extensionStr3";
    /**
     * Limits pending rows to those this owner marked at the current version, or rows never marked
     * and never linked; rows from another account or key version are left alone.
     */
    private static final String PENDING_ROWS = "((" + MARKER + "=? AND spaceVersion=?) OR (" + MARKER + " IS NULL AND id IS NULL)) AND "
        + ANY_PENDING_PROBE;
    /**
     * Compare-and-set guard: an update or delete only matches if the row still has the state,
     * timestamp, eTag and display fields that were read. IFNULL lets null columns match the empty
     * strings rowSelection passes.
     */
    private static final String UNCHANGED = "_id=? AND localStatus=? AND modificationTime=? AND eTag=? AND "
        + "IFNULL(displayName,'')=? AND IFNULL(packageName,'')=?";
    /**
     * Values of the localStatus column; -1 means nothing to push.
     */
    private static final int CLEAN = -1, UPDATED = 1, DELETED = 2, PURGED = 3;
    /**
     * A MasterKey version verified within ten minutes for the same account name is reused, but is
     * still re-verified live before any data is changed.
     */
    private static final long VERSION_CACHE_TTL_MS = 600_000L;
    /**
     * Non-forced activity checks hit the account method and sync settings at most once per 1.5
     * seconds.
     */
    private static final long ACTIVE_CHECK_INTERVAL_MS = 1_500L;
    /**
     * Static so the verified version is shared by every bridge instance in the process; cleared
     * whenever a live verification fails.
     */
    private static volatile CachedMasterKey cachedMasterKey;
    private final Targets targets;
    private final LegacyPdc pdc;
    private final Application context;
    private final ContentResolver resolver;
    private final SharedPreferences cursors;
    /**
     * Cached result of scanning preference keys for "-create-", so pull paths skip create lookups
     * when none exist; refreshed by rememberCreate and forgetCreate.
     */
    private boolean hasPendingCreates;
    /**
     * Elapsed-realtime time of the last successful activity check, read by requireActive for
     * throttling and by sync for the cache age.
     */
    private long lastActiveCheckMs;

    PasskeyBridge(Application context, Targets targets) {
        this.context = context;
        this.targets = targets;
        pdc = targets.pdc();
        resolver = context.getContentResolver();
        cursors = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Seeds the pending-create flag from preferences so markers left by an earlier run are
        // honoured.
        hasPendingCreates = containsPendingCreates(cursors);
    }

    /**
     * Linear scan of all preference keys; only create markers contain "-create-" because owner
     * hashes are hex and the other suffixes differ.
     */
    private static boolean containsPendingCreates(SharedPreferences cursors) {
        for (String key : cursors.getAll().keySet()) {
            if (key.contains("-create-")) return true;
        }
        return false;
    }

    /**
     * Returns true when nothing was ever stored (first run), when any row matches the pending
     * probe, or when the query throws, so a failing provider errs toward syncing; a null cursor
     * yields false.
     */
    static boolean shouldTriggerStartupSync(Context context) {
        if (context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getAll().isEmpty()) return true;
        try (var cursor = context.getContentResolver().query(FIDO, new String[]{"_id"},
                ANY_PENDING_PROBE, null, "_id LIMIT 1")) {
            return cursor != null && cursor.moveToFirst();
        } catch (RuntimeException e) {
            return true;
        }
    }

    Report sync(Account account) throws Exception {
        // Returns null, meaning no work was done, for a missing or inactive account or when the
        // reflectively invoked switch reports false.
        if (account == null || !active(account) || !(boolean) targets.switchEnabled().invoke(null)) return null;
        lastActiveCheckMs = SystemClock.elapsedRealtime();
        // A recently verified MasterKey version is reused, but re-verified before any data is touched.
        CachedMasterKey cached = cachedMasterKey;
        long version;
        boolean keyVerified;
        // Cache hit needs both the same account name and an age under the TTL, e.g. verified at
        // 1,000,000 ms and now at 1,400,000 ms is 400,000 ms old and reused.
        if (cached != null && cached.accountName().equals(account.name)
                && lastActiveCheckMs - cached.verifiedAtMs() < VERSION_CACHE_TTL_MS) {
            version = cached.version();
            keyVerified = false;
        } else {
            version = verifyMasterKeyLive(account);
            if (version <= 0) return null;
            keyVerified = true;
        }
        String owner = accountOwner(account);
        // Scope keys every cursor preference to the owner hash and key version, so a version
        // change starts fresh cursors.
        String scope = owner + "-" + version;
        Report report = new Report();
        List<Local> pending = query(PENDING_ROWS, owner, Long.toString(version));
        report.pending = pending.size();
        // A cached version is checked live only once there is real work; if the live version
        // differs, pending rows are re-read for the new scope.
        if (!pending.isEmpty() && !keyVerified) {
            long checkedVersion = verifyMasterKeyLive(account);
            if (checkedVersion <= 0) return null;
            if (checkedVersion != version) {
                version = checkedVersion;
                scope = owner + "-" + version;
                pending = query(PENDING_ROWS, owner, Long.toString(version));
                report.pending = pending.size();
            }
            keyVerified = true;
        }
        try (NativePasskeys passkeys = new NativePasskeys(context)) {
            // Rows are handled in _id order; one failing row does not stop the rest, but
            // interruption, binder and timeout failures abort the whole run.
            for (Local row : pending) {
                requireActive(account, false);
                try {
                    if (row.removing()) {
                        report.deleted += pushDeletion(account, passkeys, row, version);
                    } else {
                        report.uploaded += pushPasskey(account, passkeys, row, owner, version);
                    }
                } catch (InterruptedException | RemoteException | TimeoutException e) {
                    throw e;
                } catch (LocalConflict e) {
                    report.conflicts++;
                } catch (Exception e) {
                    // Only the first failure per run is logged; later ones just keep the retry
                    // flag set.
                    if (!report.retry) Log.w("XiaomiCloudSyncTest", "Passkey upload failed: " + e.getClass().getSimpleName());
                    report.retry = true;
                }
            }
            // checkpoint is the eTag reached by the last finished pass; checkpointMax carries the
            // highest eTag seen in an unfinished paged pass, defaulting to checkpoint.
            long checkpoint = cursors.getLong(scope, 0), checkpointMax = cursors.getLong(scope + "-max", checkpoint);
            String position = cursors.getString(scope + "-next", null);
            Set<String> savedDeferred = cursors.getStringSet(scope + "-deferred", Set.of());
            Set<String> deferred = new HashSet<>(savedDeferred);
            // Saved deferred ids are pulled before new pages, and a cached version must be
            // confirmed first; any mismatch abandons the run.
            if (!savedDeferred.isEmpty() && !keyVerified) {
                long checkedVersion = verifyMasterKeyLive(account);
                if (checkedVersion <= 0 || checkedVersion != version) return null;
                keyVerified = true;
            }
            for (String id : savedDeferred) {
                requireActive(account, false);
                // Successful ids leave the working set, which is later saved together with the
                // checkpoint.
                if (tryPull(account, passkeys, id, null, owner, version, report)) deferred.remove(id);
            }
            boolean deferredComplete = true;
            // At most ten pages per run; the rest is signalled through report.morePages.
            for (int page = 0; page < 10; page++) {
                requireActive(account, false);
                LegacyPdc.Page packet = pdc.changes(version, checkpoint, position);
                String previous = position;
                report.received += packet.records().size();
                if (!packet.records().isEmpty() && !keyVerified) {
                    long checkedVersion = verifyMasterKeyLive(account);
                    if (checkedVersion <= 0 || checkedVersion != version) return null;
                    keyVerified = true;
                }
                for (LegacyPdc.Record record : packet.records()) {
                    requireActive(account, false);
                    boolean locallyApplied = tryPull(account, passkeys, record.id(), record, owner, version, report);
                    // A failed record is kept for retry while room remains; once the cap blocks a
                    // new id, deferredComplete turns false and no further checkpoint is saved this
                    // run.
                    if (!locallyApplied) {
                        if (deferred.size() >= MAX_DEFERRED && !deferred.contains(record.id())) deferredComplete = false;
                        else deferred.add(record.id());
                    }
                    // Failed records still raise checkpointMax because their ids are either
                    // deferred or the checkpoint is never stored.
                    checkpointMax = Math.max(checkpointMax, record.etag());
                }
                requireActive(account, false);
                position = packet.nextKey();
                // Skips the write only when a single final page changed nothing; e.g. checkpoint
                // 100, one page with no records, no key and the same deferred set.
                if (deferredComplete && (position != null || previous != null || checkpointMax != checkpoint
                        || !deferred.equals(savedDeferred))) {
                    saveCheckpoint(scope, checkpointMax, position, deferred);
                }
                // A null next key ends the pass; saveCheckpoint has then folded checkpointMax into
                // the main checkpoint.
                if (position == null) break;
                // Reassigned every page, so it ends true only when page index 9 still returned a
                // next key and all failures fit the deferred cap.
                report.morePages = deferredComplete && page == 9;
            }
            // With the cap exceeded only the deferred set is stored, leaving the last saved cursor
            // so skipped records are read again.
            if (!deferredComplete) saveDeferred(scope, deferred);
            return report;
        }
    }

    /**
     * Three sources must agree: the keybag's installed version, the KeyBox TEE version and the
     * cloud's MasterKey version. The first two mismatches return 0 to skip quietly; a cloud
     * mismatch throws.
     */
    private long verifyMasterKeyLive(Account account) throws Exception {
        long installed = installedVersion(account);
        if (installed <= 0) {
            cachedMasterKey = null;
            Log.i("XiaomiCloudSyncTest", "Legacy passkey sync skipped: MasterKey not installed");
            return 0;
        }
        if (installed != taVersion()) {
            cachedMasterKey = null;
            Log.i("XiaomiCloudSyncTest", "Legacy passkey sync skipped: TEE MasterKey mismatch");
            return 0;
        }
        if (installed != pdc.masterKeyVersion()) {
            cachedMasterKey = null;
            throw new IOException("Legacy MasterKey preflight did not match");
        }
        cachedMasterKey = new CachedMasterKey(account.name, installed, SystemClock.elapsedRealtime());
        return installed;
    }

    /**
     * Applies one cloud record, fetching it by id when none is supplied (deferred case). Returns
     * true when applied or harmlessly skipped, false when it should be retried.
     */
    private boolean tryPull(Account account, NativePasskeys passkeys, String id, LegacyPdc.Record supplied,
            String owner, long version, Report report) throws Exception {
        try {
            LegacyPdc.Record record = supplied;
            if (record == null) {
                record = pdc.get(id);
                // Guards against the cloud returning a different record for a deferred id.
                if (!id.equals(record.id())) throw new IOException("Deferred cloud record identity mismatch");
            }
            if (record.live()) report.restored += pullPasskey(account, passkeys, record, owner, version);
            else report.deleted += pullDeletion(account, passkeys, record, owner, version);
            return true;
        } catch (InterruptedException | RemoteException | TimeoutException e) {
            throw e;
        } catch (Exception e) {
            if (!report.retry) {
                Log.w("XiaomiCloudSyncTest", "Passkey download failed: " + e.getClass().getSimpleName());
            }
            report.retry = true;
            return false;
        }
    }

    /**
     * Skips the commit when the stored set already equals the new one.
     */
    private void saveDeferred(String scope, Set<String> deferred) throws IOException {
        if (deferred.equals(cursors.getStringSet(scope + "-deferred", Set.of()))) return;
        // Set.copyOf stores an immutable copy, so later changes to the working HashSet cannot
        // alter what was saved.
        if (!cursors.edit().putStringSet(scope + "-deferred", Set.copyOf(deferred)).commit()) {
            throw new IOException("Unable to store deferred cloud records");
        }
    }

    /**
     * Mid-pass, stores the page key and running maximum under "-next" and "-max"; at the end of a
     * pass, stores the maximum as the new checkpoint and removes both, e.g. pages with eTags 120
     * then 140 end with checkpoint 140.
     */
    private void saveCheckpoint(String scope, long maximum, String position, Set<String> deferred) throws IOException {
        SharedPreferences.Editor editor = cursors.edit();
        editor.putStringSet(scope + "-deferred", Set.copyOf(deferred));
        if (position == null) editor.putLong(scope, maximum).remove(scope + "-next").remove(scope + "-max");
        else editor.putString(scope + "-next", position).putLong(scope + "-max", maximum);
        if (!editor.commit()) throw new IOException("Unable to store legacy PDC cursor");
    }

    /**
     * Uploads one local create or edit and returns 1 only when the cloud accepted a new write;
     * matching or reconciled-from-cloud results return 0.
     */
    private int pushPasskey(Account account, NativePasskeys passkeys, Local row, String owner, long version) throws Exception {
        // An updated row still carrying a tombstone status is a local restore of a deleted passkey
        // and goes through restoreExplicitly.
        if (row.state() == UPDATED && row.id() != null && row.hasTombstone()) return restoreExplicitly(account, passkeys, row, owner, version);
        NativePasskeys.Export export = passkeys.export(row.credential(), version);
        // A row whose native credential no longer exists has nothing to upload and stays pending.
        if (export.absent()) return 0;
        if (!export.present()) throw new IOException("Credential could not be exported");
        JSONObject content = export.content();
        LegacyPdc.Record linked = null;
        if (row.id() != null) {
            linked = pdc.get(row.id());
            verifyLink(row, linked, version);
            if (!row.uniqueKey().equals(content.getString("fidoUniqueId")) ||
                    !row.rp().equals(content.getString("rpId"))) throw new IOException("Linked native passkey changed identity");
            if (!linked.live()) throw new LocalConflict("Cloud deletion intersects a local edit");
            // The cloud must be at or ahead of the eTag the row was last synced at.
            if (linked.etag() < row.etag()) throw new IOException("Cloud revision is older than the local checkpoint");
            // Already identical in the cloud, so only the local row is marked clean.
            if (linked.sameCredential(content) && sameDisplay(linked.content(), content)) {
                saveLive(account, row, linked, owner, version);
                return 0;
            }
            // Cloud moved past the local base revision and the contents differ, so both sides
            // edited.
            if (linked.etag() != row.etag()) throw new LocalConflict("Local and cloud passkey edits overlap");
        }
        requireActive(account, true);
        if (!current(row)) throw new IOException("Local passkey changed before upload");
        // The marker is committed before the cloud write, so a run that dies after the write can
        // still recognise the cloud record as its own create.
        if (linked == null) rememberCreate(owner, row, content, version);
        LegacyPdc.Receipt receipt = pdc.write(linked, content);
        if (receipt.conflict() && linked != null) {
            throw new IOException("Cloud revision changed during upload");
        }
        // A conflict on a create means a record already exists, so it is read back by id rather
        // than trusted from the receipt.
        LegacyPdc.Record confirmed = receipt.conflict() ? pdc.get(receipt.record().id()) : receipt.record();
        if (!receipt.record().id().equals(confirmed.id())) throw new IOException("Cloud readback returned a different record");
        if (!confirmed.live() && receipt.conflict()) {
            throw new LocalConflict("Cloud deletion intersects an unconfirmed create");
        }
        verifyWritten(confirmed, content, version);
        // The existing record differs in display fields from the local content; the stored
        // fingerprint of what was first sent decides which side changed.
        if (receipt.conflict() && !sameDisplay(confirmed.content(), content)) {
            String sentFingerprint = cursors.getString(createKey(owner, row.credential()) + "-display", null);
            requireActive(account, true);
            if (!current(row)) throw new IOException("Local passkey changed during create reconciliation");
            // Local display is unchanged since the send, so the cloud edit wins and is written
            // into the native store.
            if (displayFingerprint(content).equals(sentFingerprint)) {
                passkeys.restore(confirmed, version);
                saveLive(account, row, confirmed, owner, version);
                return 0;
            }
            // If neither side still matches the sent fingerprint, both changed and the create is
            // reported as a conflict.
            if (!displayFingerprint(confirmed.content()).equals(sentFingerprint)) {
                throw new LocalConflict("Unconfirmed create has competing display edits");
            }
            // Cloud still matches what was sent, so the newer local display is written over the
            // confirmed record.
            receipt = pdc.write(confirmed, content);
            if (receipt.conflict()) throw new IOException("Cloud revision changed during create reconciliation");
            LegacyPdc.Record reconciled = receipt.record();
            verifyWritten(reconciled, content, version);
            linked = confirmed;
            confirmed = reconciled;
        }
        if ((!receipt.conflict() && !content.getString("origin").equals(confirmed.content().getString("origin"))) ||
                linked != null && !linked.id().equals(confirmed.id())) throw new IOException("Legacy passkey write mismatch");
        if (!sameDisplay(confirmed.content(), content)) throw new IOException("Cloud did not confirm passkey display fields");
        saveLive(account, row, confirmed, owner, version);
        // Reconciliation replaces receipt with a non-conflicting one, so that path also returns 1.
        return receipt.conflict() ? 0 : 1;
    }

    /**
     * A cloud record already deleted is restored only if its eTag still equals the row's base
     * eTag; the now-live record is then pulled to refresh the row and native store.
     */
    private int restoreExplicitly(Account account, NativePasskeys passkeys, Local local, String owner, long version) throws Exception {
        LegacyPdc.Record record = pdc.get(local.id());
        verifyLink(local, record, version);
        if (!record.live()) {
            requireActive(account, true);
            if (record.etag() != local.etag()) throw new LocalConflict("Pending local restore conflicts with cloud revision");
            if (!current(local)) throw new IOException("Local passkey changed before restore");
            LegacyPdc.Receipt receipt = pdc.restore(record);
            if (receipt.conflict()) throw new IOException("Legacy passkey restore conflict");
            record = receipt.record();
            verifyLink(local, record, version);
        }
        if (!record.live()) throw new IOException("Legacy passkey restore could not be verified");
        return pullPasskey(account, passkeys, record, owner, version);
    }

    /**
     * Deletes the cloud record if still live and unchanged since the row's eTag, then removes the
     * native credential and writes the local tombstone. Returns 1 even when the cloud was already
     * deleted.
     */
    private int pushDeletion(Account account, NativePasskeys passkeys, Local local, long version) throws Exception {
        LegacyPdc.Record record = pdc.get(local.id());
        verifyLink(local, record, version);
        if (record.live()) {
            requireActive(account, true);
            if (record.etag() != local.etag()) throw new LocalConflict("Pending local deletion conflicts with cloud revision");
            if (!current(local)) throw new IOException("Local passkey changed before cloud deletion");
            LegacyPdc.Receipt receipt = pdc.delete(record);
            if (receipt.conflict()) throw new IOException("Legacy passkey deletion conflict");
            record = receipt.record();
            verifyLink(local, record, version);
        }
        if (record.live()) throw new IOException("Legacy passkey deletion could not be verified");
        deleteNative(account, passkeys, local, version);
        saveTombstone(account, local, record);
        return 1;
    }

    /**
     * Applies a live cloud record locally; returns 1 when the native store was written, 0 when it
     * already matched or the record was skipped.
     */
    private int pullPasskey(Account account, NativePasskeys passkeys,
            LegacyPdc.Record record, String owner, long version) throws Exception {
        NativePasskeys.validate(record.content(), version);
        if (!record.uniqueKey().equals(record.content().getString("fidoUniqueId"))) {
            throw new IOException("Legacy passkey cloud identity mismatch");
        }
        Local local = single("credentialId=?", record.credentialId());
        String create = hasPendingCreates ? cursors.getString(createKey(owner, record.credentialId()), null) : null;
        // The record is this device's own unconfirmed create at this version, but the passkey is
        // gone locally (no row or an unlinked removing row).
        if (create != null && create.equals(version + ":" + record.uniqueKey()) &&
                (local == null || local.id() == null && local.removing())) {
            // Without a local row, the removal must have been recorded by noteNativeRemoval; the
            // cloud copy is deleted only if it is unchanged since being read.
            if (local != null || cursors.getBoolean(removedKey(owner, record.credentialId()), false)) {
                requireActive(account, true);
                LegacyPdc.Record confirmed = pdc.get(record.id());
                if (confirmed.live() && confirmed.etag() == record.etag() &&
                        confirmed.sameCredential(record.content()) && (local == null || current(local))) {
                    LegacyPdc.Receipt receipt = pdc.delete(confirmed);
                    if (!receipt.conflict() && !receipt.record().live() &&
                            confirmed.uniqueKey().equals(receipt.record().uniqueKey())) {
                        forgetCreate(owner, record.credentialId(), version, record.uniqueKey());
                        return 0;
                    }
                }
            }
            // Also thrown when nothing proves a removal, keeping the record deferred instead of
            // re-creating a passkey the user may have removed.
            throw new IOException("Unresolved local create or removal");
        }
        if (local != null) {
            // Rows owned by another scope or linked to a different cloud id are never overwritten.
            if (!eligible(local, owner, version) || local.id() != null && !local.id().equals(record.id())) return 0;
            // Local is already at or beyond this revision; a leftover create marker for the same
            // unique key is cleared.
            if (local.id() != null && local.etag() >= record.etag()) {
                if (create != null && record.uniqueKey().equals(local.uniqueKey())) {
                    forgetCreate(owner, local.credential(), version, record.uniqueKey());
                }
                return 0;
            }
            // Pending local purges, deletions and updates without a tombstone are left for the
            // push phase; tombstoned rows fall through so a newer live cloud record restores them.
            if (local.state() == PURGED || local.state() == DELETED && !local.hasTombstone() ||
                    local.state() == UPDATED && !local.hasTombstone()) return 0;
        }
        NativePasskeys.Export export = passkeys.export(record.credentialId(), version);
        if (export.present() && !record.sameCredential(export.content())) {
            throw new IOException("Local and cloud passkey identities differ");
        }
        // Export must report present or absent; any third outcome aborts rather than risk writing
        // over an unknown credential.
        if (!export.present() && !export.absent()) throw new IOException("Unable to check native credential presence");
        boolean differentDisplay = !export.present() ||
                !sameDisplay(record.content(), export.content());
        // An unlinked row with a pending create and its own native display differs: the local edit
        // is kept and left for the push.
        if (differentDisplay && local != null && local.id() == null && create != null && export.present()) return 0;
        if (differentDisplay) {
            requireActive(account, true);
            // Re-reads before writing natively; a row that appeared or changed since the read
            // aborts the pull.
            if (local == null ? single("credentialId=?", record.credentialId()) != null : !current(local)) {
                throw new IOException("Local passkey changed during pull");
            }
            passkeys.restore(record, version);
        }
        saveLive(account, local, record, owner, version);
        return differentDisplay ? 1 : 0;
    }

    /**
     * Applies a cloud deletion to the row linked by owner and cloud id, returning 1 when a native
     * credential was removed and tombstoned.
     */
    private int pullDeletion(Account account, NativePasskeys passkeys, LegacyPdc.Record record, String owner, long version) throws Exception {
        Local local = single(MARKER + "=? AND id=?", owner, record.id());
        if (local == null) {
            String create = record.credentialId();
            // Unlinked case: the deletion hits this device's own pending create; it is accepted
            // only if the passkey was also removed locally.
            if (hasPendingCreates && !create.isEmpty() && (version + ":" + record.uniqueKey()).equals(cursors.getString(createKey(owner, create), null))) {
                Local unlinked = single("credentialId=?", create);
                if (unlinked == null ? !cursors.getBoolean(removedKey(owner, create), false)
                        : unlinked.id() != null || !eligible(unlinked, owner, version) || !unlinked.removing()) {
                    throw new IOException("Cloud deletion intersects an unconfirmed local create");
                }
                requireActive(account, true);
                forgetCreate(owner, create, version, record.uniqueKey());
            }
            return 0;
        }
        // Ignores revisions not newer than the row's eTag and rows outside this scope.
        if (!eligible(local, owner, version) || local.etag() >= record.etag()) return 0;
        // A pending local edit is kept; the push phase then sees the dead cloud record and reports
        // a conflict.
        if (local.state() == UPDATED) return 0;
        verifyLink(local, record, version);
        requireActive(account, true);
        deleteNative(account, passkeys, local, version);
        saveTombstone(account, local, record);
        return 1;
    }

    /**
     * Missing native credential counts as already deleted; otherwise its unique key and RP id must
     * match the row before deletion.
     */
    private void deleteNative(Account account, NativePasskeys passkeys, Local local, long version) throws Exception {
        NativePasskeys.Export current = passkeys.export(local.credential(), version);
        if (current.absent()) return;
        if (!current.present() || !local.uniqueKey().equals(current.content().getString("fidoUniqueId")) ||
                !local.rp().equals(current.content().getString("rpId"))) {
            throw new IOException("Local passkey deletion identity check failed");
        }
        requireActive(account, false);
        if (!current(local)) throw new IOException("Local passkey changed during deletion");
        passkeys.delete(local.credential(), local.rp());
    }

    /**
     * Marks the row clean and linked to the cloud record, inserting a new row when none existed,
     * then clears any matching create marker.
     */
    private void saveLive(Account account, Local local, LegacyPdc.Record record, String owner, long version) throws Exception {
        requireActive(account, false);
        ContentValues row = new ContentValues();
        row.put(MARKER, owner);
        row.put("id", record.id());
        row.put("eTag", record.etag());
        row.put("status", "NORMAL");
        row.put("credentialId", record.credentialId());
        row.put("fidoUniqueId", record.uniqueKey());
        row.put("rpId", record.content().getString("rpId"));
        row.put("displayName", record.content().optString("displayName"));
        row.put("packageName", record.content().optString("packageName"));
        row.put("spaceVersion", version);
        row.put("exchangeStatus", 0);
        row.put("retryTimes", 0);
        row.put("localStatus", CLEAN);
        if (local == null) {
            // Insert is refused if a row with the same credential id appeared since the caller's
            // read.
            if (single("credentialId=?", record.credentialId()) != null) {
                throw new IOException("Local passkey appeared during restore");
            }
            row.put("accountUUID", UUID.randomUUID().toString());
            row.put("creationTime", record.created());
            row.put("modificationTime", record.modified());
            row.put("lastUsedTime", 0);
            if (resolver.insert(FIDO, row) == null) throw new IOException("Unable to register restored passkey");
        } else {
            updateIfUnchanged(local, row);
        }
        forgetCreate(owner, record.credentialId(), version, record.uniqueKey());
    }

    /**
     * Purged rows are removed entirely; others keep a DELETED row recording the cloud eTag and
     * status.
     */
    private void saveTombstone(Account account, Local local, LegacyPdc.Record cloud) throws Exception {
        requireActive(account, false);
        if (local.state() == PURGED) {
            if (resolver.delete(FIDO, UNCHANGED, rowSelection(local)) != 1) throw new IOException("Local passkey changed during purge");
            return;
        }
        ContentValues row = new ContentValues();
        row.put("eTag", cloud.etag());
        // Only the lowercase cloud status "purged" maps to PURGED; any other value becomes
        // DELETED.
        row.put("status", "purged".equals(cloud.status()) ? "PURGED" : "DELETED");
        row.put("localStatus", DELETED);
        updateIfUnchanged(local, row);
    }

    /**
     * Exactly one matching row is required; zero means the row changed or vanished since it was
     * read.
     */
    private void updateIfUnchanged(Local expected, ContentValues values) throws IOException {
        if (resolver.update(FIDO, values, UNCHANGED, rowSelection(expected)) != 1) {
            throw new IOException("Local passkey changed during reconciliation");
        }
    }

    /**
     * Order matches the six placeholders in UNCHANGED; nulls become empty strings to match its
     * IFNULL.
     */
    private static String[] rowSelection(Local local) {
        return new String[]{Long.toString(local.row()), Integer.toString(local.state()), Long.toString(local.modified()),
            Long.toString(local.etag()), local.displayName() == null ? "" : local.displayName(),
            local.packageName() != null ? local.packageName() : ""};
    }

    /**
     * Rows come back sorted by _id; a null cursor is treated as an unavailable provider.
     */
    private List<Local> query(String selection, String... arguments) throws IOException {
        List<Local> rows = new ArrayList<>();
        try (var cursor = resolver.query(FIDO, FIELDS, selection, arguments, "_id")) {
            if (cursor == null) throw new IOException("Local passkey provider unavailable");
            while (cursor.moveToNext()) rows.add(new Local(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getLong(5), cursor.getString(6), cursor.getInt(7),
                    cursor.getLong(8), cursor.getString(9), cursor.getLong(10), cursor.getString(11), cursor.getString(12)));
        }
        return rows;
    }

    /**
     * More than one match is an error, since credential ids and cloud ids are expected to identify
     * a single row.
     */
    private Local single(String selection, String... arguments) throws IOException {
        List<Local> rows = query(selection, arguments);
        if (rows.size() > 1) throw new IOException("Ambiguous local passkey identity");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Record equality compares every selected column, so any change since the read, including a
     * deleted row (null), returns false.
     */
    private boolean current(Local expected) throws IOException {
        return expected.equals(single("_id=?", Long.toString(expected.row())));
    }

    /**
     * Either marked by this owner at this version, or never marked and never linked; rows with an
     * empty credential id never qualify.
     */
    private static boolean eligible(Local row, String owner, long version) {
        return row.credential() != null && !row.credential().isEmpty() &&
                (owner.equals(row.owner()) && row.version() == version || row.owner() == null && row.id() == null);
    }

    private static void verifyLink(Local local, LegacyPdc.Record remote, long version) throws Exception {
        if (!local.id().equals(remote.id()) || !local.uniqueKey().equals(remote.uniqueKey())) {
            throw new IOException("Legacy passkey record link mismatch");
        }
        // Deleted cloud records with no credential id carry no content to validate, so only the id
        // and unique key are compared.
        if (!remote.live() && remote.credentialId().isEmpty()) return;
        NativePasskeys.validate(remote.content(), version);
        if (!local.credential().equals(remote.credentialId()) || !local.rp().equals(remote.content().getString("rpId"))) {
            throw new IOException("Legacy passkey linked credential mismatch");
        }
    }

    private static void verifyWritten(LegacyPdc.Record record, JSONObject content, long version) throws Exception {
        if (!record.live() || !record.sameCredential(content)) throw new IOException("Legacy passkey write could not be verified");
        NativePasskeys.validate(record.content(), version);
    }

    /**
     * optString yields "" for missing keys, so a missing and an empty field compare equal.
     */
    private static boolean sameDisplay(JSONObject left, JSONObject right) {
        return left.optString("displayName").equals(right.optString("displayName")) &&
                left.optString("packageName").equals(right.optString("packageName"));
    }

    /**
     * The length prefix keeps the boundary unambiguous: name "ab" with package "c" hashes "2:abc",
     * name "a" with package "bc" hashes "1:abc".
     */
    private static String displayFingerprint(JSONObject content) throws Exception {
        String display = content.optString("displayName");
        return digest(display.length() + ":" + display + content.optString("packageName"));
    }

    /**
     * Asks the keybag service by raw binder transaction 4 for the account's key info, parsed with
     * a reflectively obtained creator; a null result is reported as version 0.
     */
    private long installedVersion(Account account) throws Exception {
        Parcelable.Creator<?> creator = (Parcelable.Creator<?>) targets.keyInfoCreator().get(null);
        try (BoundService service = new BoundService(context, "com.miui.cloudservice.MICLOUD_KEYBAG", CLOUD)) {
            IBinder binder = service.binder();
            Parcel request = Parcel.obtain(binder), response = Parcel.obtain();
            try {
                request.writeInterfaceToken("com.xiaomi.micloudkeybag.IMiCloudKeyBagService");
                request.writeTypedObject(account, 0);
                // transact returns false when the code is not handled, treated as the lookup being
                // unavailable.
                if (!binder.transact(4, request, response, 0)) throw new IOException("Legacy installed MasterKey lookup unavailable");
                // Rethrows any exception written by the remote side before the payload is read.
                response.readException();
                Object info = response.readTypedObject(creator);
                return info == null ? 0 : targets.keyInfoVersion().getLong(info);
            } finally {
                request.recycle();
                response.recycle();
            }
        }
    }

    /**
     * Reads one long version from the KeyBox service through the packed transaction code.
     */
    private long taVersion() throws Exception {
        try (BoundService service = new BoundService(context, KEYBOX_ACTION, CLOUD)) {
            IBinder binder = service.binder();
            Parcel request = Parcel.obtain(binder), response = Parcel.obtain();
            try {
                request.writeInterfaceToken(KEYBOX_DESCRIPTOR);
                if (!binder.transact(TA_VERSION_TRANSACTION, request, response, 0)) {
                    throw new IOException("Signed KeyBox version service unavailable");
                }
                response.readException();
                return response.readLong();
            } finally {
                request.recycle();
                response.recycle();
            }
        }
    }

    /**
     * Active means the account is still the one the reflective lookup returns and both the global
     * and per-authority auto-sync settings are on.
     */
    private boolean active(Account account) throws Exception {
        return account.equals(targets.account().invoke(null, context)) && ContentResolver.getMasterSyncAutomatically() &&
                ContentResolver.getSyncAutomatically(account, AUTHORITY);
    }

    /**
     * Interruption is checked on every call; the slower account and settings check is throttled
     * unless forced, and callers force it before each cloud, native or destructive step.
     */
    private void requireActive(Account account, boolean forceBinderCheck) throws Exception {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Legacy passkey sync interrupted");
        long now = SystemClock.elapsedRealtime();
        if (!forceBinderCheck && now - lastActiveCheckMs < ACTIVE_CHECK_INTERVAL_MS) return;
        if (!active(account)) throw new IOException("Legacy passkey sync cancelled");
        lastActiveCheckMs = now;
    }

    /**
     * Clears the marker, its display fingerprint and removal flag only if the marker still names
     * this version and unique key, then rescans for other pending creates.
     */
    private void forgetCreate(String owner, String credential, long version, String uniqueKey) throws Exception {
        if (!hasPendingCreates) return;
        String key = createKey(owner, credential);
        if ((version + ":" + uniqueKey).equals(cursors.getString(key, null))) {
            if (!cursors.edit().remove(key).remove(key + "-display").remove(removedKey(owner, credential)).commit()) {
                throw new IOException("Unable to clear confirmed cloud create");
            }
            hasPendingCreates = containsPendingCreates(cursors);
        }
    }

    /**
     * Idempotent for the same identity, so a retried create keeps the display fingerprint from its
     * first attempt; a different stored identity aborts the upload.
     */
    private void rememberCreate(String owner, Local local, JSONObject content, long version) throws Exception {
        String key = createKey(owner, local.credential());
        String expected = version + ":" + content.getString("fidoUniqueId");
        String stored = cursors.getString(key, null);
        if (stored != null && !stored.equals(expected)) throw new IOException("Pending create identity changed");
        if (stored == null && !cursors.edit()
                .putString(key, expected)
                .putString(key + "-display", displayFingerprint(content))
                .commit()) throw new IOException("Unable to persist pending cloud create");
        if (stored == null) hasPendingCreates = true;
    }

    /**
     * Flags removed native credentials that have a pending create marker for this account; pull
     * paths use the flag to delete the orphaned cloud copy instead of restoring it.
     */
    static void noteNativeRemoval(Context context, Account account, List<String> credentialIds) throws Exception {
        SharedPreferences cursors = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!containsPendingCreates(cursors)) return;
        String owner = accountOwner(account);
        var editor = cursors.edit();
        boolean changed = false;
        for (String credential : credentialIds) {
            if (credential != null && cursors.contains(createKey(owner, credential))) {
                editor.putBoolean(removedKey(owner, credential), true);
                changed = true;
            }
        }
        if (changed && !editor.commit()) throw new IOException("Unable to record native removal");
    }

    /**
     * Credential ids are hashed, so each key has a fixed 64-hex-character suffix.
     */
    private static String createKey(String owner, String credential) throws Exception {
        return owner + "-create-" + digest(credential);
    }

    private static String removedKey(String owner, String credential) throws Exception {
        return owner + "-removed-" + digest(credential);
    }

    /**
     * The newline separates type from name so different pairs cannot join to the same input; the
     * hash becomes the owner marker stored in rows and key prefixes.
     */
    private static String accountOwner(Account account) throws Exception {
        return "legacy11-" + digest(account.type + "\n" + account.name);
    }

    /**
     * Lowercase hex of SHA-256 over the UTF-8 bytes.
     */
    private static String digest(String value) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Extras for a sync request, with a flag that marks the request as coming from this bridge.
     */
    static Bundle syncExtras() {
        Bundle extras = new Bundle();
        extras.putString("syncType", "fidoChanged");
        extras.putBoolean("xiaomiLegacyPasskeyBridge", true);
        return extras;
    }

    /**
     * Counters returned by sync; retry is set on any failure that should cause another attempt.
     */
    static final class Report {
        int received, uploaded, restored, deleted, conflicts, pending;
        boolean morePages, retry;
    }

    /**
     * Marks overlapping local and cloud changes, counted in Report.conflicts rather than retried.
     */
    private static final class LocalConflict extends IOException {
        LocalConflict(String message) { super(message); }
    }

    /**
     * One provider row in FIELDS order; state holds localStatus and status holds the tombstone
     * text.
     */
    private record Local(long row, String credential, String rp, String uniqueKey, String id, long etag,
                         String status, int state, long modified, String owner, long version,
                         String displayName, String packageName) {
        boolean removing() { return state == DELETED || state == PURGED; }
        boolean hasTombstone() { return "DELETED".equals(status) || "PURGED".equals(status); }
    }

    private record CachedMasterKey(String accountName, long version, long verifiedAtMs) {}

    /**
     * Reflective handles supplied by the caller: the current-account lookup, the sync switch, and
     * the key-info creator and version fields read in installedVersion.
     */
    record Targets(Method account, Method switchEnabled, LegacyPdc pdc,
                   Field keyInfoCreator, Field keyInfoVersion) {}
}
