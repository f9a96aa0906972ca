/* Stand-in for the cloud service app's account lookup: the device's Xiaomi account. */
package com.miui.cloudservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class AccountHelper {
    private AccountHelper() {
    }

    public static Account getXiaomiAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.xiaomi");
        return accounts.length == 0 ? null : accounts[0];
    }
}
