package unnamed;

/**
 * The EULA section: whether the licence must be accepted, the file under assets eula/ and the text
 * layout of its text.
 */
public final class EulaSettings extends ViewSpec implements ScreenItem {
    private boolean enabled;
    private String fileName;
    private final TextLayout textLayout = new TextLayout();

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final String getFileName() {
        return this.fileName;
    }

    public final void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public final TextLayout getTextLayout() {
        return this.textLayout;
    }
}
