package unnamed;

/**
 * An authorized zone: the box between two latitudes (north, south) and two longitudes (west,
 * east), in degrees. A west side east of the east side means the box crosses the 180th meridian.
 */
public final class GeoZone {

	private final double north;
	private final double west;
	private final double south;
	private final double east;

	public GeoZone(final double north, final double west, final double south, final double east) {
		this.north = north;
		this.west = west;
		this.south = south;
		this.east = east;
	}

	public final boolean contains(final GeoLocation location) {
		double lat = location.getLatitude();
		double lon = location.getLongitude();
		if (lat > north || lat < south) {
			return false;
		}
		if (west <= east) {
			return lon >= west && lon <= east;
		}
		return lon >= west || lon <= east;
	}
}
