/*
 * Starts the stub server as a separate JVM that serves all tests in the run, and waits until its
 * port accepts connections. The class then wraps its HTTP endpoints for a test: plain GETs, form
 * POSTs to the web API and a full subscriber registration that reads the SMS code from the stub's
 * outbox. idleUntil lets a test drive the main looper while other threads and the server work.
 */
package com.galrara;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stub server (stubs/stubserver) the way the README starts it, once for the whole test
 * run, and lets a test play what the world does through its stub-only requests.
 */
public final class StubServerRun {
    public static final String HTTP = "http://127.0.0.1:18080";
    /** A UK mobile number whose far end answers with no usable audio; newNumber never gives it. */
    public static final String NO_AUDIO = "+447400000001";
    /**
     * Set only by start; a server found already listening leaves it null.
     */
    private static Process process;

    private StubServerRun() {
    }

    /**
     * Starts the server unless one already answers on its port: one that this run started, since
     * the build (pom.xml) stops before the tests while a server started outside them answers.
     */
    public static synchronized void start() throws Exception {
        // Synchronized with this check, so tests starting at once launch at most one server, and
        // one already listening is reused.
        if (process != null || answers()) {
            return;
        }
        // Uses the same Java as the test run, whatever is on the PATH.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // A newer version than the app's, so the update banner shows; a short ring for calls to the
        // app that nobody answers; one number that answers with no audio.
        process = new ProcessBuilder(java, "-Dstub.newestVersion=9.0", "-Dstub.sip.noanswer=3000",
                "-Dstub.sip.noaudio=" + NO_AUDIO,
                "-cp", System.getProperty("stub.classes", "target/classes"), "stubserver.StubServer")
                .inheritIO().start();
        // The shutdown hook stops the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls the port every 100 ms for up to 20 seconds. It gives up early if the process has
        // exited, for example because another program took the port first.
        long end = System.currentTimeMillis() + 20000;
        while (!answers()) {
            if (System.currentTimeMillis() > end || !process.isAlive()) {
                throw new IllegalStateException("stub server did not start");
            }
            Thread.sleep(100);
        }
    }

    private static boolean answers() {
        try (Socket ignored = new Socket("127.0.0.1", 18080)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A GET on the server, the body as text. */
    public static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(HTTP + path).openConnection();
        // Status 400 and above reads the error stream, so the body is returned instead of an
        // exception.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** A random valid UK mobile number (libphonenumber), so that runs sharing one server never meet. */
    public static String newNumber() {
        // The suffix lies between 100000 and 999999, so the result is never NO_AUDIO, whose suffix
        // 000001 is below that range.
        return "+447400" + (100000 + new java.util.Random().nextInt(900000));
    }

    /** A POST of form parameters to the web API, the body as text. */
    public static String post(String action, String... namesAndValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // Arguments are name-value pairs, and only values are URL-encoded. Example: post("x",
            // "phone", "+44 1") sends "phone=%2B44+1".
            body.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                    .append(java.net.URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(HTTP + "/webapi?action=" + action).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /**
     * Registers the number at the server with the password, through the SMS check, as a phone
     * that went through registration would have done.
     */
    public static void registerSubscriber(String number, String password) throws Exception {
        post("request-sms", "phone", number, "deviceId", "test");
        // The '+' is written as %2B because a plain '+' in a query string reads as a space.
        String sms = get("/stub/outbox?number=" + number.replace("+", "%2B"));
        // Takes the six characters that start two after the first colon. Example: "Code: 123456"
        // has its colon at index 4, so the code is characters 6 to 11, "123456".
        String code = sms.substring(sms.indexOf(':') + 2, sms.indexOf(':') + 8);
        post("register", "username", number, "password", password, "verification_code", code);
    }

    /** Runs the main looper until the condition holds, as the app's threads and the server answer. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Each round runs the main-thread messages that have queued, such as service events
            // and task results, before the condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMillis + " ms");
            }
            // The short sleep gives background threads and the server time to post further work.
            Thread.sleep(20);
        }
    }
}
