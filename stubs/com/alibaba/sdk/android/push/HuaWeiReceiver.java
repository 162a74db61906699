// Stand-in for the cloud push SDK, which no reachable registry serves: only what the app calls.
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Receives the Huawei push channel's intents; the stand-in only logs them. */
public class HuaWeiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("HuaWeiReceiver", "push channel intent: " + intent.getAction());
    }
}
