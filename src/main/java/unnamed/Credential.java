package unnamed;

/**
 * Immutable holder of a code, a token and an optional PIN.
 */
public class Credential implements ScreenItem
{
    private final String code;
    private final Text token;
    private final boolean pinSet;
    private final String pin;

    public Credential(String code, Text token, String pin)
    {
        this.code = code;
        this.token = token;

        // The PIN counts as set whenever it is non-null, so an empty string still makes isPinSet
        // true.
        pinSet = (pin != null);
        this.pin = pin;
    }

    public Credential(String code, Text token)
    {
        this(code, token, null);
    }

    public final String getCode()
    {
        return code;
    }

    public final Text getToken()
    {
        return token;
    }

    public final boolean isPinSet()
    {
        return pinSet;
    }

    public final String getPin()
    {
        return pin;
    }
}
