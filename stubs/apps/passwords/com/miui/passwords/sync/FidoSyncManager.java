/*
 * Stand-in for the Passwords app's FIDO sync steps. Each needs the modern cloud FIDO service,
 * which these devices lack, so each gives up and counts a skipped entry.
 */
package com.miui.passwords.sync;

import android.accounts.Account;
import android.content.SyncResult;
import android.util.Log;

import standin.host.Hooks;

public class FidoSyncManager {
    private static final FidoSyncManager INSTANCE = new FidoSyncManager();

    public static FidoSyncManager get() {
        return INSTANCE;
    }

    void syncFido(Account account, SyncResult result) {
        Log.i("FidoSync", "Syncing FIDO credentials");
        download(account, result);
        upload(account, result);
        expire(account, result);
    }

    void download(Account account, SyncResult result) {
        step("download", "Modern FIDO download unavailable", account, result);
    }

    void upload(Account account, SyncResult result) {
        step("upload", "Modern FIDO upload unavailable", account, result);
    }

    void expire(Account account, SyncResult result) {
        step("expire", "Modern FIDO expiry check unavailable", account, result);
    }

    private void step(String name, String failure, Account account, SyncResult result) {
        Hooks.call(FidoSyncManager.class, name, this, new Object[] {account, result}, () -> {
            Log.w("FidoSync", failure);
            result.stats.numSkippedEntries++;
            return null;
        });
    }
}
