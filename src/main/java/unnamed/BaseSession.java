package unnamed;

import com.cyvevex.dp4mobile.common.managers.FlowManager;

public abstract class BaseSession implements ScreenItem
{
    private final RgbaColor fontColor;
    private final MenuItemBackground background;
    private final int sessionId;

    /**
     * The background and font colour are fetched from the current flow once, here, and kept for the session's
     * lifetime. The flow must be ready before any session is built.
     */
    public BaseSession(final int sessionId)
    {
        this.sessionId = sessionId;
        this.background = FlowManager.getConfiguration().getGeneral().getLayout().getSelectedMenuItemBackground();
        this.fontColor = FlowManager.getConfiguration().getGeneral().getLayout().getMenuItemBorderColor();
    }

    public final int getId()
    {
        return sessionId;
    }

    public final MenuItemBackground getBackground()
    {
        return background;
    }

    public final RgbaColor getFontColor()
    {
        return fontColor;
    }
}
