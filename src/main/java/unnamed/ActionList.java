package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The Applications section: the actions in document order, the id launched at startup and the
 * positions of the transaction-signing and secure-channel actions (-1 when absent).
 */
public final class ActionList extends ViewSpec {
    private String launchAtStartup;
    private final List actions = new ArrayList();
    private int transactionIndex = -1;
    private int secureChannelIndex = -1;

    public final String getLaunchAtStartup() {
        return this.launchAtStartup;
    }

    public final void setLaunchAtStartup(String launchAtStartup) {
        this.launchAtStartup = launchAtStartup;
    }

    public final List getActions() {
        return this.actions;
    }

    public final int getTransactionIndex() {
        return this.transactionIndex;
    }

    public final void setTransactionIndex(int transactionIndex) {
        this.transactionIndex = transactionIndex;
    }

    public final int getSecureChannelIndex() {
        return this.secureChannelIndex;
    }

    public final void setSecureChannelIndex(int secureChannelIndex) {
        this.secureChannelIndex = secureChannelIndex;
    }
}
