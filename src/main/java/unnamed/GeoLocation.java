package unnamed;

/**
 * One position fix: latitude and longitude in degrees, accuracy in metres.
 */
public final class GeoLocation {

	private final double latitude;
	private final double longitude;
	private final float accuracy;

	GeoLocation(final double latitude, final double longitude, final float accuracy) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
	}

	public final double getLatitude() {
		return latitude;
	}

	public final double getLongitude() {
		return longitude;
	}

	public final float getAccuracy() {
		return accuracy;
	}
}
