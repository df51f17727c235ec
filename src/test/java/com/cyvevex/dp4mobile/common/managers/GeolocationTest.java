/*
 * Grants the location permissions, enables the GPS provider, creates AndroidGeolocationManager and
 * builds a config with one authorized zone. locateAt runs a GeolocationTask on its own thread,
 * waits until the task has registered a GPS listener, and then feeds it one fix. It then joins the
 * task, expects status 2 and returns the manager's insideZone flag.
 */
package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AndroidGeolocationManager;
import unnamed.AuthorizedZone;
import unnamed.GeolocationConfig;

@RunWith(RobolectricTestRunner.class)
public class GeolocationTest {

	@Test
	public void aFixInsideTheConfiguredZonePassesAndOneOutsideDoesNot() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) app.getSystemService(LocationManager.class);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AndroidGeolocationManager.createInstance(app);
		GeolocationConfig config = new GeolocationConfig();
		config.setEnabled(true);
		config.setTimeout(10);
		config.setAccuracy(100);
		// The zone spans latitudes 49.5 to 51.6 and longitudes 2.5 to 6.4. The point 50.85, 4.35
		// lies inside it, while 48.86, 2.35 is south of 49.5 and west of 2.5.
		AuthorizedZone zone = new AuthorizedZone();
		zone.setNorth(51.6);
		zone.setWest(2.5);
		zone.setSouth(49.5);
		zone.setEast(6.4);
		config.getZones().add(zone);

		assertTrue(GeolocationManager.getInstance().isLocationEnabled());
		assertTrue(locateAt(config, locations, 50.85, 4.35));
		assertFalse(locateAt(config, locations, 48.86, 2.35));
	}

	private static boolean locateAt(final GeolocationConfig config, final LocationManager locations,
			final double latitude, final double longitude) throws Exception {
		GeolocationManager manager = GeolocationManager.getInstance();
		Thread task = new Thread(new GeolocationTask(manager, config));
		task.start();
		// A simulated fix reaches only listeners already registered, so the fix is sent only once
		// the task is listening.
		while (shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()) {
			Thread.sleep(10);
		}
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// An accuracy of 20 is within the configured 100.
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations).simulateLocation(fix);
		// The join is capped at 10 seconds, and the status is checked even if the task is still
		// running.
		task.join(10000);
		assertEquals(2, manager.getStatus());
		return manager.insideZone;
	}
}
