// Stand-in for the cloud push SDK, which no reachable registry serves: only what the app calls.
package com.alibaba.sdk.android.push;

/** Answer of an asynchronous push channel call. */
public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
