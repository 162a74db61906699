// Stand-in for the cloud push SDK, which no reachable registry serves: only what the app calls.
package com.alibaba.sdk.android.push.register;

import android.content.Context;

/** Registers the Xiaomi vendor channel; that service can't be had here, so nothing is sent. */
public class MiPushRegister {
    public static void register(Context context, String appId, String appKey) {
    }
}
