/* Stand-in for the cloud service app's key bag: the MasterKey version installed per account. */
package com.miui.cloudservice.keybag;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class KeyBagManager {
    private static KeyBagManager instance;
    private final Map<String, Long> versions = new HashMap<>();

    public static synchronized KeyBagManager getInstance() {
        if (instance == null) {
            Log.i("MiCloudKeyBag", "Creating key bag manager");
            instance = new KeyBagManager();
        }
        return instance;
    }

    public synchronized long getMasterKeyVersion(String accountName) {
        Long version = versions.get("master_key_version_".concat(accountName));
        return version == null ? 0 : version;
    }

    /** Installs the account's MasterKey of `version`, as a key download does. */
    public synchronized void installMasterKey(String accountName, long version) {
        versions.put("master_key_version_".concat(accountName), version);
    }
}
