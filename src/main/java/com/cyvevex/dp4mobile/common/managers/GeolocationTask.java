/*
 * Runs one geolocation probe for its owner on a separate Runnable. It reads accuracy, probe
 * duration and zones from the config, stores the inside-zone result and a status on the owner, and
 * then marks the geolocation as acquired in context.
 */
package com.cyvevex.dp4mobile.common.managers;

import java.util.List;

import unnamed.GeolocationConfig;

final class GeolocationTask implements Runnable {
	private GeolocationManager owner;
	private GeolocationConfig source;

	GeolocationTask(GeolocationManager owner, GeolocationConfig source) {
		this.owner = owner;
		this.source = source;
	}

	@Override
	public final void run() {
		// status: 0 = running, 1 = failed, 2 = done
		this.owner.status = 0;
		this.owner.insideZone = false;

		int accuracy = this.source.getAccuracy();
		int probeDuration = this.source.getProbeDuration();
		List sources = this.source.getZones();

		try {
			this.owner.insideZone = this.owner.fetchLocation(accuracy, probeDuration, sources);
			this.owner.status = 2;
		} catch (Exception e) {
			this.owner.status = 1;
		}

		// The flag is set to true after both success and failure, so it marks that the probe
		// finished. owner.status tells the two outcomes apart.
		ContextDataManager.removeContext(ContextDataManager.Type.GEOLOCATION_STATUS_ACQUIRED);
		ContextDataManager.addContext(Boolean.valueOf(true), ContextDataManager.Type.GEOLOCATION_STATUS_ACQUIRED);
	}
}
