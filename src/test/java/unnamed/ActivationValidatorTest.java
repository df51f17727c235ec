package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.cyvevex.dp4mobile.common.managers.GeolocationManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivationValidatorTest {

	@Test
	public void aFixInsideTheConfiguredZonePassesAndOneOutsideDoesNot() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) app.getSystemService(LocationManager.class);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivationValidator.createInstance(app);
		ActivationValidator validator = (ActivationValidator) GeolocationManager.getInstance();
		AuthorizedZone zone = new AuthorizedZone();
		zone.setNorth(51.6);
		zone.setWest(2.5);
		zone.setSouth(49.5);
		zone.setEast(6.4);
		List zones = Collections.singletonList(zone);

		assertTrue(validator.isReady());
		assertTrue(fetchAt(validator, locations, zones, 50.85, 4.35));
		assertFalse(fetchAt(validator, locations, zones, 48.86, 2.35));
	}

	private static boolean fetchAt(final ActivationValidator validator, final LocationManager locations,
			final List zones, final double latitude, final double longitude) throws Exception {
		FutureTask<Boolean> fetch = new FutureTask<Boolean>(() -> validator.fetchLocation(100, 10, zones));
		new Thread(fetch).start();
		while (shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()) {
			Thread.sleep(10);
		}
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations).simulateLocation(fix);
		return fetch.get(10, TimeUnit.SECONDS);
	}
}
