/*
 * Bridges the app's JavaScript layer to native Android code as a Cordova plugin. execute maps each
 * action name to a private handler, and the handlers call DatabaseHelper, MqttService,
 * MainActivity and the shared flags in ServiceInitialData. Most handlers answer the JavaScript
 * callback right away. The MQTT handlers (connect, disconnect, publish, open door, unsubscribe)
 * instead park their CallbackContext and a type tag in two static fields and return without
 * answering. Later the static callbackSuccess and callbackError methods, called from elsewhere,
 * answer that parked context once, and only when the type they pass matches the tag. Only one MQTT
 * request can be pending at a time.
 */
package sfz.mobile.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sfz.mobile.activity.MainActivity;
import sfz.mobile.application.MainApplication;
import sfz.mobile.mqttclient.MqttCallbackHandler;
import sfz.mobile.service.MqttService;
import sfz.mobile.service.UpdateService;
import sfz.mobile.util.AlertMessage;
import sfz.mobile.util.DatabaseHelper;
import sfz.mobile.util.ServiceInitialData;

public class MobileUserPlugin extends CordovaPlugin {

    /**
     * Pending CallbackContext for the latest MQTT request. It is static so the static callback
     * methods below can reach it without a plugin instance. Each MQTT handler overwrites it, so an
     * earlier pending request is replaced rather than queued.
     */
    public static CallbackContext callbackContext = null;

    /**
     * Names the handler that stored callbackContext. The callback methods compare their type
     * argument against it, and they reset it to "" after answering.
     */
    public static  String callbackType = "";


        /**
         * Cordova calls this with the action name and its JSON arguments. It returns true when the
         * name matches a handler and false otherwise, which Cordova reports to JavaScript as an
         * invalid action. The callbackContext parameter hides the static field of the same name,
         * so the handlers write the field through the class name.
         */
        @Override
        public boolean execute(String action, JSONArray args,
                               final CallbackContext callbackContext)
                throws JSONException {

            // Set to false only by the final else, when no action name matched. Matching is exact
            // and case-sensitive.
            boolean flag = true;

            if (action.equals("stopAlertByOwner"))
                this.stopAlertByOwnerPlugin(callbackContext);

            else if (action.equals("connectMQTT"))
                this.connectMQTTPlugin(args, callbackContext);

            else if (action.equals("disconnectMQTT"))
                this.disconnectMQTTPlugin(callbackContext);

            else if (action.equals("getInitialDataForCalling"))
                this.getInitialDataForCallingPlugin(callbackContext);

            else if (action.equals("getInitialDataForMain"))
                this.getInitialDataForMainPlugin(callbackContext);

            else if (action.equals("updateSettingsForLogin"))
                this.updateSettingsForLoginPlugin(args,callbackContext);

            else if (action.equals("getNewPhotoNameForCalling"))
                this.getNewPhotoNameForCallingPlugin(args,callbackContext);

            else if (action.equals("getVisitRecord"))
                this.getVisitRecordPlugin(args,callbackContext);

            else if (action.equals("getCommunityMessageList"))
                this.getCommunityMessageListPlugin(args,callbackContext);

            else if (action.equals("getInitialDataForSetting"))
                this.getInitialDataForSettingPlugin(callbackContext);

            else if (action.equals("callAdminInSetting"))
                this.callAdminInSettingPlugin(args,callbackContext);

            else if (action.equals("updateSingleSetting"))
                this.updateSingleSettingPlugin(args,callbackContext);

            else if (action.equals("closeApplication"))
                this.closeApplicationPlugin(callbackContext);

            else if (action.equals("deleteSingleVisitRecord"))
                this.deleteSingleVisitRecordPlugin(args,callbackContext);

            else if (action.equals("openDoorMessageFromUser"))
                this.openDoorMessageFromUserPlugin(args,callbackContext);

            else if (action.equals("sendMQTTMessage"))
                this.sendMQTTMessagePlugin(args,callbackContext);

            else if (action.equals("finishCallingActivityByOwner"))
                this.finishCallingActivityByOwnerPlugin(callbackContext);

            else if (action.equals("changeCallingStatus"))
                this.changeCallingStatusPlugin(args,callbackContext);

            else if (action.equals("updateSettingsForLogout"))
                this.updateSettingsForLogoutPlugin(callbackContext);

            else if (action.equals("unsubscribeForSFZ"))
                this.unsubscribeForSFZPlugin(args,callbackContext);

            else if (action.equals("toastForSFZ"))
                this.toastForSFZPlugin(args,callbackContext);

            else if (action.equals("getDeviceToken"))
                this.getDeviceTokenPlugin(callbackContext);

            else if (action.equals("deleteCommunityMessage"))
                this.deleteCommunityMessagePlugin(args,callbackContext);

            else if (action.equals("insertHouse"))
                this.insertHousePlugin(args,callbackContext);

            else if (action.equals("deleteHouse"))
                this.deleteHousePlugin(args,callbackContext);

            else if (action.equals("startVibrate"))
                this.startVibratePlugin(callbackContext);

            else if (action.equals("getGcidList"))
                this.getGcidListPlugin(callbackContext);

            else if (action.equals("setAudioMode"))
                this.setAudioModePlugin(args,callbackContext);

            else if (action.equals("getAccelerate"))
                this.getAcceleratePlugin(callbackContext);

            else if (action.equals("getHouseInfo"))
                this.getHouseInfoPlugin(callbackContext);

            else if (action.equals("insertCommunityMessage"))
                this.insertCommunityMessagePlugin(args,callbackContext);

            else if (action.equals("getNewestCommunityMessageId"))
                this.getNewestCommunityMessageIdPlugin(callbackContext);

            else if (action.equals("updateApp"))
                this.updateApp(args,callbackContext);

            else if (action.equals("exitApp"))
                this.exit(callbackContext);

            else if (action.equals("updateVisitIsNewForFalse"))
                this.updateVisitIsNewForFalsePlugin(callbackContext);

            else if (action.equals("getBluetoothKey"))
                this.getBluetoothKeyPlugin(args, callbackContext);

            else if (action.equals("updateDisturbMode"))
                this.updateDisturbModePlugin(args, callbackContext);

            else if(action.equals("getAndroidVersionNumber"))
                this.getAndroidVersionNumberPlugin(callbackContext);

            else if(action.equals("getAndroidAccessCoarseLocationPermission"))
                this.getAndroidAccessCoarseLocationPermissionPlugin(callbackContext);

            else if(action.equals("updateFirstOpenApp"))
                this.updateFirstOpenAppPlugin(callbackContext);

            else if(action.equals("enSureCloseAlert"))
                this.enSureCloseAlertPlugin(callbackContext);

            else flag = false;
            // A true result only means the action was recognised; MQTT handlers may answer much
            // later.
            return flag;
        }

    /**
     * Takes the download URL from args[0] and passes it as the "downloadUri" extra to
     * UpdateService, started from MainActivity.context. The success below reports only that the
     * service start was requested, not that any download finished.
     */
    private void updateApp(JSONArray args, final CallbackContext callbackContext) {
        try {
            String url = args.getString(0);
            final Context c = MainActivity.context;
            Intent startIntent = new Intent();
            startIntent.putExtra("downloadUri",url);
            startIntent.setClass(c, UpdateService.class);
            c.startService(startIntent);
        } catch (final Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        callbackContext.success();
    }

    /**
     * Delegates shutdown to the running MainActivity instance through its exitApp method.
     */
    private void exit(final CallbackContext callbackContext) {
        try{
            MainActivity.instance.exitApp();
        }catch(final Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        callbackContext.success();
    }

    /**
     * Runs the database update that the name describes, with no arguments from JavaScript.
     */
    private void updateVisitIsNewForFalsePlugin(CallbackContext callbackContext){
        try{
            DatabaseHelper.updateVisitIsNewForFalse();
        }catch(Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        callbackContext.success();
    }

    /**
     * Stops the alert and clears isRinging. enSureCloseAlertPlugin reads that flag to decide
     * whether it may stop the alert again.
     */
    private void stopAlertByOwnerPlugin(final CallbackContext callbackContext) {
        try{
            AlertMessage.stopAlert();
            ServiceInitialData.isRinging =false;
        }catch(final Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        callbackContext.success();
    }

    /**
     * The callback and the tag are stored before the connect call. A connection result reported
     * quickly through callbackSuccess("connectMQTTPlugin", ...) therefore already finds them. This
     * handler never calls success itself; it answers directly only on an exception.
     */
    private void connectMQTTPlugin(final JSONArray args, final CallbackContext callbackContext) {
        MobileUserPlugin.callbackContext = callbackContext;
        MobileUserPlugin.callbackType = "connectMQTTPlugin";
        try{
            // args[0] is the identifier handed to MqttService.connectForSFZ.
            String sfz = args.getString(0);
            MqttService.connectForSFZ(sfz);
        }catch(final Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }


    /**
     * Follows the same deferred pattern as connect, with the tag "disconnectMQTTPlugin" and no
     * arguments.
     */
    private void disconnectMQTTPlugin(final CallbackContext callbackContext){
        MobileUserPlugin.callbackContext = callbackContext;
        MobileUserPlugin.callbackType = "disconnectMQTTPlugin";
        try{
            MqttService.disconnectForSFZ();
        }catch(final Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * currentPage is set to "Calling" before the data is read, so other code sees the calling page
     * as current even if the query fails.
     */
    private void getInitialDataForCallingPlugin(final CallbackContext callbackContext) {
        ServiceInitialData.currentPage = "Calling";
        Log.d("ddd","Calling2");
        JSONObject data = null;
        try {
            data = DatabaseHelper.getInitialDataForCalling();
        }catch (final Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        // The current call has already been quit: go back to the main page
        if(MqttCallbackHandler.quitIdArray.contains(ServiceInitialData.currentCallingId)){
            Log.d("ddd","hi"+ServiceInitialData.currentCallingId);
            MainActivity.instance.loadMainPage();
        }

        // data stays null when the query threw, so JavaScript then also gets the "null error"
        // message.
        if (data != null) {
            callbackContext.success(data);
        }else{
            callbackContext.error("null error");
        }
    }

    /**
     * After reading the main-page data, this method syncs the push token through JavaScript. A uId
     * of "0" runs deleteTokenForNewUser with the stored token. Otherwise, if the stored token
     * differs from MainApplication.deviceId, it runs updateDeviceToken with the current id. For
     * example, a stored token "abc", a current id "xyz" and uId "12" produce
     * updateDeviceToken("1","xyz","12").
     */
    private void getInitialDataForMainPlugin(final CallbackContext callbackContext) {
        JSONObject data = null;
        try {
            data = DatabaseHelper.getInitialDataForMain();
        }catch (final Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        String uId = null;
        String deviceToken = null;
        try {
            // If data is null, this line throws a NullPointerException that the catch below
            // absorbs. The token sync is then skipped, and the null check that follows reports the
            // error.
            uId = data.getString("uId");
            deviceToken = data.getString("deviceToken");

            if(uId.equals("0")){
                // The values are placed inside double-quoted JavaScript string literals built by
                // concatenation.
                MainActivity.instance.doJavaScript("deleteTokenForNewUser(\"1\",\"" + deviceToken + "\");");
            }
            else if (!deviceToken.equals(MainApplication.deviceId)){
                MainActivity.instance.doJavaScript("updateDeviceToken(\"1\",\"" + MainApplication.deviceId + "\",\"" +uId + "\");");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The token sync never blocks the answer; any failure in it is only logged.
        if (data != null) {
            callbackContext.success(data);
        }else{
            callbackContext.error("null error");
        }
    }


    /**
     * args[0] is the settings object. args[1] is either an array or a value that reads as the text
     * "null", in which case DatabaseHelper receives a Java null instead of an array.
     */
    private void updateSettingsForLoginPlugin(final JSONArray args, final CallbackContext callbackContext){
        try{
            if("null".equals(args.getString(1))){
                DatabaseHelper.updateSettingsForLogin(args.getJSONObject(0), null);
            }
            else {

                DatabaseHelper.updateSettingsForLogin(args.getJSONObject(0), args.getJSONArray(1));
            }
        }catch(final Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        callbackContext.success();
    }

    //删除room
    private void deleteHousePlugin(final JSONArray args, final CallbackContext callbackContext){
        try{
            // args[0] is the house identifier as a string.
            DatabaseHelper.deleteHouse(args.getString(0));
        }catch(final Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        callbackContext.success();
    }

    //insert room
    private void insertHousePlugin(final JSONArray args, final CallbackContext callbackContext){
        try{
            // args[0] must be a JSON object; a non-object makes getJSONObject throw.
            DatabaseHelper.insertHouse(args.getJSONObject(0));
        }catch(final Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        callbackContext.success();
    }

    //logout退出登录
    private void updateSettingsForLogoutPlugin(final CallbackContext callbackContext){
        // Cleared before the database logout, so the flag is false even if that update throws.
        ServiceInitialData.isNeedConnect = false;

        try{
            DatabaseHelper.updateSettingsForLogout();
        }catch(final Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }

        callbackContext.success();
    }

    // Polls the database once a second, up to 20 times, for the new photo name
    private void getNewPhotoNameForCallingPlugin(final JSONArray args, final CallbackContext callbackContext){
        // Runs on its own thread so execute returns at once and the WebView thread is not held for
        // up to 20 seconds. If no name appears after 20 one-second waits, the loop ends without
        // calling success.
        new Thread() {
            // This is a field of the anonymous thread, so it keeps its value across loop passes.
            String photoName = null;
            @Override public void run(){
                int flag = 0;
                while (flag < 20) {
                    try {
                        photoName = DatabaseHelper.getNewPhotoNameForCalling(args.getString(0));
                    }catch(final Exception e){
                        e.printStackTrace();
                        callbackContext.error(e.getMessage());
                    }
                    if (photoName != null) {
                        callbackContext.success(photoName);
                        break;
                    } else {
                        try {
                            // flag is only incremented after a completed sleep. An interrupted
                            // sleep therefore does not count toward the 20 tries.
                            Thread.sleep(1000);
                            flag++;
                        } catch (final InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }


    /**
     * args[0] and args[1] are passed through unchanged. visitListObj stays null if the lookup
     * threw.
     */
    private void getVisitRecordPlugin(final JSONArray args, final CallbackContext callbackContext){
        JSONArray  visitListObj = null;
        try{
             visitListObj = DatabaseHelper.getVisitRecord(args.getString(0), args.getString(1));
        }catch(final Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        callbackContext.success(visitListObj);
    }

    /**
     * Has the same shape as getVisitRecordPlugin, but reads community messages.
     */
    private void getCommunityMessageListPlugin(final JSONArray args, final CallbackContext callbackContext){
        JSONArray  messageListObj = null;
        try{
            messageListObj = DatabaseHelper.getCommunityMessage(args.getString(0), args.getString(1));
        }catch(final Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        callbackContext.success(messageListObj);
    }

    /**
     * Answers with the settings data, or with "null error" when the query returned nothing or
     * threw.
     */
    private void getInitialDataForSettingPlugin(final CallbackContext callbackContext) {
        JSONObject data = null;
        try {
            data = DatabaseHelper.getInitialDataForSetting();
        }catch (final Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        if (data != null) {
            callbackContext.success(data);
        }else{
            callbackContext.error("null error");
        }
    }

    /**
     * ACTION_DIAL opens the dialer with args[0] filled in; it does not place the call.
     * FLAG_ACTIVITY_NEW_TASK is required when the starting Context is not an Activity.
     */
    private void callAdminInSettingPlugin(final JSONArray args, final CallbackContext callbackContext){
        try{
            String phoneNumber = args.getString(0);
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainActivity.context.startActivity(intent);
        }catch(final Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        callbackContext.success();
    }

    private void updateSingleSettingPlugin(final JSONArray args, final CallbackContext callbackContext){
        try{
            DatabaseHelper.updateSingleSetting(args.getString(0), args.getString(1));
        }catch(final Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        callbackContext.success();
    }

    /**
     * Stops MqttService, finishes the activity and then ends the process with System.exit(0).
     * System.exit does not return normally, so the success line is reached only when an earlier
     * step threw.
     */
    private void closeApplicationPlugin(final CallbackContext callbackContext){
        try{
            final Context c = MainActivity.context;
            Intent startIntent = new Intent();
            startIntent.setClass(c, MqttService.class);
            MainActivity.context.stopService(startIntent);

            MainActivity.instance.finish();

            //强制关闭该app：
            System.exit(0);
        }catch(final Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        callbackContext.success();
    }

    private void deleteSingleVisitRecordPlugin(final JSONArray args, final CallbackContext callbackContext){
        try{
            // args[0] identifies the visit record to delete.
            DatabaseHelper.deleteSingleVisitRecord(args.getString(0));
        }catch(final Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        callbackContext.success();
    }

    //删除公告message
    private void deleteCommunityMessagePlugin(final JSONArray args, final CallbackContext callbackContext){
        try{
            // args[0] identifies the community message to delete.
            DatabaseHelper.deleteCommunityMessage(args.getString(0));
        }catch(final Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        callbackContext.success();
    }

    /**
     * Forwards four string arguments, in order, to MqttService.publishForSFZ. The result arrives
     * later through the static callbacks tagged "sendMQTTMessagePlugin".
     */
    private void sendMQTTMessagePlugin(final JSONArray args, final CallbackContext callbackContext){
        MobileUserPlugin.callbackContext = callbackContext;
        MobileUserPlugin.callbackType = "sendMQTTMessagePlugin";
        try{
            MqttService.publishForSFZ(args.getString(0), args.getString(1),args.getString(2),args.getString(3));
        }catch(final Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    //用户发起的开门
    private void openDoorMessageFromUserPlugin(final JSONArray args, final CallbackContext callbackContext){
        // Uses the same deferred pattern with the tag "openDoorMessageFromUserPlugin" and three
        // string arguments from args.
        MobileUserPlugin.callbackContext = callbackContext;
        MobileUserPlugin.callbackType = "openDoorMessageFromUserPlugin";
        try{
            MqttService.openDoorMessageFromUser(args.getString(0), args.getString(1), args.getString(2));
        }catch(final Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Only acknowledges the request; it changes no state.
     */
    private void finishCallingActivityByOwnerPlugin(final CallbackContext callbackContext){
        callbackContext.success();

    }

    private void changeCallingStatusPlugin(final JSONArray args, final CallbackContext callbackContext){
        try{
            // Only the exact text "true" sets isCalling. Any other string, including "True",
            // clears it.
            ServiceInitialData.isCalling = args.getString(0).equals("true");
        }catch(final Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        callbackContext.success();
    }

    private void unsubscribeForSFZPlugin(final JSONArray args, final CallbackContext callbackContext){
        // Uses the deferred pattern with the tag "unsubscribeForSFZPlugin". args[0] is passed to
        // MqttService.unsubscribeForSFZ.
        MobileUserPlugin.callbackContext = callbackContext;
        MobileUserPlugin.callbackType = "unsubscribeForSFZPlugin";
        try{
            MqttService.unsubscribeForSFZ(args.getString(0));
        }catch(final Exception e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    //弹出一个信息toast
    private void toastForSFZPlugin(final JSONArray args,final CallbackContext callbackContext){
        String wordForToast = "";
        try {
             wordForToast = args.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        // The toast uses MqttService.serviceInstance as its Context rather than the activity. If
        // args[0] could not be read, the text stays "".
        Toast.makeText(MqttService.serviceInstance,wordForToast, Toast.LENGTH_LONG).show();
        callbackContext.success();
    }

    private void getDeviceTokenPlugin(final CallbackContext callbackContext){
        // Returns MainApplication.deviceId, the same value getInitialDataForMainPlugin compares
        // with the stored token.
        callbackContext.success(MainApplication.deviceId);
    }

    //振动一下
    private void startVibratePlugin(final CallbackContext callbackContext){
        try{
            // Any exception from the vibrate call is reported as "vibrate fail" instead of its own
            // message.
            MainActivity.instance.startVibrate();
        }catch(Exception e){
            callbackContext.error("vibrate fail");
        }
        callbackContext.success();
    }


    //获得手机中的所有蓝牙key
    private void getGcidListPlugin(final CallbackContext callbackContext){
        try{
            // The array comes straight from the database helper and is sent unchanged.
            JSONArray gcidArray = DatabaseHelper.getGcidList();
            callbackContext.success(gcidArray);
        }catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    //切换音频输出
    private void setAudioModePlugin(final JSONArray args, final CallbackContext callbackContext){
        // "earpiece" turns the speaker off and "speaker" turns it on. Any other value, including
        // the "" left by a failed read, is answered with "wrong argument".
        String outputMode = "";
        try{
            outputMode = args.getString(0);
        }catch (JSONException e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
        if(outputMode.equals("earpiece")){
            MainActivity.instance.setSpeakerOff();
            callbackContext.success();
        }
        else if(outputMode.equals("speaker")){
            MainActivity.instance.setSpeakerOn();
            callbackContext.success();
        }
        else callbackContext.error("wrong argument");
    }

    private void getAcceleratePlugin(final CallbackContext callbackContext){
        try{
            // The callback is handed to MainActivity, which is responsible for answering it. This
            // method answers only on an exception.
            MainActivity.instance.getAccelerate(callbackContext);
        }catch(Exception e){
            callbackContext.error(e.getMessage());
        }
    }

    private void getHouseInfoPlugin(final CallbackContext callbackContext){
        // Sends whatever ServiceInitialData.houseInfo currently holds, with no database access.
        callbackContext.success(ServiceInitialData.houseInfo);
    }

    private void insertCommunityMessagePlugin(JSONArray args, final CallbackContext callbackContext){
        try{
            // args[0] must be a JSON array; the whole array goes to the database helper in one
            // call.
            JSONArray messages = args.getJSONArray(0);
            DatabaseHelper.insertCommunityMessage(messages);
            callbackContext.success();
        }catch (JSONException e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    private void getNewestCommunityMessageIdPlugin(final CallbackContext callbackContext){
        // Answers with the id as a Cordova integer result.
        int pid = DatabaseHelper.getNewestCommunityMessageId();
        callbackContext.success(pid);
    }

    /**
     * Scans the stored bluetooth entries for one whose "gcid" equals args[0] and answers with that
     * entry. The text "no_key_to_ues" is the not-found answer. It is also sent on JSON errors, and
     * through success rather than error, so JavaScript sees the same text either way.
     */
    private void getBluetoothKeyPlugin(final JSONArray args,final CallbackContext callbackContext){
        try{
            JSONArray gcidArray = DatabaseHelper.getBluetoothList();
            for(int i = 0; i< gcidArray.length();i++){
                if(gcidArray.getJSONObject(i).getString("gcid").equals(args.getString(0))){
                    callbackContext.success(gcidArray.getJSONObject(i));
                }
            }
            callbackContext.success("no_key_to_ues");
        }catch(JSONException e){
            e.printStackTrace();
            callbackContext.success("no_key_to_ues");
        }
    }


    /**
     * The argument order is args[0] user id, args[1] new mode and args[2] house id. Mode "0" adds
     * the topic "n_h_h_" plus the house id to noDisturbTopicList, and any other mode removes it;
     * house "7" gives "n_h_h_7". The mode is then saved for the user id.
     */
    private void updateDisturbModePlugin(JSONArray args, CallbackContext callbackContext){
        try{
            String newDisturbMode = args.getString(1);
            String userId = args.getString(0);
            String houseId = args.getString(2);
            if(newDisturbMode.equals("0")){
                ServiceInitialData.noDisturbTopicList.add("n_h_h_"+houseId);
            }
            else {
                ServiceInitialData.noDisturbTopicList.remove("n_h_h_"+houseId);
            }
            DatabaseHelper.updateDisturbModeByMid(userId, newDisturbMode);
            callbackContext.success();
        }catch (JSONException e){
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }


    private void getAndroidVersionNumberPlugin(final CallbackContext callbackContext){
        // Sends the device's API level as an integer.
        callbackContext.success(Build.VERSION.SDK_INT);
    }


    private void getAndroidAccessCoarseLocationPermissionPlugin(final CallbackContext callbackContext){
        // checkSelfPermission returns PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED
        // (-1), and that integer is passed to JavaScript as is.
        callbackContext.success(MainActivity.instance.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION"));
    }

    private void updateFirstOpenAppPlugin(final CallbackContext callbackContext){
        // Only the in-memory flag changes; nothing is written to the database.
        ServiceInitialData.isFirstOpenApp= false;
        callbackContext.success();
    }

    /**
     * Stops the alert only when isRinging is false, which stopAlertByOwnerPlugin ensures. It sends
     * no callback in either case.
     */
    private void  enSureCloseAlertPlugin(final CallbackContext callbackContext){
        if(!ServiceInitialData.isRinging){
            AlertMessage.stopAlert();
        }
    }



    /**
     * Every callbackSuccess overload follows one rule. It acts only when a context is pending and
     * the type equals the stored tag, then clears both so that a repeated call is ignored. For
     * example, after connectMQTT, callbackSuccess("disconnectMQTTPlugin") does nothing, while
     * callbackSuccess("connectMQTTPlugin", obj) answers once. Inside these static methods,
     * callbackContext means the static field. A null message gives a plain success.
     */
    public static void callbackSuccess(String type, JSONObject message){
        if(callbackContext!=null&&type.equals(MobileUserPlugin.callbackType)){
            if(message!=null){
                callbackContext.success(message);
            }
            else{
                callbackContext.success();
            }
            MobileUserPlugin.callbackType = "";
            callbackContext = null;
        }
    }

    /**
     * This is the String form; a null message still completes with a plain success.
     */
    public static void callbackSuccess(String type, String message){
        if(callbackContext!=null&&type.equals(MobileUserPlugin.callbackType)){
            if(message!=null){
                callbackContext.success(message);
            }
            else{
                callbackContext.success();
            }
            MobileUserPlugin.callbackType = "";
            callbackContext = null;
        }
    }

    /**
     * An int cannot be null, so this form has no plain-success branch.
     */
    public static void callbackSuccess(String type, int message){
        if(callbackContext!=null&&type.equals(MobileUserPlugin.callbackType)){
                callbackContext.success(message);
                MobileUserPlugin.callbackType = "";
                callbackContext = null;
        }
    }

    /**
     * This is the JSONArray form; its null handling matches the JSONObject overload.
     */
    public static void callbackSuccess(String type, JSONArray message){
        if(callbackContext!=null&&type.equals(MobileUserPlugin.callbackType)){
            if(message!=null){
                callbackContext.success(message);
            }
            else{
                callbackContext.success();
            }
            MobileUserPlugin.callbackType = "";
            callbackContext = null;
        }
    }

    /**
     * Completes with no payload.
     */
    public static void callbackSuccess(String type){
        if(callbackContext!=null&&type.equals(MobileUserPlugin.callbackType)){
            callbackContext.success();
            MobileUserPlugin.callbackType = "";
            callbackContext = null;
        }
    }

    /**
     * Sends the error to the pending context under the same tag check, then clears it. Later
     * success calls with that type are then ignored.
     */
    public static void callbackError(String type, String message){
        if(callbackContext!=null&&type.equals(MobileUserPlugin.callbackType)){
            callbackContext.error(message);
            MobileUserPlugin.callbackType="";
            callbackContext = null;
        }
    }
    
}
