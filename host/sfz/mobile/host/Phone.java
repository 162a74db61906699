package sfz.mobile.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import sfz.mobile.activity.MainActivity;
import sfz.mobile.util.ServiceInitialData;

/**
 * The phone's part under Robolectric, and no more: it starts the app as the launcher would, creates
 * each service that the app starts, binds Paho's service, has a ringtone, completes the app's downloads as the download
 * manager would, and plays the page's side of Cordova's bridge as cordova.js would. What comes back is
 * kept as lines in events: "page URL", the bridge's messages ("S01 ID RESULT", "F09 ID ERROR",
 * "JSCRIPT"), "toast TEXT" and "activity INTENT".
 */
public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<String> events = new ArrayList<String>();
    public MainActivity activity;

    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private WebView webView;
    private ExposedJsApi bridge;
    private int bridgeSecret;
    private int lastCallbackId = 0;
    private int toastsSeen = 0;
    private int downloadsDone = 0;

    /**
     * Points the app at the broker that the system properties name, and at the log server when one is
     * named (which turns the remote log on), then starts it.
     */
    public static Phone start() throws Exception {
        ServiceInitialData.MQTT_SERVER = System.getProperty("mqtt.host", "127.0.0.1");
        ServiceInitialData.port = Integer.getInteger("mqtt.port", 1883);
        if (System.getProperty("log.server") != null) {
            ServiceInitialData.LOG_SERVER = System.getProperty("log.server");
            ServiceInitialData.DEBUG = true;
        }
        Phone phone = new Phone();
        phone.giveRingtone();
        phone.bindPahoService();
        phone.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        phone.webView = phone.activity.findViewById(100);
        phone.bridge = (ExposedJsApi) shadowOf(phone.webView).getJavascriptInterface("_cordovaNative");
        // The WebView loads each page to its end, the first one as well
        shadowOf(phone.webView).performSuccessfulPageLoadClientCallbacks();
        String firstPage = shadowOf(phone.webView).getLastLoadedUrl();
        shadowOf(phone.webView).getWebViewClient().onPageStarted(phone.webView, firstPage, null);
        shadowOf(phone.webView).getWebViewClient().onPageFinished(phone.webView, firstPage);
        phone.pump();
        return phone;
    }

    /** The phone's default ringtone, 30 s long */
    private void giveRingtone() {
        Uri ringtone = Uri.parse("content://media/internal/audio/media/1");
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, ringtone.toString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    private void bindPahoService() {
        Class<org.eclipse.paho.android.service.MqttService> pahoService = org.eclipse.paho.android.service.MqttService.class;
        Intent intent = new Intent(app, pahoService);
        Service service = Robolectric.buildService(pahoService, intent).create().get();
        services.put(pahoService, service);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, pahoService), service.onBind(intent));
    }

    /** Runs what is due on the main looper, creates the services started meanwhile and collects the events. */
    public void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (!services.containsKey(type)) {
                services.put(type, Robolectric.buildService(type, intent).create().get());
            }
            services.get(type).onStartCommand(intent, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        completeDownloads();
        ShadowWebView shadowWebView = shadowOf(webView);
        CordovaBridge cordovaBridge = ReflectionHelpers.getField(bridge, "bridge");
        if (!cordovaBridge.isSecretEstablished()) {
            // A page loaded: its cordova.js opens the bridge anew, keeping messages queued for polling
            events.add("page " + shadowWebView.getLastLoadedUrl());
            JsPromptResult result = new JsPromptResult(jsResult -> { });
            shadowWebView.getWebChromeClient().onJsPrompt(webView, shadowWebView.getLastLoadedUrl(), "", "gap_init:0", result);
            bridgeSecret = Integer.parseInt(result.getStringResult());
        }
        for (String messages; (messages = bridge.retrieveJsMessages(bridgeSecret, false)) != null; ) {
            collect(messages);
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            events.add("toast " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            events.add("activity " + intent.toUri(0));
        }
    }

    /** Plays the download manager: fetches each queued download to its destination and says it is complete. */
    private void completeDownloads() throws Exception {
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        for (; downloadsDone < downloads.getRequestCount(); downloadsDone++) {
            long id = downloadsDone;
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
            File destination = new File(request.getDestination().getPath());
            destination.getParentFile().mkdirs();
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                events.add("download failed " + e);
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Calls the plugin as the page does, and gives the call's id. */
    public String call(String action, String jsonArgs) throws Exception {
        String callbackId = "MobileUserPlugin" + (++lastCallbackId);
        collect(bridge.exec(bridgeSecret, "MobileUserPlugin", action, callbackId, jsonArgs));
        return callbackId;
    }

    /** Calls the plugin and waits for its answer: "S01 ID RESULT" or "F09 ID ERROR", or null when none came. */
    public String answer(String action, String jsonArgs, int seconds) throws Exception {
        String callbackId = call(action, jsonArgs);
        return await(" " + callbackId + " ", seconds);
    }

    /** Pumps until an event holds the text, up to the given seconds; gives that event, or null. */
    public String await(String text, double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            pump();
            for (String event : events) {
                if (event.contains(text)) {
                    return event;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Splits the bridge's encoding, "LENGTH MESSAGE" repeated, into events. */
    private void collect(String messages) {
        int at = 0;
        while (messages != null && at < messages.length() && messages.charAt(at) != '*') {
            int space = messages.indexOf(' ', at);
            int length = Integer.parseInt(messages.substring(at, space));
            events.add(messages.substring(space + 1, space + 1 + length));
            at = space + 1 + length;
        }
    }
}
