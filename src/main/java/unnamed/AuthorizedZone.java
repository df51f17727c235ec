package unnamed;

/**
 * A zone where the device may be: the bounding box of its north and south latitudes and west and
 * east longitudes.
 */
public final class AuthorizedZone {
    private double north;
    private double west;
    private double south;
    private double east;

    public final double getNorth() {
        return this.north;
    }

    public final void setNorth(double north) {
        this.north = north;
    }

    public final double getWest() {
        return this.west;
    }

    public final void setWest(double west) {
        this.west = west;
    }

    public final double getSouth() {
        return this.south;
    }

    public final void setSouth(double south) {
        this.south = south;
    }

    public final double getEast() {
        return this.east;
    }

    public final void setEast(double east) {
        this.east = east;
    }
}
