package unnamed;

/**
 * Receives status, events and prompts. getField returns the typed input of a field.
 */
public interface ProtocolHandler {

    void setScreen(final int screen);

    void show(final StatusMessage status);

    void show(final ScreenDescriptor screen);

    void show(final Prompt prompt);

    void closeApplication();

    String getField(final int id);

    int getScreen();

    void closeWaitDialog();

    // Other names the flow steps call the same members by.

    default String lookupMessage(final int id) {
        return getField(id);
    }

    default int getMode() {
        return getScreen();
    }

    default int getCurrentScreen() {
        return getScreen();
    }

    default void handleStatus(final StatusMessage status) {
        show(status);
    }

    default void handleStatus(final ScreenDescriptor screen) {
        show(screen);
    }
}
