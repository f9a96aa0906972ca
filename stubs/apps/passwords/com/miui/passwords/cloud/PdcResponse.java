/* Stand-in for the Passwords app's cloud response: success flag and data. */
package com.miui.passwords.cloud;

import org.json.JSONObject;

public class PdcResponse {
    boolean success;
    JSONObject data;
}
