package unnamed;

/**
 * Immutable holder of a code, a token and an optional message shown when the token is copied.
 */
public class Credential implements ScreenItem
{
    private final String code;
    private final Text token;
    private final boolean copyable;
    private final String copiedMessage;

    public Credential(String code, Text token, String copiedMessage)
    {
        this.code = code;
        this.token = token;

        // A non-null message makes the credential copyable, so an empty string still makes
        // isCopyable true.
        copyable = (copiedMessage != null);
        this.copiedMessage = copiedMessage;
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

    public final boolean isCopyable()
    {
        return copyable;
    }

    public final String getCopiedMessage()
    {
        return copiedMessage;
    }
}
