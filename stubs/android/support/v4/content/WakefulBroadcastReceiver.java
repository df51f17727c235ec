package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Stand-in for the support library's WakefulBroadcastReceiver, which is not on the class path: a
 * receiver that starts a service while holding a partial wake lock, and the service releases it
 * through completeWakefulIntent when its work is done.
 */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

	private static final String EXTRA_WAKE_LOCK_ID = "android.support.content.wakelockid";

	private static final SparseArray<PowerManager.WakeLock> activeWakeLocks = new SparseArray<PowerManager.WakeLock>();

	private static int nextId = 1;

	public static ComponentName startWakefulService(final Context context, final Intent intent) {
		synchronized (activeWakeLocks) {
			final int id = nextId;
			nextId = nextId == Integer.MAX_VALUE ? 1 : nextId + 1;
			intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
			final ComponentName comp = context.startService(intent);
			if (comp == null) {
				return null;
			}
			final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + comp.flattenToShortString());
			wl.setReferenceCounted(false);
			wl.acquire(60 * 1000);
			activeWakeLocks.put(id, wl);
			return comp;
		}
	}

	public static boolean completeWakefulIntent(final Intent intent) {
		final int id = intent == null ? 0 : intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		if (id == 0) {
			return false;
		}
		synchronized (activeWakeLocks) {
			final PowerManager.WakeLock wl = activeWakeLocks.get(id);
			if (wl == null) {
				return true;
			}
			wl.release();
			activeWakeLocks.remove(id);
			return true;
		}
	}
}
