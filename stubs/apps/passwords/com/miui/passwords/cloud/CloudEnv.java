/* Stand-in for the Passwords app's cloud environment, whose token store caches a request token per thread. */
package com.miui.passwords.cloud;

import android.util.Log;

import java.util.UUID;

public class CloudEnv {
    private static CloudEnv instance;
    final TokenStore tokens = new TokenStore();

    public static synchronized CloudEnv get() {
        if (instance == null) {
            Log.d("CloudEnv", "Creating cloud environment");
            instance = new CloudEnv();
        }
        return instance;
    }

    static final class TokenStore {
        private final ThreadLocal<String> cached = new ThreadLocal<>();

        String token() {
            if (cached.get() == null) cached.set(UUID.randomUUID().toString());
            return cached.get();
        }
    }
}
