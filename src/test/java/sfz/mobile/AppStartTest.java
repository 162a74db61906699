/*
 * Robolectric tests of how the app starts and lives, each run on a fresh app and Phone from
 * AppTest. They check the first page, the service and Bluetooth on start. They check which page
 * opens while a visit waits for the activity, the boot and push receivers, and local broadcasts
 * turning into page scripts. They check the double back press and how a WeChat response is
 * forwarded. One test reads the source files: each JavaScript function that the Java side calls
 * through doJavaScript must be defined in pages.js, and each page must load cordova.js and
 * pages.js.
 */
package sfz.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sfz.mobile.activity.MainActivity;
import sfz.mobile.activity.wxapi.WXEntryActivity;
import sfz.mobile.application.MainApplication;
import sfz.mobile.service.MqttService;
import sfz.mobile.util.ServiceInitialData;
import sfz.mobile.util.SFZHuaweiReceiver;

public class AppStartTest extends AppTest {
    @Test
    public void startOpensMainPageStartsServiceAndSwitchesBluetoothOn() throws Exception {
        // The first event is the "page" line that Phone.start records on its first pump, so it
        // names the page loaded at launch.
        assertEquals("page file:///android_asset/www/ownermain.html", phone.events.get(0));
        // The service exists because each pump creates the services that the app started.
        assertNotNull(MqttService.serviceInstance);
        assertFalse(MainApplication.deviceId.isEmpty());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isEnabled());
        // This is the test's first call on a new Phone, so its id is MobileUserPlugin1; Cordova's
        // encoding puts n before a number, so SDK 28 gives "S01 MobileUserPlugin1 n28".
        assertEquals("S01 MobileUserPlugin1 n" + Build.VERSION.SDK_INT, phone.answer("getAndroidVersionNumber", "[]", 1));
        assertEquals(Collections.singletonList(MainActivity.class.getName()), MainActivity.getActivities(phone.app));

        NotificationManager notifications = phone.app.getSystemService(NotificationManager.class);
        // Posts a notification so that onStart can be seen to clear it.
        notifications.notify(0, new Notification.Builder(phone.app).setSmallIcon(android.R.drawable.sym_call_incoming).build());
        phone.activity.onStart();
        assertEquals(0, shadowOf(notifications).size());

        // The app turned Bluetooth on at start, so destroying the activity turns it off; after
        // that, it is switched on by hand before the second activity is built.
        phone.activity.onDestroy();
        assertFalse("turned off as the app turned it on", adapter.isEnabled());
        adapter.enable();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        second.onDestroy();
        // Bluetooth was on before the second activity was created, so that activity's destroy must
        // leave it on.
        assertTrue("left on as it was on before", adapter.isEnabled());

        // With no Bluetooth on the device, setup and destroy must finish without throwing; this
        // step has no other assertion.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
    }

    @Test
    public void visitBeforeTheActivityExistsOpensTheCallingPage() {
        // Set before the activity is built, because the page is chosen while the activity is set
        // up.
        ServiceInitialData.isWaitingForActivityCreate = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 100 is the id that Phone also uses to find the app's WebView.
        WebView webView = activity.findViewById(100);
        assertEquals("file:///android_asset/www/ownercalling.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void bootStartsTheServiceAndPushIntentsReachTheReceiver() {
        phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the boot receiver, which starts MqttService as the next
        // started service.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MqttService.class.getName(), shadowOf(phone.app).getNextStartedService().getComponent().getClassName());
        Intent push = new Intent("com.huawei.android.push.intent.RECEIVE");
        // The first receiver registered for the push action is expected to be SFZHuaweiReceiver.
        assertTrue(shadowOf(phone.app).getReceiversForIntent(push).get(0) instanceof SFZHuaweiReceiver);
    }

    @Test
    public void localBroadcastRunsTheTipOnThePage() throws Exception {
        // Three broadcasts are sent, but only the first two types are expected to produce a
        // script; "Other" must produce none.
        for (String type : new String[]{"NewCommunityMessage", "NewVisitMessage", "Other"}) {
            LocalBroadcastManager.getInstance(phone.app).sendBroadcast(new Intent("sfz.mobile.localbroadcast").putExtra("type", type));
        }
        // The pump runs the receivers and collects the scripts they queued; events starting with J
        // are scripts the native side sent for the page to run, kept in the order sent.
        phone.pump();
        assertEquals(Arrays.asList("JaddNewCommunityMessageTip();", "JaddNewVisitMessageTip();"),
                phone.events.stream().filter(event -> event.startsWith("J")).collect(Collectors.toList()));

        phone.activity.onDestroy();
        // Reads LocalBroadcastManager's private receiver map, because the class offers no public
        // way to list its receivers.
        Map<BroadcastReceiver, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(phone.app), "mReceivers");
        assertFalse("a closed activity hears no more", receivers.containsKey(ReflectionHelpers.getField(phone.activity, "localMessageReceiver")));
    }

    @Test
    public void backKeyTwiceWithinTwoSecondsMovesTheTaskToBack() {
        // The first press is consumed and only shows the toast.
        assertTrue(phone.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(phone.activity).isTaskMovedToBack());
        // A second press within two seconds moves the task to the back and shows no second toast,
        // so the count stays at 1.
        phone.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(phone.activity).isTaskMovedToBack());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void wechatResponseWithNoCallWaitingBringsTheAppForward() throws Exception {
        // WeChat's part: its response to this app's entry activity
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = phone.app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.token = "com.tencent.mm.openapi.token";
        args.content = "weixin://sendresp?appid=wx0000000000000000";
        args.bundle = new Bundle();
        SendAuth.Resp response = new SendAuth.Resp();
        response.code = "code1";
        // The response carries code "code1", written into the bundle the way the SDK reads it
        // back.
        response.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        assertTrue(MMessageActV2.send(phone.app, args));
        Intent fromWechat = shadowOf(phone.app).getNextStartedActivity();

        // No plugin call is waiting, because AppTest clears callbackContext, so the entry activity
        // is expected to start an activity in the app's own package.
        Robolectric.buildActivity(WXEntryActivity.class, fromWechat).setup();
        Intent forward = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(phone.app.getPackageName(), forward.getPackage());
    }

    @Test
    public void everyPageDefinesWhatTheNativeSideCallsOnIt() throws Exception {
        Set<String> called = new TreeSet<>();
        // Captures the function name in calls such as doJavaScript("closeBluetooth(..."), which
        // gives closeBluetooth; the paths are relative, so the test must run from the module's
        // root folder.
        Matcher calls = Pattern.compile("doJavaScript\\(\"(\\w+)\\(").matcher(source("src/main/java"));
        while (calls.find()) {
            called.add(calls.group(1));
        }
        // Checks that the pattern still finds known calls; without this, a pattern that matched
        // nothing would let the loop below pass while checking nothing.
        assertTrue(called.containsAll(Arrays.asList("addNewVisitMessageTip", "closeBluetooth", "updateDeviceToken")));
        String shared = new String(Files.readAllBytes(Paths.get("src/main/assets/www/js/pages.js")));
        for (String function : called) {
            assertTrue(function, shared.contains("function " + function + "("));
        }
        for (String page : new String[]{"ownermain", "ownercalling", "mobilelogon", "visitrecordlist"}) {
            String html = new String(Files.readAllBytes(Paths.get("src/main/assets/www", page + ".html")));
            // Each page must include both scripts, written exactly as in this string.
            assertTrue(page, html.contains("<script src=\"cordova.js\"></script>") && html.contains("<script src=\"js/pages.js\"></script>"));
        }
    }

    /**
     * Joins the text of every .java file under the folder; the try-with-resources closes the file
     * stream.
     */
    private static String source(String folder) throws Exception {
        StringBuilder all = new StringBuilder();
        try (java.util.stream.Stream<Path> files = Files.walk(Paths.get(folder))) {
            for (Path file : files.filter(path -> path.toString().endsWith(".java")).collect(Collectors.toList())) {
                all.append(new String(Files.readAllBytes(file)));
            }
        }
        return all.toString();
    }
}
