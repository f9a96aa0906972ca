/*
 * Stand-in for the Passwords app's cloud record request: it signs with the thread's cached token
 * and is answered by the stand-in record store (standin.cloud.PdcServer) instead of the network.
 */
package com.miui.passwords.cloud;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

import standin.cloud.PdcServer;

public final class PdcRequest {
    private PdcRequest() {
    }

    public static PdcResponse execute(String url, HashMap<String, String> params, boolean get) {
        Log.d("PdcRequest", "micloud pdc request");
        JSONObject data = PdcServer.handle(url, params, get, CloudEnv.get().tokens.token());
        PdcResponse response = new PdcResponse();
        response.success = data != null;
        response.data = data;
        return response;
    }
}
