/*
 * Waits on the task thread for as long as the geolocation manager reports status 0, polling every
 * 500 ms and restarting the password cache expiry timer on each pass, then reloads the current
 * step.
 */
package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.GeolocationManager;
import com.cyvevex.dp4mobile.common.managers.GlobalPasswordCache;

public class ProcessingWaitTask
extends UiTask {
    public ProcessingWaitTask(ProtocolHandler listener) {
        this.listener = listener;
    }

    @Override
    protected final void doWork() {
        GeolocationManager geolocationManager = GeolocationManager.getInstance();
        while (geolocationManager.getStatus() == 0) {
            try {
                GlobalPasswordCache.restartExpiryTimer();
                synchronized (this) {
                    // A timed wait on this task acts as a pause that a notify on this object can
                    // cut short; an interrupt just continues the loop.
                    this.wait(500L);
                    continue;
                }
            }
            catch (InterruptedException interruptedException) {
                continue;
            }
        }
    }

    @Override
    protected final void onSuccess() {
        AbstractFlowManager.getInstance().getCurrentStep().reload();
    }
}
