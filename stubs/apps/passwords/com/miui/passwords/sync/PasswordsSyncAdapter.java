/* Stand-in for the Passwords app's sync adapter of authority miui.autofill: it syncs FIDO credentials. */
package com.miui.passwords.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import standin.host.Hooks;

public class PasswordsSyncAdapter extends AbstractThreadedSyncAdapter {
    public PasswordsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
            SyncResult syncResult) {
        Hooks.call(PasswordsSyncAdapter.class, "onPerformSync", this,
                new Object[] {account, extras, authority, provider, syncResult}, () -> {
                    FidoSyncManager.get().syncFido(account, syncResult);
                    return null;
                });
    }
}
