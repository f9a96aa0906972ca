/* Stand-in for the Passwords app's passkey sync switch, a setting that is on by default. */
package com.miui.passwords.sync;

import com.miui.passwords.PasswordsApp;

public final class SyncSwitch {
    private SyncSwitch() {
    }

    public static boolean isPasskeySyncEnabled() {
        return PasswordsApp.app.getSharedPreferences("sync_settings", 0).getBoolean("passkey_sync_enabled", true);
    }
}
