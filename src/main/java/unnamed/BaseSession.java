package unnamed;

import com.cyvevex.dp4mobile.common.managers.FlowManager;

public abstract class BaseSession implements ScreenItem
{
    private final RgbaColor state;
    private final MenuItemBackground config;
    private final int sessionId;

    /**
     * Config and state are fetched from the current flow once, here, and kept for the session's
     * lifetime. The flow must be ready before any session is built.
     */
    public BaseSession(final int sessionId)
    {
        this.sessionId = sessionId;
        this.config = FlowManager.getFlow().getGeneral().getLayout().getSelectedMenuItemBackground();
        this.state = FlowManager.getFlow().getGeneral().getLayout().getMenuItemBorderColor();
    }

    public final int getId()
    {
        return sessionId;
    }

    public final MenuItemBackground getBackground()
    {
        return config;
    }

    public final RgbaColor getFontColor()
    {
        return state;
    }
}
