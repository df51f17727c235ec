package com.cyvevex.dp4mobile.common.managers;

import java.util.List;

import unnamed.LocationException;

/**
 * Singleton base of the location gate. A GeolocationTask fills status and insideZone from one
 * fetchLocation run; the subclass says whether the device's location services are on.
 */
public abstract class GeolocationManager {
	protected static GeolocationManager instance;

	// 0 = running, 1 = failed or not run yet, 2 = done
	volatile int status = 1;
	// true when the last fix lay inside an authorized zone
	volatile boolean insideZone;

	public static GeolocationManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("GeolocationManager not initialized");
		}
		return instance;
	}

	public final int getStatus() {
		return status;
	}

	protected abstract boolean fetchLocation(int gapAcceptance, int timeout, List zones)
			throws LocationException;

	protected abstract boolean isLocationEnabled();
}
