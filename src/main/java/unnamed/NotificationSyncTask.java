/*
 * Registers a notification identifier for a license instance with the server in the background,
 * with no UI. doWork gets a push registration message from AppHelpers and, if there is one, sends
 * the configured notification request. That request is filled from the message and from the
 * instance's stored token. onSuccess saves the new notification ID only when the return code is
 * "0". On any failure onError waits delayMillis and, unless the task was cancelled, starts a new
 * task with double the delay.
 */
package unnamed;

import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.FlowManager;

import java.util.Hashtable;

public class NotificationSyncTask
extends SilentTask {
    /**
     * Wait before the next retry; each retry doubles it, so 1000 becomes 2000, then 4000.
     */
    private int delayMillis;
    private LicenseInstance instance;
    private String notificationId;
    private String returnCode;

    public NotificationSyncTask(LicenseInstance instance, String notificationId, int delayMillis) {
        this.instance = instance;
        this.notificationId = notificationId;
        this.delayMillis = delayMillis;
    }

    @Override
    protected final void doWork()
    throws ActivationException {
        ActivationMessage activationMessage = AppHelpers.pushRegistrationMessage(this.instance, this.notificationId);
        // With no registration message nothing is sent and returnCode stays null, so onSuccess
        // saves nothing.
        if (activationMessage != null) {
            MessageTemplate generalRequestMessage = FlowManager.getConfiguration().getNotifications().getRequest().createMessage();
            ParsedPacket packet = AbstractStorageManager.getTokenFor(this.instance);
            AppHelpers.fillPlaceholder(generalRequestMessage, "%_VascoNotificationIdentifier_%", activationMessage.notificationId);
            AppHelpers.fillPlaceholder(generalRequestMessage, "%_SerialNumber_%", packet.getSerialNumber());
            // The token counter is sent as the sequence number in decimal text.
            AppHelpers.fillPlaceholder(generalRequestMessage, "%_SequenceNumber_%", String.valueOf(packet.getCounter()));
            AppHelpers.fillPlaceholder(generalRequestMessage, "%_UserIdentifier_%", this.instance.getUserId());
            Functional functional = FlowManager.getConfiguration().getGeneral();
            Hashtable responseData = AbstractNetworkManager.getInstance().sendRequest(generalRequestMessage, functional);
            this.returnCode = responseData != null ? (String)responseData.get("RETCODE") : null;
        }
    }

    @Override
    protected final void onSuccess() {
        if (this.returnCode != null && "0".equals(this.returnCode)) {
            this.instance.setNotificationId(this.notificationId);
            AbstractStorageManager.getInstance().save();
        }
    }

    @Override
    protected final void onError(Throwable t) {
        try {
            // The sleep blocks the task thread, which hides progress and unregisters this task
            // only after onError returns.
            Thread.sleep(this.delayMillis);
        }
        catch (InterruptedException interruptedException) {}
        if (!this.cancelled) {
            // The retry is a new task started the same way, with no title or message because a
            // SilentTask shows none.
            new NotificationSyncTask(this.instance, this.notificationId, this.delayMillis << 1).start(NotificationSyncTask.class.getName(), null, null);
        }
    }
}
