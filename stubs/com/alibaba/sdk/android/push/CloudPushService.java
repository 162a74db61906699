// Stand-in for the cloud push SDK, which no reachable registry serves: only what the app calls.
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Registers this install on the push channel. The stand-in reaches no server: the device id is
 * made once per install and kept in the app's preferences.
 */
public class CloudPushService {
    private static final String PREFS_NAME = "cloud_push_channel";
    private static final String DEVICE_ID_KEY = "device_id";

    private String deviceId = "";

    public void register(Context context, CommonCallback callback) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        deviceId = preferences.getString(DEVICE_ID_KEY, "");
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(DEVICE_ID_KEY, deviceId).apply();
        }
        callback.onSuccess("success");
    }

    public String getDeviceId() {
        return deviceId;
    }
}
