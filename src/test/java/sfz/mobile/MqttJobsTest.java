/*
 * Runs the app's MQTT jobs end to end under Robolectric against a real mosquitto process. The
 * broker is started once per class on a free loopback port, and a Paho client named "gate" is
 * connected before each test and subscribed to every topic. Tests log in, connect the app and wait
 * until its subscribe count is reached, then publish JSON frames from the gate. They assert on
 * phone events, visit records in the database and the frames the app publishes back. After each
 * test the app is disconnected and the gate client closed, so every test starts unconnected.
 */
package sfz.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import sfz.mobile.mqttclient.Connection;
import sfz.mobile.mqttclient.Connections;
import sfz.mobile.service.MqttService;
import sfz.mobile.util.AlertMessage;
import sfz.mobile.util.DatabaseHelper;
import sfz.mobile.util.ServiceInitialData;

/** The jobs that go through the broker: a mosquitto on loopback, and a gate terminal played by the test. */
public class MqttJobsTest extends AppTest {
    private static final String MAIN_PAGE = "page file:///android_asset/www/ownermain.html";
    /**
     * Picked once in startBroker and also set as the mqtt.port system property; restarting the
     * broker in the reconnect test reuses it.
     */
    private static int port;
    private static Process broker;
    /**
     * JUnit builds a new instance per test, so each test gets an empty queue; entries are "topic
     * payload" strings.
     */
    private final LinkedBlockingQueue<String> atGate = new LinkedBlockingQueue<>();
    private MqttClient gate;

    @BeforeClass
    public static void startBroker() throws Exception {
        // Port 0 lets the OS choose a free port; the socket is closed at once so mosquitto can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("mqtt.port", String.valueOf(port));
        broker = mosquitto();
    }

    private static Process mosquitto() throws Exception {
        File config = File.createTempFile("mosquitto", ".conf");
        // Listens only on loopback and admits clients without credentials, which the gate client
        // needs since it connects with none.
        Files.write(config.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous true\n").getBytes());
        // Both output streams are merged and discarded, so no unread pipe can fill up and block
        // the broker.
        Process process = new ProcessBuilder("mosquitto", "-c", config.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls up to 100 times at 50 ms, about 5 s, until a TCP connect succeeds; a refused
        // connect is swallowed and retried.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("mosquitto did not start");
    }

    @AfterClass
    public static void stopBroker() {
        // The reconnect test replaces broker with a new process, so this stops whichever one is
        // current.
        broker.destroy();
    }

    @Before
    public void startGate() throws Exception {
        gate = new MqttClient("tcp://127.0.0.1:" + port, "gate", new MemoryPersistence());
        gate.connect();
        // With "#", the gate also receives its own publications, not only the app's;
        // receivedAtGate filters by topic.
        gate.subscribe("#", (topic, message) -> atGate.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8)));
    }

    @After
    public void disconnect() throws Exception {
        // The flag is static, so it is reset here to keep it from leaking into the next test.
        ServiceInitialData.isNeedConnect = false;
        if (ServiceInitialData.isConnect) {
            MqttService.disconnectForSFZ();
            // Waits up to 100 × 0.05 s = 5 s for isConnect to drop, pumping the phone so the
            // disconnect can complete.
            for (int i = 0; i < 100 && ServiceInitialData.isConnect; i++) {
                pumpFor(0.05);
            }
        }
        if (gate.isConnected()) {
            gate.disconnect();
        }
    }

    /** Pumps the phone for the given seconds: no event holds a NUL. */
    private void pumpFor(double seconds) throws Exception {
        phone.await("\0", seconds);
    }

    /** Logs in and connects as the login page does, then waits until the app has its subscriptions. */
    private void connect(String houses, int subscriptions) throws Exception {
        login("42", houses);
        // A success answer starts with S01; a refused connect instead ends with " sconnect error",
        // as loginConnectsOrAnswersTheRefusal shows.
        assertTrue(phone.answer("connectMQTT", "['SFZDriving']", 10).startsWith("S01"));
        awaitSubscriptions(subscriptions);
    }

    private int awaitSubscriptions(int count) throws Exception {
        // The connection's private action history is reached by reflection through MqttService's
        // private clientHandle; each subscribe is logged there with a "subscribe" prefix.
        Connection connection = Connections.getInstance(phone.app).getConnection(ReflectionHelpers.getStaticField(MqttService.class, "clientHandle"));
        List<String> history = ReflectionHelpers.getField(connection, "history");
        // The count is one per house topic, one per community and one for the user, so one house
        // in one community gives 3. The loop stops at count or after about 5 s.
        for (int i = 0; i < 100 && history.stream().filter(action -> action.startsWith("subscribe")).count() < count; i++) {
            pumpFor(0.05);
        }
        // The count is read only after this extra wait, so surplus subscriptions show up as a
        // mismatch in the caller's assertEquals.
        pumpFor(0.3);
        return (int) history.stream().filter(action -> action.startsWith("subscribe")).count();
    }

    /**
     * For example, a visit to n_h_h_101 at now publishes
     * {"from":"g_7","to":"n_h_h_101","type":"visit",...,"requesttime":"<now>"} at QoS 1, not
     * retained. The app answers g_7 on n_g_g_7, and handleOf finds the record by that requesttime
     * string.
     */
    private void fromGate(String topic, String type, String data, long requestTime) throws Exception {
        String message = new JSONObject().put("from", "g_7").put("to", topic).put("type", type).put("data", data)
                .put("version", "1").put("requesttime", String.valueOf(requestTime)).toString();
        gate.publish(topic, message.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    private JSONObject receivedAtGate(String topic) throws Exception {
        // Each poll waits up to 5 s; messages for other topics are consumed and lost to later
        // calls. Null comes back only after 5 s without any message.
        for (String message; (message = atGate.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (message.startsWith(topic + " ")) {
                return new JSONObject(message.substring(topic.length() + 1));
            }
        }
        return null;
    }

    private static String handleOf(String requestTime) throws Exception {
        // Finds the record whose requestTime equals the given string and returns its handle, or
        // null if none of the returned records match.
        JSONArray records = DatabaseHelper.getVisitRecord("0", "10");
        for (int i = 0; i < records.length(); i++) {
            if (records.getJSONObject(i).getString("requestTime").equals(requestTime)) {
                return records.getJSONObject(i).getString("handle");
            }
        }
        return null;
    }

    @Test
    public void serviceSubscribesTheStoredHousesAndReconnectsAfterALostConnection() throws Exception {
        // The last house argument decides no-disturb: m2 with "0" is the only house that ends up
        // in noDisturbTopicList.
        login("42", "[" + house("m1", "101", "c1", "1") + "," + house("m2", "102", "c1", "0") + "]");
        phone.app.startService(new Intent(phone.app, MqttService.class));
        phone.pump();
        assertEquals("two houses, one community, the user", 4, awaitSubscriptions(4));
        assertTrue(ServiceInitialData.isConnect && ServiceInitialData.isNeedConnect);
        assertEquals("[n_h_h_102]", ServiceInitialData.noDisturbTopicList.toString());

        // Set to a calling page first so the test can check the app returns to the main page when
        // the connection is lost.
        ServiceInitialData.currentPage = "Calling";
        broker.destroy();
        // Waiting for the process to exit makes sure the connection is really gone before waiting
        // up to 15 s for the toast.
        broker.waitFor();
        assertNotNull(phone.await("toast 网络异常", 15));
        assertTrue(phone.events.lastIndexOf(MAIN_PAGE) > 0);
        assertFalse(ServiceInitialData.isConnect);
        broker = mosquitto();
        // Allows up to 250 × 0.1 s = 25 s for the app to reconnect on its own once the broker is
        // back on the same port.
        for (int i = 0; i < 250 && !ServiceInitialData.isConnect; i++) {
            pumpFor(0.1);
        }
        assertTrue(ServiceInitialData.isConnect);
    }

    @Test
    public void visitIsRecordedRingsAsTheSettingsSayAndIsAnsweredToTheGate() throws Exception {
        connect("[" + house("m1", "101", "c1", "1") + "]", 3);
        phone.answer("updateFirstOpenApp", "[]", 1);
        // Vibration is switched off here, which is why the vibrator must be idle while the ring
        // plays.
        phone.answer("updateSingleSetting", "['isvibrate','false']", 1);
        long now = System.currentTimeMillis();
        fromGate("n_h_h_101", "visit", "访客甲", now);

        assertNotNull(phone.await("Jlocation.replace(\"ownercalling.html\");", 5));
        assertTrue(phone.events.contains("JaddNewVisitMessageNumber()"));
        assertTrue(phone.events.contains("activity #Intent;launchFlags=0x10020020;component=sfz.mobile.activity/.MainActivity;end"));
        assertEquals("visiting", handleOf(String.valueOf(now)));
        assertEquals("7", DatabaseHelper.getInitialDataForCalling().getString("gcId"));
        // The app acknowledges the visit to the terminal in the frame's from field, with data
        // "owner" plus the user id and the visit's requesttime echoed.
        JSONObject visitStatus = receivedAtGate("n_g_g_7");
        assertEquals("visitstatus", visitStatus.getString("type"));
        assertEquals("owner42", visitStatus.getString("data"));
        assertEquals(String.valueOf(now), visitStatus.getString("requesttime"));

        MediaPlayer ring = ReflectionHelpers.getStaticField(AlertMessage.class, "mp");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ring).getState());
        assertFalse(shadowOf(phone.app.getSystemService(Vibrator.class)).isVibrating());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void visitsThatMustNotRing() throws Exception {
        // House 101 is no-disturb ("0") and house 102 is in a second community, so five
        // subscriptions are expected.
        connect("[" + house("m1", "101", "c1", "0") + "," + house("m2", "102", "c2", "1") + "]", 5);
        long now = System.currentTimeMillis();
        fromGate("n_h_h_101", "visit", "免打扰", now);
        // Three minutes older than now, a visit the app records but must not ring for.
        fromGate("n_h_h_102", "visit", "太早", now - 3 * 60 * 1000);
        // The quit arrives before the visit with the same time now+1, so that visit counts as
        // already hung up.
        fromGate("n_h_h_102", "quitstatus", "", now + 1);
        fromGate("n_h_h_102", "visit", "已挂断", now + 1);
        for (int i = 0; i < 100 && DatabaseHelper.getVisitRecord("0", "10").length() < 3; i++) {
            pumpFor(0.05);
        }
        assertEquals(3, DatabaseHelper.getVisitRecord("0", "10").length());
        pumpFor(0.5);
        assertFalse(phone.events.stream().anyMatch(event -> event.startsWith("activity")));
        // Null here takes the full 5 s poll and proves no visitstatus was sent for any of the
        // three visits.
        assertNull(receivedAtGate("n_g_g_7"));
    }

    @Test
    public void anotherTerminalTakesTheCallAndOpensTheDoor() throws Exception {
        connect("[" + house("m1", "101", "c1", "1") + "]", 3);
        long now = System.currentTimeMillis();
        fromGate("n_h_h_101", "visit", "访客甲", now);
        assertNotNull(phone.await("page file:///android_asset/www/ownercalling.html", 5));
        fromGate("n_h_h_101", "photo", "p1.jpg", now);
        fromGate("n_h_h_101", "dark", "", now);
        assertNotNull(phone.await("JdealWithVideoTooDark();", 5));
        assertEquals("p1.jpg", DatabaseHelper.getNewPhotoNameForCalling(String.valueOf(now)));

        // Data 99 is not this user's id 42, so the call counts as taken by another terminal;
        // thisTerminalTakesTheCallUntilTheGateQuits sends 42 instead.
        fromGate("n_h_h_101", "calling", "99", now);
        assertNotNull(phone.await("toast 已被其他终端处理", 5));
        assertTrue(phone.events.lastIndexOf(MAIN_PAGE) > phone.events.indexOf("page file:///android_asset/www/ownercalling.html"));
        assertFalse(ServiceInitialData.isRinging);
        fromGate("n_h_h_101", "openstatus", "99", now);
        assertNotNull(phone.await("toast 其他终端已开门", 5));
        assertEquals("open", handleOf(String.valueOf(now)));
    }

    @Test
    public void thisTerminalTakesTheCallUntilTheGateQuits() throws Exception {
        connect("[" + house("m1", "101", "c1", "1") + "]", 3);
        phone.answer("updateFirstOpenApp", "[]", 1);
        long now = System.currentTimeMillis();
        fromGate("n_h_h_101", "visit", "访客甲", now);
        assertNotNull(phone.await("Jlocation.replace(\"ownercalling.html\");", 5));
        fromGate("n_h_h_101", "calling", "42", now);
        assertNotNull(phone.await("toast 通话中", 5));
        assertTrue(ServiceInitialData.isCalling);
        // A second visit arriving during the call must not replace the first call's handling,
        // which ends as reject below.
        fromGate("n_h_h_101", "visit", "访客乙", now + 1);
        fromGate("n_h_h_101", "reject", "99", now);
        fromGate("n_h_h_101", "quitstatus", "", now);
        assertNotNull(phone.await("toast 客人终止通话", 5));
        assertEquals("reject", handleOf(String.valueOf(now)));
        assertFalse(ServiceInitialData.isRinging);
        assertTrue(phone.events.lastIndexOf(MAIN_PAGE) > 0);
    }

    @Test
    public void userAndCommunityTopicsReachThePage() throws Exception {
        connect("[" + house("m1", "101", "c1", "1") + "]", 3);
        gate.publish("n_u_c_c1", new JSONObject().put("communityid", "c1").put("type", "1").put("title", "停水").put("summary", "s")
                .put("content", "c").put("status", "1").put("createtime", "2026-12-17 08:00").put("version", "1").toString().getBytes(StandardCharsets.UTF_8), 1, false);
        assertNotNull(phone.await("JaddNewCommunityMessageNumber()", 5));
        gate.publish("n_u_u_42", new JSONObject().put("type", "communitymessage").put("title", "停水").put("summary", "s").put("version", "1")
                .put("createtime", "2026-12-17 08:00").put("from", "c1").put("to", "u42").toString().getBytes(StandardCharsets.UTF_8), 1, false);
        assertNotNull(phone.await("JaddNewCommunityMessageTip()", 5));
        // An openstatus frame on the user topic, rather than a house topic, takes the door-open
        // path that closes Bluetooth.
        fromGate("n_u_u_42", "openstatus", "g_7", System.currentTimeMillis());
        assertNotNull(phone.await("JcloseBluetooth();", 5));
        assertTrue(phone.events.contains("toast 已开门"));
    }

    @Test
    public void loginConnectsOrAnswersTheRefusal() throws Exception {
        login("42", "[" + house("m1", "101", "c1", "1") + "]");
        // The test assumes nothing listens on the next port, so the connect attempt is refused.
        ServiceInitialData.port = port + 1;
        assertTrue(phone.answer("connectMQTT", "['SFZDriving']", 10).endsWith(" sconnect error"));
        ServiceInitialData.port = port;
        assertTrue(phone.answer("connectMQTT", "['SFZDriving']", 10).startsWith("S01"));
        assertTrue(ServiceInitialData.isConnect);
    }

    @Test
    public void logoutUnsubscribesAndDisconnects() throws Exception {
        connect("[" + house("m1", "101", "c1", "1") + "]", 3);
        assertTrue(phone.answer("updateSettingsForLogout", "[]", 1).startsWith("S01"));
        assertFalse(ServiceInitialData.isNeedConnect);
        assertEquals("", DatabaseHelper.getInitialDataForMain().getString("userName"));
        assertTrue(phone.answer("unsubscribeForSFZ", "['n_h_h_101']", 5).startsWith("S01"));
        assertTrue(phone.answer("disconnectMQTT", "[]", 5).startsWith("S01"));
        assertFalse(ServiceInitialData.isConnect);
    }

    @Test
    public void pageMessagesAndDoorOpeningArePublished() throws Exception {
        connect("[" + house("m1", "101", "c1", "1") + "]", 3);
        assertTrue(phone.answer("sendMQTTMessage", "['calling','42','123','n_h_h_101']", 5).startsWith("S01"));
        JSONObject sent = receivedAtGate("n_h_h_101");
        // Field order and values are compared exactly: the page's arguments become type, data,
        // requesttime and to, and from is the user id.
        assertEquals("{\"from\":\"42\",\"to\":\"n_h_h_101\",\"type\":\"calling\",\"data\":\"42\",\"version\":\"2.3.1\",\"requesttime\":\"123\"}", sent.toString());

        long before = System.currentTimeMillis();
        assertTrue(phone.answer("openDoorMessageFromUser", "['opendoor','g7','n_g_g_7']", 5).startsWith("S01"));
        JSONObject open = receivedAtGate("n_g_g_7");
        assertEquals("opendoor", open.getString("type"));
        // Unlike sendMQTTMessage, the door-open frame carries no caller-given time: requesttime
        // comes from the clock at send time, so it is at least before.
        assertTrue(Long.parseLong(open.getString("requesttime")) >= before);
    }
}
