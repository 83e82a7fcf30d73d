/*
 * Checks the location service end to end against the stub backend. Job events must reach the
 * server and come back through the batch update. Alarm and timer fixes must be posted with the
 * status, busy flag and job. Busy and logout reports must still go out after the token is removed.
 * A refreshed push token must land in the login preferences. Every test runs after the harness has
 * started the server and this class has logged in and started the service, and the tests wait on
 * the server's stored data rather than on callbacks.
 */
package com.dravotor.driver.android.rushbikedriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AppServiceTest extends Harness {
    private Context context = RuntimeEnvironment.getApplication();
    private ServiceController<AppService> service;

    @Before
    public void startTheService() throws Exception {
        logIn("somchai", "pass1234");
        // Logging in first matters, because without a token onStartCommand would stop the service.
        service = Robolectric.buildService(AppService.class).create().startCommand(0, 1);
    }

    private void send(String action, String jobId, int routeIndex) {
        // The id goes under both keys: JOB_START reads "_id", while the reported events send
        // "jobId" and "routeIndex" to the server.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action).putExtra("_id", jobId).putExtra("jobId", jobId).putExtra("routeIndex", routeIndex));
    }

    private JSONObject route(int index) throws Exception {
        // Reads the route from the server's own copy of the job, not from the device database.
        return server.find("jobs", "j101").getJSONArray("routes").getJSONObject(index);
    }

    @Test
    public void arriveProofAndDoneReachTheServerAndComeBackInTheBatchUpdate() throws Exception {
        final boolean[] fetched = new boolean[2];
        // The first fetch fills the database and stores a timestamp, so the second fetch asks only
        // for changes since then.
        API.getBatchUpdate(context, msg -> fetched[0] = true);
        waitFor(() -> fetched[0]);

        send("STARTWAITING", "j101", 0);
        // Local broadcasts are delivered through the main looper, which waitFor runs.
        waitFor(() -> route(0).optBoolean("isArrived"));
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("SET_SIGNATUREIMG")
                .putExtra("jobId", "j101").putExtra("routeIndex", 0).putExtra("signatureImgPath", "/uploads/sig.png"));
        send("STOPWAITING", "j101", 0);
        send("JOB_DONE", "j101", 0);
        waitFor(() -> server.find("jobs", "j101").getString("status").equals("Delivered"));
        assertTrue(route(0).getBoolean("isDone"));
        assertEquals("/uploads/sig.png", route(0).getJSONObject("proofOfDelivery").getString("signatureImgPath"));

        API.getBatchUpdate(context, msg -> fetched[1] = true);
        waitFor(() -> fetched[1]);
        // Reading the job back from SQLite shows that the server's changes reached the device.
        JSONObject stored = new JSONObject(new MySQLiteHelper(context).getJobById("j101"));
        assertEquals("Delivered", stored.getString("status"));
        assertTrue(stored.getJSONArray("routes").getJSONObject(0).getBoolean("isArrived"));
    }

    @Test
    public void alarmStartAndTrackingTimerReportTheFixWithStatusAndCurrentJob() throws Exception {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(13.75);
        fix.setLongitude(100.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        prefs().edit().putBoolean("isBusy", true).commit();
        send("JOB_START", "j101", 0);
        // The condition is always true, so this only drains the looper once, which delivers
        // JOB_START and sets the service's jobId.
        waitFor(() -> true);

        // fromAlarm makes the service fetch the last known fix at once.
        service.withIntent(new Intent().putExtra("fromAlarm", true)).startCommand(0, 2);
        waitFor(() -> server.find("drivers", "d1").has("location"));
        JSONObject location = server.find("drivers", "d1").getJSONObject("location");
        // The values arrive as strings because report turns each extra into text.
        assertEquals("13.75", location.getString("lat"));
        assertEquals("100.5", location.getString("lng"));
        assertEquals("true", location.getString("isBusy"));
        assertEquals("j101", location.getString("jobId"));

        fix.setLatitude(13.8);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The private tracker is read by reflection so that its GetLastLocation can run on another
        // thread, as the timer does; the report must then go through the main-thread post.
        Field tracker = AppService.class.getDeclaredField("myLocationManager");
        tracker.setAccessible(true);
        Thread timer = new Thread(((MyLocationManager) tracker.get(service.get())).new GetLastLocation());
        timer.start();
        // join makes sure the post is queued before waitFor runs the looper.
        timer.join();
        waitFor(() -> server.find("drivers", "d1").getJSONObject("location").getString("lat").equals("13.8"));
        assertEquals("13.8", server.find("drivers", "d1").getJSONObject("location").getString("lat"));
    }

    @Test
    public void busySwitchAndLogoutReachTheServerAfterTheTokenIsGone() throws Exception {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("SUBMIT_NOW").putExtra("arg", 2));
        waitFor(() -> "busy".equals(server.find("drivers", "d1").optString("status")));

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("SUBMIT_NOW").putExtra("arg", 1));
        // The token is removed before the looper delivers the logout broadcast, so the report has
        // to use the token the service kept at start.
        prefs().edit().remove("token").commit();
        waitFor(() -> "offline".equals(server.find("drivers", "d1").optString("status")));
        assertEquals("offline", server.find("drivers", "d1").getString("status"));
        // arg 1 must also stop the service.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void refreshedPushTokenIsStored() {
        // The token Firebase reports is expected under fcmToken, where the login screen reads it.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs().getString("fcmToken", null));
    }
}
