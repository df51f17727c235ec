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
}
