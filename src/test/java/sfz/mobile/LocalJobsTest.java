/*
 * Tests the plugin actions that need only the app and its database: calling-page data, audio and
 * vibration, main-page data and the device token, visit and community records, settings, houses
 * and door keys, the update download, exit, toasts, the accelerometer and the remote log. Calls go
 * through Phone the way the page makes them. The result helper accepts only success answers, and
 * local HttpServer instances stand in for the network where a job needs it.
 */
package sfz.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Vibrator;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import sfz.mobile.application.MainApplication;
import sfz.mobile.mqttclient.MqttCallbackHandler;
import sfz.mobile.service.MqttService;
import sfz.mobile.service.UpdateService;
import sfz.mobile.util.DatabaseHelper;
import sfz.mobile.util.LogInServer;
import sfz.mobile.util.ServiceInitialData;

/** The jobs that need only the app and its database. */
public class LocalJobsTest extends AppTest {
    /** The result of an answer "S01 ID RESULT" */
    private String result(String action, String jsonArgs) throws Exception {
        // Waits up to two seconds for the answer.
        String answer = phone.answer(action, jsonArgs, 2);
        assertTrue(action + ": " + answer, answer.startsWith("S01 "));
        // Drops "S01 ID ": the first space after index 4 ends the id, so "S01 MobileUserPlugin2
        // n12" gives "n12"; JSON results have no prefix and string results start with s.
        return answer.substring(answer.indexOf(' ', 4) + 1);
    }

    @Test
    public void callingPageGetsTheNewestVisitItsPhotoAndLeavesAQuitCall() throws Exception {
        login("42", "[" + house("m1", "101", "c1", "1") + "]");
        // One visit, with request time "1000", for house 101 of the logged-in user.
        DatabaseHelper.insertNewVisitRecord("7", "访客甲", "1000", "101");
        JSONObject call = new JSONObject(result("getInitialDataForCalling", "[]"));
        assertEquals("访客甲", call.getString("clientName"));
        assertEquals("1000", call.getString("requestTime"));
        assertEquals("42", call.getString("uId"));

        // The id is wrapped in spaces, so waiting for MobileUserPlugin1 cannot match
        // MobileUserPlugin10.
        String photo = " " + phone.call("getNewPhotoNameForCalling", "['1000']") + " ";
        // No photo is stored yet, so no answer comes within 1.5 s; once the photo is stored the
        // pending call answers with the string "p1.jpg", encoded as "sp1.jpg".
        assertNull(phone.await(photo, 1.5));
        DatabaseHelper.updateNewVisitPhoto("p1.jpg", "1000");
        assertTrue(phone.await(photo, 3).endsWith(" sp1.jpg"));

        ServiceInitialData.currentCallingId = "1000";
        // With the current call's id among the quit ids, getInitialDataForCalling is expected to
        // send the app back to the main page.
        MqttCallbackHandler.quitIdArray.add("1000");
        result("getInitialDataForCalling", "[]");
        // The pump records the new page load as the last event.
        phone.pump();
        assertEquals("page file:///android_asset/www/ownermain.html", phone.events.get(phone.events.size() - 1));
        assertEquals("Main", ServiceInitialData.currentPage);
    }

    @Test
    public void callingPageSwitchesTheSpeakerAndVibrates() throws Exception {
        // An unknown mode is answered with the string "wrong argument".
        assertTrue(phone.answer("setAudioMode", "['loud']", 1).endsWith(" swrong argument"));
        AudioManager audio = phone.app.getSystemService(AudioManager.class);
        result("setAudioMode", "['speaker']");
        assertTrue(audio.isSpeakerphoneOn());
        result("setAudioMode", "['earpiece']");
        assertFalse(audio.isSpeakerphoneOn());
        result("startVibrate", "[]");
        assertTrue(shadowOf(phone.app.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void mainPageDataAndTheTokenKeptInStep() throws Exception {
        result("getInitialDataForMain", "[]");
        // Before any login, the main-page data call makes the native side run
        // deleteTokenForNewUser on the page.
        assertTrue(phone.events.contains("JdeleteTokenForNewUser(\"1\",\"\");"));

        // The second house has communitytype '2', and the main page is expected to list only the
        // first.
        login("42", "[" + house("m1", "101", "c1", "1") + "," + house("m2", "102", "c1", "1").replace("communitytype:'1'", "communitytype:'2'") + "]");
        result("updateFirstOpenApp", "[]");
        JSONObject main = new JSONObject(result("getInitialDataForMain", "[]"));
        assertFalse(main.getBoolean("isFirstOpenApp"));
        assertEquals(1, main.getJSONArray("houseInfo").length());
        assertEquals("楼101", main.getJSONArray("houseInfo").getJSONObject(0).getString("houseName"));
        // After login the page is told to store this device's id as the token for user 42.
        String update = "JupdateDeviceToken(\"1\",\"" + MainApplication.deviceId + "\",\"42\");";
        assertTrue(phone.events.contains(update));

        assertEquals("s" + MainApplication.deviceId, result("getDeviceToken", "[]"));
        result("updateSingleSetting", "['devicetoken','" + MainApplication.deviceId + "']");
        // The events are cleared so that only scripts sent after the stored token matches the
        // device id are checked.
        phone.events.clear();
        result("getInitialDataForMain", "[]");
        assertFalse(phone.events.contains(update));
    }

    @Test
    public void visitRecordsPageNewestFirstDeletedAndMarkedRead() throws Exception {
        login("42", "null");
        for (int i = 1; i <= 3; i++) {
            DatabaseHelper.insertNewVisitRecord("7", "访客" + i, "100" + i, "101");
        }
        SQLiteDatabase db = ReflectionHelpers.getStaticField(DatabaseHelper.class, "db");
        // All records get the same receive time when inserted, so each one is moved forward by its
        // request time minus 1000 seconds: 1001 by 1 s, 1002 by 2 s and 1003 by 3 s, which gives a
        // fixed newest-first order.
        db.execSQL("UPDATE record SET receivetime = datetime(receivetime, '+' || (requesttime - 1000) || ' seconds')");

        // The arguments are offset and count: ['0','2'] gives the two newest records and ['2','2']
        // the one after them.
        assertEquals("[访客3, 访客2]", names(result("getVisitRecord", "['0','2']")));
        assertEquals("[访客1]", names(result("getVisitRecord", "['2','2']")));
        // Deleted by request time, so 1002 removes 访客2.
        result("deleteSingleVisitRecord", "['1002']");
        result("updateVisitIsNewForFalse", "[]");
        JSONArray records = new JSONArray(result("getVisitRecord", "['0','10']"));
        assertEquals("[访客3, 访客1]", names(records.toString()));
        assertEquals("false", records.getJSONObject(0).getString("isNew"));

        // Records belong to a user, so user 43 sees none of user 42's.
        login("43", "null");
        assertEquals("[]", result("getVisitRecord", "['0','10']"));
    }

    private static String names(String records) throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray array = new JSONArray(records);
        for (int i = 0; i < array.length(); i++) {
            names.add(array.getJSONObject(i).getString("clientName"));
        }
        return names.toString();
    }

    @Test
    public void communityMessagesByIdDescendingNewestIdAndDelete() throws Exception {
        // The %s fields are filled with the id, the title number and the creation time.
        String message = "{id:'%s',from:'c1',to:'u42',type:'1',title:'通知%s',summary:'s',content:'c',status:'1',createtime:'%s'}";
        result("insertCommunityMessage", "[[" + String.format(message, "5", "5", "2026-12-01 08:00") + ","
                + String.format(message, "12", "12", "2026-12-02 08:00") + "]]");
        JSONArray list = new JSONArray(result("getCommunityMessageList", "['0','3']"));
        assertEquals("12", list.getJSONObject(0).getString("id"));
        assertEquals("5", list.getJSONObject(1).getString("id"));
        // Three entries are asked for though only two were inserted, and the third is expected to
        // have id "0".
        assertEquals("0", list.getJSONObject(2).getString("id"));
        // Ids compare as numbers, so 12 comes before 5, where text order would put "5" first.
        assertEquals("n12", result("getNewestCommunityMessageId", "[]"));
        // Messages are deleted by creation time, which leaves 5 as the newest.
        result("deleteCommunityMessage", "['2026-12-02 08:00']");
        assertEquals("n5", result("getNewestCommunityMessageId", "[]"));
    }

    @Test
    public void settingsChangeTheRunningFlagsRefuseUnknownColumnsDialAndMute() throws Exception {
        login("42", "[" + house("m1", "101", "c1", "1") + "]");
        result("updateSingleSetting", "['isring','false']");
        result("updateSingleSetting", "['isvibrate','true']");
        assertFalse(ServiceInitialData.isRing);
        assertTrue(ServiceInitialData.isVibrate);
        JSONObject settings = new JSONObject(result("getInitialDataForSetting", "[]"));
        assertEquals("false", settings.getString("isRing"));
        assertTrue(phone.answer("updateSingleSetting", "['nosuchcolumn','1']", 1).endsWith(" sno such column in settings: nosuchcolumn"));

        result("callAdminInSetting", "['10086']");
        // The dial intent is recorded as Intent.toUri(0) writes it; launchFlags 0x10000000 is
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(phone.events.contains("activity tel:10086#Intent;action=android.intent.action.DIAL;launchFlags=0x10000000;end"));

        // Set here because AppTest resets the list to null.
        ServiceInitialData.noDisturbTopicList = new ArrayList<>();
        // The arguments are mid, mode and house id: mode '0' adds topic n_h_h_101 and marks the
        // house invalid, and mode '1' removes the topic again.
        result("updateDisturbMode", "['m1','0','101']");
        assertEquals("[n_h_h_101]", ServiceInitialData.noDisturbTopicList.toString());
        assertEquals("0", DatabaseHelper.getInitialDataForService().getJSONArray("houseInfo").getJSONObject(0).getString("isValid"));
        result("updateDisturbMode", "['m1','1','101']");
        assertTrue(ServiceInitialData.noDisturbTopicList.isEmpty());
    }

    @Test
    public void housesAndTheirDoorKeys() throws Exception {
        login("42", "[" + house("m1", "101", "c1", "1") + "]");
        result("insertHouse", "[" + house("m2", "102", "c1", "1") + "]");
        assertEquals("[\"g101\",\"g102\"]", result("getGcidList", "[]"));
        assertEquals("{\"gcid\":\"g102\",\"key\":\"k102\"}", result("getBluetoothKey", "['g102']"));
        result("deleteHouse", "['102']");
        // After the house is deleted its gcid has no key, and the call answers with this fixed
        // string.
        assertEquals("sno_key_to_ues", result("getBluetoothKey", "['g102']"));
    }

    @Test
    public void updateDownloadsThePackageAndOpensTheInstaller() throws Exception {
        // Port 0 lets the system pick a free port; the server answers any path with the three
        // bytes "apk".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("apk".getBytes());
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app/owner-2.3.2.apk";
            result("updateApp", "['" + url + "']");
            // The pump fetches the queued download to its destination, broadcasts its completion,
            // and records the installer activity the app then starts.
            phone.pump();
            // Request id 0 is the first and only download of this test.
            DownloadManager.Request request = shadowOf(phone.app.getSystemService(DownloadManager.class)).getRequest(0);
            assertEquals(url, shadowOf(request).getUri().toString());
            assertTrue(shadowOf(request).getDestination().getPath().endsWith("/owner-2.3.2.apk"));
            String installer = phone.events.get(phone.events.size() - 1);
            assertTrue(installer, installer.matches("activity file:///.*/download/owner-2\\.3\\.2\\.apk#Intent;"
                    + "type=application/vnd.android.package-archive;launchFlags=0x10000000;end"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void exitAndCloseEndTheProcess() throws Exception {
        // Turns System.exit into a SecurityException, so the test JVM keeps running and the
        // message "exit 0" comes back as the call's string answer; every other permission is
        // allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertTrue(phone.answer("exitApp", "[]", 1).endsWith(" sexit 0"));
            assertTrue(phone.answer("closeApplication", "[]", 1).endsWith(" sexit 0"));
        } finally {
            // Removed in finally, so later tests run without this security manager.
            System.setSecurityManager(null);
        }
        // Both exit calls must also stop MqttService and finish the activity.
        assertEquals(MqttService.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
        assertTrue(phone.activity.isFinishing());
    }

    @Test
    public void toastAndAccelerometer() throws Exception {
        result("toastForSFZ", "['你好']");
        phone.pump();
        assertTrue(phone.events.contains("toast 你好"));

        SensorManager sensors = phone.activity.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // The readings are sent only after this call, so the listener registered by the call
        // receives them.
        String acceleration = " " + phone.call("getAccelerate", "[]") + " ";
        for (float[] reading : new float[][]{{0, 0, 9.8f}, {3, 4, 9.8f}, {9, 9, 9}}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, reading).build());
        }
        assertTrue(phone.await(acceleration, 1).endsWith(" n25"));
    }

    @Test
    public void debugLogGoesToTheLogServer() throws Exception {
        LinkedBlockingQueue<String> logged = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            logged.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8"));
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        ServiceInitialData.LOG_SERVER = "http://127.0.0.1:" + server.getAddress().getPort();
        // DEBUG and LOG_SERVER are static and AppTest does not reset them, so DEBUG is turned off
        // again in finally.
        ServiceInitialData.DEBUG = true;
        try {
            LogInServer.Log("connect success", "VERBOSE");
            // Waits up to five seconds for the request, whose decoded query carries the message
            // and its level.
            assertEquals("log=connect success&type=VERBOSE", logged.poll(5, TimeUnit.SECONDS));
        } finally {
            ServiceInitialData.DEBUG = false;
            server.stop(0);
        }
    }
}
