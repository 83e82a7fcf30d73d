/*
 * Gives each test a fresh stub backend built from the sample data file, points the app's URLs at
 * it, and offers helpers to read the login preferences, wait on the async calls and log in. JUnit
 * runs this class's @Before ahead of a subclass's, so a test's own setup can already log in
 * against the new server.
 */
package com.dravotor.driver.android.rushbikedriver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import backend.StubServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/** Starts the stub backend with its sample data for each test, and points API's backend and media host at it. */
public abstract class Harness {
    protected StubServer server;
    protected int port;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(new String(Files.readAllBytes(Paths.get("stubs/backend/sample-data.json")), StandardCharsets.UTF_8));
        // The port actually used comes back from start and feeds both URLs.
        port = server.start(0);
        // One server answers both API calls and media loads, so uploaded files can be loaded back.
        API.BASE_URL = API.MEDIA_URL = "http://127.0.0.1:" + port;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    /** Runs the main looper, its clock moving on, until the condition holds, for at most 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Running out of time does not fail here; the caller's next assertion reports the timeout.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            // Moving the looper's clock 50 ms runs delayed main-thread work, and the real 10 ms
            // sleep gives the HTTP threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // A final idle runs work that was queued by the call that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in at the server as the login screen does and stores the token and _id. */
    protected void logIn(String username, String password) throws Exception {
        // A blocking connection is used, not the async client, so the token is stored before setup
        // goes on.
        HttpURLConnection connection = (HttpURLConnection) new URL(API.BASE_URL + "/driver/login").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("username=" + username + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // The \A delimiter makes Scanner return the whole body as a single token.
        JSONObject answer = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        prefs().edit().putString("token", answer.getString("token")).putString("_id", answer.getString("_id")).commit();
    }
}
