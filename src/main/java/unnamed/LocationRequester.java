/*
 * Runnable that makes its thread a Looper thread, stores that Looper in fetcher.looper, and
 * registers the shared LocationReceiver with the GPS and network providers. Minimum time and
 * distance are 0, so every update is delivered. Looper.loop then blocks and dispatches the
 * callbacks on this thread until the Looper is quit.
 */
package unnamed;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

final class LocationRequester implements Runnable {
  private LocationFetcher fetcher;
  private Context context;
  private LocationReceiver listener;

  LocationRequester(LocationFetcher fetcher, Context context, LocationReceiver listener) {
    this.fetcher = fetcher;
    this.context = context;
    this.listener = listener;
  }

  public final void run() {
    // prepare must come before requestLocationUpdates, which delivers callbacks through the
    // calling thread's Looper.
    Looper.prepare();
    fetcher.looper = Looper.myLooper();

    LocationManager locationService =
        (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

    // start both location providers; a provider that is missing or not permitted
    // throws, which is ignored
    try {
      locationService.requestLocationUpdates(
          LocationManager.GPS_PROVIDER,
          0,
          0,
          this.listener);
    } catch (Exception e) {
    }

    try {
      locationService.requestLocationUpdates(
          LocationManager.NETWORK_PROVIDER,
          0,
          0,
          this.listener);
    } catch (Exception e) {
    }

    Looper.loop();
  }
}
