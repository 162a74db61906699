/*
 * Writes debug messages to logcat and, when ServiceInitialData.DEBUG is set, also sends them to a
 * remote log endpoint. With DEBUG on, each call starts its own thread, which makes an HTTP GET to
 * the /log path of LOG_SERVER with the message and the type as query parameters. The response
 * stream is opened and then closed without being read, and failures are only printed.
 */
package sfz.mobile.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.net.URLConnection;

public class LogInServer {

    public static void Log(final String log, final String type) {
        // log and type are joined with no separator, so "started" plus "1" is printed as
        // "started1".
        Log.d("sfzmessage", log + type);

        if (ServiceInitialData.DEBUG) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BufferedReader in = null;
                    try {
                        // Only log is URL-encoded; type goes into the query string exactly as
                        // given.
                        URL url = new URL(ServiceInitialData.LOG_SERVER + "/log?log=" + URLEncoder.encode(log, "UTF-8") + "&type=" + type);
                        URLConnection uc = url.openConnection();
                        uc.connect();
                        in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }
}
