package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;

/**
 * Gets one position fix from the GPS and network providers: a LocationRequester thread receives
 * the updates into a LocationReceiver, and the caller waits on lock for a fix.
 */
public final class LocationFetcher {

	final Object lock = new Object();
	volatile Looper looper;

	private LocationFetcher() {
	}

	/**
	 * Waits up to timeout seconds for a fix whose accuracy is within gapAcceptance metres, and
	 * returns the last fix received when none is; throws when no fix arrived at all.
	 */
	public static GeoLocation getLocation(final int timeout, final Context context,
			final int gapAcceptance) throws LocationException {
		LocationFetcher fetcher = new LocationFetcher();
		LocationReceiver receiver = new LocationReceiver(fetcher);
		long end = System.currentTimeMillis() + timeout * 1000L;
		Location location;

		synchronized (fetcher.lock) {
			new Thread(new LocationRequester(fetcher, context, receiver)).start();
			location = receiver.getLocation();
			long left = end - System.currentTimeMillis();
			while ((location == null || location.getAccuracy() > gapAcceptance) && left > 0) {
				try {
					fetcher.lock.wait(left);
				} catch (InterruptedException e) {
					break;
				}
				location = receiver.getLocation();
				left = end - System.currentTimeMillis();
			}
		}

		// the requester thread publishes its looper before it asks for updates
		while (fetcher.looper == null) {
			Thread.yield();
		}
		fetcher.looper.quit();
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(receiver);

		if (location == null) {
			throw new LocationException("No position within " + timeout + " s");
		}
		return new GeoLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
	}

	public static boolean isInZones(final GeoLocation location, final List<GeoZone> zones) {
		for (GeoZone zone : zones) {
			if (zone.contains(location)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isLocationEnabled(final Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
}
