/*
 * Runs as a started service while the driver is logged in, sending each location fix and each
 * screen event to the backend's /driver/event endpoints. Screens reach it through local
 * broadcasts. The receiver keeps the current job id from JOB_START and JOB_PAUSE and forwards the
 * other events. The location callback packs each fix with the stored status, busy flag and job id.
 * Both paths end in report, which flattens the extras into form fields and posts them with the
 * token read at the last start; starting without a token stops the service at once.
 */
package com.dravotor.driver.android.rushbikedriver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.loopj.android.http.RequestParams;

/**
 * Reports the driver's location, status and current job to the server, and hands the screens'
 * job events to it.
 */
public class AppService extends Service {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Only these actions reach the receiver; any other local broadcast is ignored.
     */
    private static final String[] EVENTS = { "JOB_START", "JOB_PAUSE", "JOB_DONE", "SUBMIT_NOW",
            "STARTWAITING", "STOPWAITING", "SET_PACKAGEIMG", "SET_SIGNATUREIMG" };

    /**
     * The screen in front: "jobList" or "jobDetail".
     */
    public static String onScreen;

    private SharedPreferences sharedPref;
    private MyLocationManager myLocationManager = new MyLocationManager();
    private Handler mainThread = new Handler(Looper.getMainLooper());
    // Kept from the last start, so that the logout report still goes out after the token is removed.
    private String token;
    private String jobId;

    /**
     * JOB_START and JOB_PAUSE only set or clear jobId and are not sent. JOB_DONE clears jobId and
     * is then sent. Every other event is sent as it arrived.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "Received " + action);
            if (action.equals("JOB_START")) {
                jobId = intent.getStringExtra("_id");
                return;
            }
            if (action.equals("JOB_PAUSE")) {
                jobId = null;
                return;
            }
            if (action.equals("JOB_DONE")) {
                jobId = null;
            }
            report(action, intent.getExtras());
            // Once the report is queued, arg 1 stops the service; the post already holds the
            // token, so it still goes out. Any other arg value, such as 2, leaves the service
            // running.
            if (action.equals("SUBMIT_NOW") && intent.getIntExtra("arg", 0) == 1) {
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPref = getSharedPreferences("login", MODE_PRIVATE);
        IntentFilter filter = new IntentFilter();
        for (String event : EVENTS) {
            filter.addAction(event);
        }
        // The receiver is registered here and removed in onDestroy, so events arrive only while
        // the service exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The token is read again at every start command, so a newer login's token replaces the
        // kept one.
        token = sharedPref.getString("token", null);
        if (token == null) {
            stopSelf();
            // Returning not-sticky means the system does not restart a service that has no token.
            return START_NOT_STICKY;
        }
        myLocationManager.startTrackLocation(this, new MyLocationManager.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                final Bundle fix = new Bundle();
                // A null fix leaves out lat and lng but still reports the status, the busy flag
                // and the job.
                if (location != null) {
                    fix.putDouble("lat", location.getLatitude());
                    fix.putDouble("lng", location.getLongitude());
                }
                fix.putString("status", sharedPref.getString("status", "available"));
                fix.putBoolean("isBusy", sharedPref.getBoolean("isBusy", false));
                // A null jobId goes into the Bundle, but report drops null values, so no jobId
                // field is sent while no job is running.
                fix.putString("jobId", jobId);
                // The tracking timer calls this off the main thread, where async-http can't post.
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        report("LOCATION", fix);
                    }
                });
            }
        });
        if (intent != null && intent.getBooleanExtra("fromAlarm", false)) {
            // An alarm start asks for a fix now instead of waiting for the timer; GetLastLocation
            // runs on this thread.
            myLocationManager.new GetLastLocation().run();
        }
        return START_STICKY;
    }

    private void report(String event, Bundle extras) {
        RequestParams params = new RequestParams();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Null extras are skipped and the rest become strings; for example, routeIndex 0
                // is sent as "0" and isBusy true as "true".
                if (extras.get(key) != null) {
                    params.put(key, String.valueOf(extras.get(key)));
                }
            }
        }
        API.postWithToken(token, "/driver/event/" + event, params, null);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        myLocationManager.stopTrackLocation();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
