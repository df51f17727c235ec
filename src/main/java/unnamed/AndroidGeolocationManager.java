/*
 * Checks the device's position for the shared geolocation layer. It fetches one fix within the
 * given timeout and rejects it if it is less precise than gapAcceptance. It then converts the
 * authorized zones and asks LocationFetcher whether the fix lies in them.
 */
package unnamed;

import android.content.Context;

import com.cyvevex.dp4mobile.common.managers.GeolocationManager;

import java.util.ArrayList;
import java.util.List;

public final class AndroidGeolocationManager extends GeolocationManager {

	private final Context context;

	public static void createInstance(final Context context) {
		instance = new AndroidGeolocationManager(context);
	}

	private AndroidGeolocationManager(final Context context) {
		this.context = context;
	}

	protected final boolean fetchLocation(final int gapAcceptance, final int timeout,
			final List zone) throws LocationException {

		GeoLocation location = LocationFetcher.getLocation(timeout, context, gapAcceptance);

		// A fix whose accuracy value exceeds gapAcceptance is rejected before any zone test; for
		// example, accuracy 80 with gapAcceptance 50 returns false.
		if (location.getAccuracy() > gapAcceptance) {
			return false;
		}

		ArrayList<GeoZone> zoneList = new ArrayList();
		// The raw list is cast element by element, so an element that is not an AuthorizedZone
		// throws ClassCastException here.
		for (final AuthorizedZone o : (List<AuthorizedZone>) zone) {
			zoneList.add(new GeoZone(o.getNorth(), o.getWest(), o
					.getSouth(), o.getEast()));
		}

		return LocationFetcher.isInZones(location, zoneList);
	}

	protected final boolean isLocationEnabled() {
		try {
			return LocationFetcher.isLocationEnabled(context);
		} catch (final Exception e) {
			// Any failure while querying is reported as location disabled.
			return false;
		}
	}

}
