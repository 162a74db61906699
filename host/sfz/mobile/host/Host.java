/*
 * Runs the app from the command line: main runs Session as a JUnit test so that
 * RobolectricTestRunner supplies the simulated Android environment, then exits with 0 only if that
 * test passed. Session starts a Phone and a background thread that queues the lines of standard
 * input. One loop does everything else in turn: it pumps the phone, prints the events not yet
 * printed, and takes at most one queued command. A command is either a pause or a plugin call.
 */
package sfz.mobile.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric with Phone playing the phone's part. Reads lines
 * "ACTION JSON-ARRAY" from standard input and calls MobileUserPlugin with them as the page would;
 * "wait N" waits N seconds. Prints every event as it comes, until the input ends.
 */
public class Host {
    /**
     * Queue marker for the end of input; the reader drops blank lines, so no command line can be
     * mistaken for it.
     */
    private static final String END = "";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
            // readLine blocks, so standard input is read on its own thread and the main loop keeps
            // pumping while no input comes.
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        if (!line.trim().isEmpty()) {
                            lines.add(line.trim());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Queued after end of input and after a read error alike, so the loop always gets
                // a signal to stop.
                lines.add(END);
            });
            // Daemon, so a reader still blocked on input does not keep the JVM alive.
            reader.setDaemon(true);
            reader.start();

            Phone phone = Phone.start();
            int printed = 0;
            long waitUntil = 0;
            while (true) {
                phone.pump();
                // printed counts the events already written, so each event is printed once.
                for (; printed < phone.events.size(); printed++) {
                    System.out.println(phone.events.get(printed));
                }
                // During a wait the phone is still pumped every 100 ms, but no command is taken
                // until the time has passed.
                if (System.currentTimeMillis() < waitUntil) {
                    Thread.sleep(100);
                    continue;
                }
                // The timeout keeps the loop pumping about every 100 ms even when no input
                // arrives.
                String line = lines.poll(100, TimeUnit.MILLISECONDS);
                if (line == null) {
                    continue;
                }
                if (line.equals(END)) {
                    break;
                }
                System.out.println("> " + line);
                // Splits into at most two parts: "getDeviceToken []" gives action "getDeviceToken"
                // and arguments "[]"; a line with no arguments is sent with "[]".
                String[] parts = line.split("\\s+", 2);
                if (parts[0].equals("wait")) {
                    // "wait 1.5" sets waitUntil to now plus 1500 ms.
                    waitUntil = System.currentTimeMillis() + (long) (Double.parseDouble(parts[1]) * 1000);
                } else {
                    phone.call(parts[0], parts.length > 1 ? parts[1] : "[]");
                }
            }
        }
    }
}
