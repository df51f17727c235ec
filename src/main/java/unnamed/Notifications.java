package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The Notifications section: present means enabled; the registration request and view and the
 * transaction-signing actions a push message can open.
 */
public final class Notifications extends ViewSpec {
    private boolean enabled;
    private final MessageTemplate request = new MessageTemplate();
    private final ViewSpec registration = new ViewSpec();
    private final List transactionActions = new ArrayList();

    public final boolean isNotificationEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final MessageTemplate getRequest() {
        return this.request;
    }

    public final ViewSpec getRegistration() {
        return this.registration;
    }

    public final List getTransactionActions() {
        return this.transactionActions;
    }
}
