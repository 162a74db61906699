/*
 * Hosts the app's web pages from the bundled assets inside a Cordova activity and exposes native
 * helpers to them. onCreate stores the activity in static fields, picks either the calling page or
 * the main page, registers a local broadcast receiver and starts MqttService. When TYPE is 0 it
 * also switches Bluetooth on, and onDestroy switches it back off only if this activity was the one
 * that turned it on. State shared with other code lives in ServiceInitialData fields:
 * isFirstOpenApp, isCalling, currentPage and currentCallingId. Page JavaScript runs through
 * doJavaScript, and getAccelerate answers a Cordova callback once.
 */
package sfz.mobile.activity;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;

import sfz.mobile.service.MqttService;
import sfz.mobile.util.ServiceInitialData;

public class MainActivity extends CordovaActivity {
    private SensorManager sm;
    public LocalBroadcastManager localBroadcastManager;
    static public Context context = null;
    /**
     * Set in onCreate, so other code can reach the live activity and its page-loading methods
     * statically.
     */
    static public MainActivity instance = null;
    static public Vibrator mVibrator= null;
    public BluetoothAdapter bluetoothAdapter;
    private NotificationManager notiManager;
    /**
     * True when Bluetooth was already on before onCreate, so onDestroy leaves it on.
     */
    public boolean isBluetoothOpenBefore;
    
    //点击两次返回键退出应用
    private long mExitTime;
 
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These run before super.onCreate. With isFirstOpenApp set to true, loadCallingPage takes
        // its loadUrl branch.
        context = this;
        instance = this;
        ServiceInitialData.isFirstOpenApp = true;
        ServiceInitialData.isCalling = false;

        //获取蓝牙适配器
        if (ServiceInitialData.TYPE == 0 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// The adapter is only fetched when TYPE is 0 on API 18 or later, and is null on a device
			// without Bluetooth, so every later use of bluetoothAdapter must check all three.
			final BluetoothManager bluetoothManager =
    	            (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    	    bluetoothAdapter = bluetoothManager.getAdapter();
		}
        
    	super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        intent.getExtras();
        
        // When this flag is set, the calling page opens instead of the main page.
        if(ServiceInitialData.isWaitingForActivityCreate){
            loadCallingPage();
        }else{
            Log.d("INFO:CONSOLE", "INFO:CONSOLE");
            loadUrl("file:///android_asset/www/ownermain.html");
        }
    	ServiceInitialData.isCalling = false;

        // onStart uses this manager, and Android always runs onStart after onCreate, so it is set
        // by then.
        notiManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      
        IntentFilter intentFilter = new IntentFilter("sfz.mobile.localbroadcast");
        // Every broadcast with this action reaches localMessageReceiver until onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(localMessageReceiver, intentFilter);
        
        //服务初始化
        intent = new Intent();
        intent.setClass(MainActivity.this, MqttService.class);
        // Each onCreate calls startService; if the service is already running, Android delivers
        // the intent to that same instance.
        startService(intent);
        
        //打开蓝牙适配器
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && ServiceInitialData.TYPE == 0 && bluetoothAdapter != null){
            if (bluetoothAdapter.isEnabled()) {
               isBluetoothOpenBefore = true;            //开启前已经开启
            }else{
        	   bluetoothAdapter.enable();
        	   isBluetoothOpenBefore = false;
            }
    	}
    }
    //返回功能性界面时清除打电话到的通知
    @Override
    public void onStart(){
    	super.onStart();
    	// Clears the notification posted with id 0 each time the activity becomes visible.
    	notiManager.cancel(0);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    //结束应用
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(localMessageReceiver);
    	//app结束后关闭蓝牙
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && ServiceInitialData.TYPE == 0 && bluetoothAdapter != null && isBluetoothOpenBefore == false){
    		// Only turns off Bluetooth that onCreate enabled itself.
    		bluetoothAdapter.disable();
    	}
    }
    //onnewIntent
    @Override
    public void onNewIntent(Intent intent){	
    	super.onNewIntent(intent);	
    }
    
    //加载访问记录界面
    public void loadVisitlistPage(){
    	loadUrl("file:///android_asset/www/visitrecordlist.html");
    }
    //加载登陆界面
    public void loadLoginPage(){
    	loadUrl("file:///android_asset/www/mobilelogon.html");
    }
    //加载主界面
    public void loadMainPage(){
    	Log.d("ddd", "loadMainPage");
    	loadUrl("file:///android_asset/www/ownermain.html");
    	ServiceInitialData.isCalling = false;
    	ServiceInitialData.currentPage = "Main";
    	// Returning to the main page clears the call state: not calling, page "Main", no call id.
    	ServiceInitialData.currentCallingId = "";
    }
    //加载等待响应界面
    public void loadCallingPage(){
    	Log.d("ddd", "loadCallingPage");
    	// On first open a full loadUrl is used. Otherwise location.replace resolves the relative
    	// name against the current www page and swaps out the current history entry.
    	if(ServiceInitialData.isFirstOpenApp){
    		loadUrl("file:///android_asset/www/ownercalling.html");
    	}else{
            doJavaScript("location.replace(\"ownercalling.html\");"); 
    	}
    	// Only currentPage changes here; isCalling keeps its value.
    	ServiceInitialData.currentPage = "Calling";
    }
    
    //双击返回键将程序移至后台
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    	// Example: with mExitTime 0, a press at 10000 ms shows the toast and stores 10000. A
    	// second press at 11500 ms is 1500 ms later, not over 2000, so the task moves to the back.
    	if ((System.currentTimeMillis() - mExitTime) > 2000){
    	    Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
    	    mExitTime = System.currentTimeMillis();
    	} else {
    	    // With false, the task moves only if this activity is its root, and the activity is
    	    // kept rather than finished.
    	    moveTaskToBack(false);
    	}
    	// Returning true consumes the back key, so the default finish never runs.
    	return true;
    	}
        return super.onKeyDown(keyCode, event);
    }
    //退出程序
    public void exitApp(){
    	// Ends the process at once, without onDestroy, so Bluetooth and the receiver are left as
    	// they are.
    	System.exit(0);
    }
    
    //调用页面js语句
    public void doJavaScript(String jsCode) {
    	appView.sendJavascript(jsCode);
    }
    
  //接收本地广播消息
    private BroadcastReceiver localMessageReceiver = new BroadcastReceiver(){
    	@Override
    	public void onReceive(Context context, Intent intent){
    		// Only these two type values trigger page code; any other type is ignored.
    		String type = intent.getStringExtra("type");
    		if(type.equals("NewCommunityMessage")){
    			doJavaScript("addNewCommunityMessageTip();");
    		}else if(type.equals("NewVisitMessage")){
    			doJavaScript("addNewVisitMessageTip();");
    		}
    	}
    };
    
    //震动有关函数
    public void startVibrate(){
    	if(ServiceInitialData.TYPE == 0){
    		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    		// Starts after no delay, vibrates for 800 ms, and the -1 repeat index means it plays
    		// once.
    		long [] pattern = {0,800};
    		mVibrator.vibrate(pattern,-1);
    	}
    	
    }
   
    //设置扩音器打开状态
    public void setSpeakerOn(){
    	Log.d("ddd", "speaker on");
    	
			AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// When wired headphones are in, it returns before touching the audio mode.
			if (mAudioManager.isWiredHeadsetOn()) { 	//检查是否插入耳机
			   return;			
			}   
			// The audio mode is set to in-call before the speakerphone is switched.
			mAudioManager.setMode(AudioManager.MODE_IN_CALL);
			mAudioManager.setSpeakerphoneOn(true);             // 打开扬声器  
    	
    }
    //关闭扩音器
	public void setSpeakerOff(){
      	Log.d("ddd", "speaker off");
     
			AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (mAudioManager.isWiredHeadsetOn()) { //检查是否插入耳机
				return;	
			}
			// Uses the same in-call mode, then turns the speakerphone off.
			mAudioManager.setMode(AudioManager.MODE_IN_CALL); 
			mAudioManager.setSpeakerphoneOn(false);// 关闭扬声器
	}
    
	//传感器
	public void getAccelerate(final CallbackContext callbackContext){
        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        // One-element arrays let the anonymous listener change values captured from this method.
        final float[] x = {0}, y = {0}, z = {0};
        SensorEventListener myAccelerometerListener = new SensorEventListener(){
   		 
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy){
         
            }
         
            @Override
            public void onSensorChanged(SensorEvent event){
                //检测传感器的类型
                if (event.sensor.getType()==Sensor.TYPE_ACCELEROMETER){
                    float current_x = event.values[SensorManager.DATA_X];
                    float current_y = event.values[SensorManager.DATA_Y];
                    float current_z = event.values[SensorManager.DATA_Z];
                    
                    // A reading of all zeros counts as no baseline yet, so the first event becomes
                    // the baseline.
                    if(x[0] == 0 && y[0] == 0 && z[0] == 0){
                    	x[0] = current_x;
                    	y[0] = current_y;
                    	z[0] = current_z;
                    }else{
                    	float r;
                    	// Squared distance between the two readings. Example: baseline (0.1, 0.2,
                    	// 9.8) and current (1.1, 0.2, 9.8) give r = 1.0, which is sent as 1.
                    	r = (x[0]-current_x)*(x[0]-current_x) + (y[0]-current_y)*(y[0]-current_y) + (z[0]-current_z)*(z[0]-current_z);
                	    Log.d("sensor", String.valueOf(r));
                	    
                	    Log.d("sensor", String.valueOf(current_x) + " " + String.valueOf(current_y) + String.valueOf(current_z));
                	    // Unregistering after the second reading means the callback gets exactly
                	    // one result.
                	    sm.unregisterListener(this);
                    	callbackContext.success((int)r);
                    	
                    }
                }
            }
        };
        // Registration comes after the listener is built, and readings arrive at the normal sensor
        // rate.
        sm.registerListener(myAccelerometerListener,sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
	}
	    
	
	//获得本应用的activity name
    public static ArrayList<String> getActivities(final Context ctx) {
        final ArrayList<String> result = new ArrayList<>();
        { 
                final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null); 
                mainIntent.setPackage(ctx.getPackageName()); 

                // Finds activities in this package that handle ACTION_MAIN. If none match, the
                // loop never runs and an empty list is returned.
                final List<ResolveInfo> resolveInfos = ctx.getPackageManager().queryIntentActivities(mainIntent, 0); 
                for(ResolveInfo ri : resolveInfos) 
                { 
                        result.add(ri.activityInfo.name);
                        Log.d("ddd",ri.activityInfo.name);
                } 
        } 
        return result;
    }
    

}
