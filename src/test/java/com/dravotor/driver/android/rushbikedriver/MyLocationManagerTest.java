/*
 * Tests how MyLocationManager picks between the last known GPS and network fixes. choose() plants
 * both fixes on the shadow LocationManager, starts tracking with a callback that records the
 * location handed on, then runs GetLastLocation directly. The tests pin the rules: fixes more than
 * ten seconds apart go to the newer one, while closer fixes go to the smaller accuracy radius,
 * with a tie going to network. A single fix is taken as is, and none gives null. With no provider
 * enabled, tracking does not start.
 */
package com.dravotor.driver.android.rushbikedriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyLocationManagerTest {
    /**
     * JUnit builds a new instance for each test, so these fields start fresh per test. Within one
     * test, however, chosen carries over between choose() calls.
     */
    private Context context = RuntimeEnvironment.getApplication();
    private LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    private MyLocationManager manager = new MyLocationManager();
    private Location chosen;

    @After
    public void stop() {
        // Stopping after each test keeps tracking started in one test from running on into the
        // next.
        manager.stopTrackLocation();
    }

    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    /** Sets each provider's last fix (null for none) and returns the provider of the fix handed on. */
    private String choose(Location gps, Location network) {
        // Only the network provider is enabled here, and GPS keeps the shadow's default state. A
        // null argument clears that provider's last fix.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        manager.startTrackLocation(context, new MyLocationManager.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                chosen = location;
            }
        });
        // GetLastLocation is an inner class, so it is created on this manager. Running it directly
        // makes the choice now instead of after a delay.
        manager.new GetLastLocation().run();
        // Because chosen is not cleared between calls, the later null case passes only if the
        // callback is actually invoked with null.
        return chosen == null ? null : chosen.getProvider();
    }

    @Test
    public void fixesMoreThanTenSecondsApartGoByTime() {
        // The fixes are 15,000 ms apart, above the 10 s limit, so the newer fix wins even with the
        // worse radius. The network fix at 115000 beats a 5 m GPS fix, and then a GPS fix at
        // 130000 beats a 5 m network fix.
        assertEquals("network", choose(fix("gps", 100000, 5), fix("network", 115000, 50)));
        assertEquals("gps", choose(fix("gps", 130000, 50), fix("network", 115000, 5)));
    }

    @Test
    public void closeFixesGoByAccuracyAndATieGoesToNetwork() {
        // Here the fixes are 8,000 ms apart, within 10 s, so accuracy decides: 5 beats 20 in
        // either direction. Equal time and equal accuracy go to network.
        assertEquals("gps", choose(fix("gps", 100000, 5), fix("network", 108000, 20)));
        assertEquals("network", choose(fix("gps", 100000, 20), fix("network", 108000, 5)));
        assertEquals("network", choose(fix("gps", 100000, 10), fix("network", 100000, 10)));
    }

    @Test
    public void aSingleFixIsTakenAndNoneGivesNull() {
        assertEquals("gps", choose(fix("gps", 100000, 5), null));
        assertEquals("network", choose(null, fix("network", 100000, 5)));
        assertNull(choose(null, null));
    }

    @Test
    public void noProviderMeansNoTracking() {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(manager.startTrackLocation(context, null));
    }
}
