/*
 * Drives a location request end to end. The test grants both location permissions, asks the
 * handler for the current location, then feeds the shadowed location manager a GPS position until
 * the page receives showCurrentlocation. The call's coordinates must match the position.
 */
package com.gartavel.silu.shipper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends Started {
    @Test
    public void gpsFixReachesThePage() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        handler.takeCurrentLocation();
        // Moves the main looper two seconds ahead so any work the request scheduled has run before
        // positions are fed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setAccuracy(5);
        // Current wall and elapsed times keep the position from looking stale.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        String js = null;
        // Resends the position every 100 ms for at most 50 rounds, about five seconds, since
        // listening may start late. The loop stops as soon as the page call arrives.
        for (int i = 0; i < 50 && (js == null || !js.startsWith("showCurrentlocation")); i++) {
            Thread.sleep(100);
            gps.simulateLocation(fix);
            js = received();
        }
        JSONObject sent = argument(js);
        assertEquals(48.8584, sent.getDouble("latitude"), 1e-6);
        // Each coordinate is expected twice: latitude also under t, and longitude also under u.
        assertEquals(48.8584, sent.getDouble("t"), 1e-6);
        assertEquals(2.2945, sent.getDouble("longitude"), 1e-6);
        assertEquals(2.2945, sent.getDouble("u"), 1e-6);
    }
}
