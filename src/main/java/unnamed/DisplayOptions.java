/*
 * Holds the settings for showing a result, each kept in a plain field with its own setter. Two
 * parts work together rather than alone: an enabled flag gates the response pattern, and the two
 * validation flags are read through getters whose names differ from their setters. Every field
 * starts at its Java default, so until set the result is not displayed, the timeout is 0 and the
 * message template is null.
 */
package unnamed;

/**
 * How a result is shown (timeout, patterns, serial number, centring) and its optional validation
 * request.
 */
public final class DisplayOptions {
    private boolean displayed;
    private int timeout;
    /**
     * responsePattern is returned only while this flag is true, and a pattern stored while it is
     * false is kept, not cleared.
     */
    private boolean responsePatternEnabled;
    private String responsePattern;
    private boolean hostCodePatternEnabled;
    private String hostCodePattern;
    private boolean displaySerialNumber;
    private boolean centered;
    private boolean internalValidation;
    private boolean hasValidation;
    private MessageTemplate messageTemplate;

    public final boolean isResultDisplayed() {
        return this.displayed;
    }

    public final void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }

    public final int getTimeout() {
        return this.timeout;
    }

    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public final void setResponsePatternEnabled(boolean responsePatternEnabled) {
        this.responsePatternEnabled = responsePatternEnabled;
    }

    /** The pattern the response is shown in, or null when none is configured. */
    public final String getResponsePattern() {
        // Example: after setResponsePattern("x") with the flag false this gives null, and a later
        // setResponsePatternEnabled(true) makes it give "x".
        return this.responsePatternEnabled ? this.responsePattern : null;
    }

    public final void setResponsePattern(String responsePattern) {
        this.responsePattern = responsePattern;
    }

    public final void setHostCodePatternEnabled(boolean hostCodePatternEnabled) {
        this.hostCodePatternEnabled = hostCodePatternEnabled;
    }

    public final void setHostCodePattern(String hostCodePattern) {
        this.hostCodePattern = hostCodePattern;
    }

    public final void setDisplaySerialNumber(boolean displaySerialNumber) {
        this.displaySerialNumber = displaySerialNumber;
    }

    public final boolean isCentered() {
        return this.centered;
    }

    public final void setCentered(boolean centered) {
        this.centered = centered;
    }

    public final void setInternalValidation(boolean internalValidation) {
        this.internalValidation = internalValidation;
    }

    /** The response is kept after it is shown, to be sent with the validation request. */
    public final boolean isResponseKept() {
        return this.hasValidation;
    }

    /**
     * Reads internalValidation, the flag set through setInternalValidation, not the one set
     * through setHasValidation.
     */
    public final boolean isValidationRequired() {
        return this.internalValidation;
    }

    /**
     * This is the flag that isResponseKept reads.
     */
    public final void setHasValidation(boolean hasValidation) {
        this.hasValidation = hasValidation;
    }

    public final MessageTemplate getMessageTemplate() {
        return this.messageTemplate;
    }

    public final void setMessageTemplate(MessageTemplate messageTemplate) {
        this.messageTemplate = messageTemplate;
    }
}
