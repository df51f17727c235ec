package unnamed;

import com.cyvevex.dp4mobile.common.managers.FlowManager;

public abstract class BaseSession implements ScreenItem
{
    private final RgbaColor borderColor;
    private final MenuItemBackground background;
    private final int requestCode;

    /**
     * The background and border colour are fetched from the current flow once, here, and kept for the session's
     * lifetime. The flow must be ready before any session is built.
     */
    public BaseSession(final int requestCode)
    {
        this.requestCode = requestCode;
        this.background = FlowManager.getConfiguration().getGeneral().getLayout().getSelectedMenuItemBackground();
        this.borderColor = FlowManager.getConfiguration().getGeneral().getLayout().getMenuItemBorderColor();
    }

    public final int getId()
    {
        return requestCode;
    }

    public final MenuItemBackground getBackground()
    {
        return background;
    }

    public final RgbaColor getBorderColor()
    {
        return borderColor;
    }
}
