package unnamed;

/**
 * Receives status, events and prompts. lookupMessage maps a numeric code to text.
 */
public interface ProtocolHandler {

    void setTimeout(final int timeout);

    void handleStatus(final ErrorInfo2 status);

    void handleEvent(final ProtocolEvent event);

    void handlePrompt(final Prompt prompt);

    void reset();

    String lookupMessage(final int code);

    int getMode();

    void close();
}
