/*
 * On process start, the application stores itself in static fields, registers the device with the
 * Alibaba cloud push service, and then registers the Mi and HuaWei push channels. Cloud
 * registration is asynchronous, so deviceId stays empty until the success callback fills it from
 * the push service.
 */
package sfz.mobile.application;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.register.HuaWeiRegister;
import com.alibaba.sdk.android.push.register.MiPushRegister;

public class MainApplication extends Application {
    private static final String TAG = "Init";
    /**
     * Static handle to the application context, set in onCreate and readable from code that has no
     * Context of its own.
     */
    public static Context context;
    /**
     * 推送服务注册成功后的设备ID
     */
    public static String deviceId = "";

    public static MainApplication instance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both static handles are set before push registration starts, so they are already
        // populated when its callbacks run.
        instance = this;
        context = this;
        // 注册push服务
        initCloudChannel(this);
        //小米推送
        MiPushRegister.register(this, "MIPUSH_APP_ID", "MIPUSH_APP_KEY");
        //华为推送
        HuaWeiRegister.register(this);
    }


    /**
     * 初始化云推送通道
     */
    private void initCloudChannel(final Context applicationContext) {
        //初始化
        PushServiceFactory.init(applicationContext);
        // The service is fetched only after PushServiceFactory.init has run on the line above.
        final CloudPushService pushService = PushServiceFactory.getCloudPushService();
        //发起注册
        pushService.register(applicationContext, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "init cloudchannel succes");
                Log.d(TAG, pushService.getDeviceId());
                // Replaces the empty default; if registration fails, deviceId keeps whatever value
                // it had before.
                MainApplication.deviceId = pushService.getDeviceId();
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                // A failure is only logged; nothing here retries registration or changes deviceId.
                Log.d(TAG, "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });
    }
}
