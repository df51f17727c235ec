/*
 * Pairs one credential with a raw list of extras as a single screen item; the list is stored as
 * passed, so later changes to it show through.
 */
package unnamed;

import java.util.List;

public final class CredentialBundle implements ScreenItem
{
    private final Credential credential;
    private final List extras;

    public CredentialBundle(final Credential credential, final List extras)
    {
        this.credential = credential;
        this.extras = extras;
    }

    public final Credential getCredential()
    {
        return credential;
    }

    public final List getExtras()
    {
        return extras;
    }
}
