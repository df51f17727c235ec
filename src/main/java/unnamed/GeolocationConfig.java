/*
 * Mutable holder for the geolocation check, filled through setters. The zone list is built with
 * the instance and returned live, so zones are added to it directly.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The geolocation check: enabled, the probe timeout, the accuracy asked for and the authorized
 * zones.
 */
public final class GeolocationConfig {
    private boolean enabled;
    private int timeout;
    private int accuracy;
    private final List zones = new ArrayList();

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the value stored by setTimeout, which is zero until set.
     */
    public final int getProbeDuration() {
        return this.timeout;
    }

    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public final int getAccuracy() {
        return this.accuracy;
    }

    public final void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public final List getZones() {
        return this.zones;
    }
}
