/* Stand-in for the Passwords app's account lookup: the device's Xiaomi account. */
package com.miui.passwords.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import standin.host.Hooks;

public final class AccountUtils {
    private AccountUtils() {
    }

    public static Account getXiaomiAccount(Context context) {
        String type = "com.xiaomi";
        return (Account) Hooks.call(AccountUtils.class, "getXiaomiAccount", null, new Object[] {context}, () -> {
            Account[] accounts = AccountManager.get(context).getAccountsByType(type);
            return accounts.length == 0 ? null : accounts[0];
        });
    }
}
