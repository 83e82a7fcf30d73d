/*
 * Tracks the device location by registering GPS and network listeners, then uses a Timer to pick a
 * fix every 10 seconds. Each run reads the last known fix of each enabled provider, chooses one
 * and passes it to the caller's LocationResult. The listeners only log; fixes reach the caller
 * through getLastKnownLocation. lm and the two enabled flags are set in startTrackLocation and
 * read by the timer task. stopTrackLocation only acts after a successful start.
 */
package com.dravotor.driver.android.rushbikedriver;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class MyLocationManager {
    private final String TAG = this.getClass().getSimpleName();

    LocationManager lm;
    LocationResult locationResult;
    /**
     * Set once per startTrackLocation call; a provider found disabled then is never queried by the
     * timer task, even if it is switched on later.
     */
    boolean gps_enabled = false;
    boolean network_enabled = false;
    Timer timer1;

    /**
     * gotLocation is called from the Timer's background thread, not the main thread, and may
     * receive null.
     */
    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }

    /**
     * Updates here are only logged; the fix handed to the caller is read later through
     * getLastKnownLocation in GetLastLocation.
     */
    LocationListener locationListenerGps = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "GPS Location: "+location.toString());
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    LocationListener locationListenerNetwork = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "Network Location: "+location.toString());
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Does nothing unless a timer exists, as when start returned false. Returns true in every
     * case.
     */
    public boolean stopTrackLocation(){
        if (timer1 != null) {
            Log.d(TAG, "stopTrackLocation");
            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);
            timer1.cancel();
        }
        return true;
    }

    /**
     * Returns false without registering anything when neither provider is enabled; otherwise
     * registers listeners, starts the timer and returns true.
     */
    public boolean startTrackLocation(Context context, LocationResult result) {
        Log.d(TAG, "startTrackLocation");

        locationResult = result;
        // The LocationManager is cached on the first call, so the context of later calls is not
        // used for it.
        if (lm == null)
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // If isProviderEnabled throws, the flag keeps its previous value, which is false before
        // any successful check.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Log.d(TAG, "GPS Location Enabled:"+gps_enabled);
        } catch (Exception ex) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Log.d(TAG, "Network Location Enabled:"+network_enabled);
        } catch (Exception ex) {}

        if (!gps_enabled && !network_enabled) {
            return false;
        } else {
            if (gps_enabled) {
                // Asks for updates at most every 10000 ms and only after 10 metres of movement.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListenerGps);
            }

            if (network_enabled) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListenerNetwork);
            }

            // Cancelling any earlier timer keeps repeated start calls from leaving two tasks
            // reporting at once.
            if (timer1!=null) {
                timer1.cancel();
            }

            timer1 = new Timer();
            // First run 10 seconds after start, then every 10 seconds.
            timer1.schedule(new GetLastLocation(), 10000, 10000);
        }

        return true;
    }

    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            try {
                Log.d(TAG, "Running GetLastLocation");
                Location net_loc = null;
                Location gps_loc = null;

                if (gps_enabled) {
                    gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (network_enabled) {
                    net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                if (gps_loc != null)
                    Log.d(TAG, "Decision: GPS_LOC = " + gps_loc.toString());
                if (net_loc != null)
                    Log.d(TAG, "Decision: NET_LOC = " + net_loc.toString());

                //if there are both values, use the latest one, or the more accurate one when they are close in time
                if (gps_loc != null && net_loc != null ) {
                    Log.d(TAG, "GPS: "+gps_loc.getTime()+" "+gps_loc.getAccuracy());
                    Log.d(TAG, "NET: "+net_loc.getTime()+" "+net_loc.getAccuracy());
                    Log.d(TAG, "Time different: "+Math.abs(gps_loc.getTime()-net_loc.getTime()));
                    // Example: GPS fix at 100000 ms and network fix at 95000 ms differ by 5000, so
                    // accuracy decides, and GPS at 8 m beats network at 30 m. With the network fix
                    // at 80000 ms the gap is 20000, so the newer GPS fix wins.
                    if (Math.abs(gps_loc.getTime()-net_loc.getTime())>10000) {
                        Log.d(TAG, "Choose based on time");
                        //choose based on time
                        if (gps_loc.getTime() > net_loc.getTime())
                            locationResult.gotLocation(gps_loc);
                        else
                            locationResult.gotLocation(net_loc);
                    }
                    else {
                        Log.d(TAG, "Choose based on accuracy");
                        //choose based on accuracy (smaller radius is more accurate)
                        if (gps_loc.getAccuracy() < net_loc.getAccuracy())
                            locationResult.gotLocation(gps_loc);
                        else
                            locationResult.gotLocation(net_loc);
                    }
                } else if (gps_loc != null) {
                    locationResult.gotLocation(gps_loc);
                } else if (net_loc != null) {
                    locationResult.gotLocation(net_loc);
                } else {
                    // With no fix from either provider the caller still gets a call, with null.
                    locationResult.gotLocation(null);
                }
            }
            catch(Exception e) {
                // Any exception, including one thrown by the caller's callback, is logged and
                // swallowed, so the Timer thread keeps running later tasks.
                Log.e(TAG, "Have something wrong: "+e.getMessage());
                e.printStackTrace();
            }

            return;
        }
    }
}
