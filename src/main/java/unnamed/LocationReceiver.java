/*
 * LocationListener that keeps the most recent fix for a LocationFetcher. Each update is stored
 * while holding fetcher.lock, and notifyAll then wakes every thread waiting on that lock.
 * getLocation returns the last stored value, which is null until the first update arrives.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class LocationReceiver implements LocationListener {
  private LocationFetcher fetcher;
  private Location location;

  protected LocationReceiver(LocationFetcher fetcher) {
    this.fetcher = fetcher;
  }

  public final Location getLocation() {
    return this.location;
  }

  public final void onLocationChanged(Location location) {
    // store the latest location and wake up the waiting threads

    synchronized (this.fetcher.lock) {
      this.location = location;
      this.fetcher.lock.notifyAll();
    }
  }

  public final void onProviderDisabled(String provider) {
    // ignore
  }

  public final void onProviderEnabled(String provider) {
    // ignore
  }

  public final void onStatusChanged(String provider, int status, Bundle extras) {
    // ignore
  }
}
