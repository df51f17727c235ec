/*
 * Holds the Activations section. isStandardActivation classifies the whole section from its list,
 * which decides whether activation goes through a license and an instance.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The Activations section: the static vector, the activation options and the list of activation
 * methods, help and separator entries in document order.
 */
public final class ActivationInfo extends ViewSpec {
    /**
     * Kept as text and returned by getApplicationData; activation code converts it from hex when
     * it needs bytes.
     */
    private String staticVector;
    private boolean splitPasswordInput;
    private boolean useUserIdentifier;
    private boolean replaceInstance;
    /**
     * Untyped, so entries of different kinds sit side by side, and callers test each one with
     * instanceof.
     */
    private final List activations = new ArrayList();

    public final String getApplicationData() {
        return this.staticVector;
    }

    public final void setStaticVector(String staticVector) {
        this.staticVector = staticVector;
    }

    /**
     * Returns the split-password-input flag; when it is set, the password of a protected token is
     * asked on its own screen.
     */
    public final boolean isPasswordPromptEnabled() {
        return this.splitPasswordInput;
    }

    public final void setSplitPasswordInput(boolean splitPasswordInput) {
        this.splitPasswordInput = splitPasswordInput;
    }

    public final boolean isUserIdRequired() {
        return this.useUserIdentifier;
    }

    public final void setUseUserIdentifier(boolean useUserIdentifier) {
        this.useUserIdentifier = useUserIdentifier;
    }

    public final boolean isReplaceInstanceAllowed() {
        return this.replaceInstance;
    }

    public final void setReplaceInstance(boolean replaceInstance) {
        this.replaceInstance = replaceInstance;
    }

    public final List getActivations() {
        return this.activations;
    }

    /** True unless the list holds multi-device (license and instance) activations. */
    public final boolean isStandardActivation() {
        // Stops at the first MultiDeviceActivation, and an empty list gives true. Example: a list
        // of StandardActivation then MultiDeviceActivation returns false at index 1.
        for (int i = 0; i < this.activations.size(); ++i) {
            if (this.activations.get(i) instanceof MultiDeviceActivation) {
                return false;
            }
        }
        return true;
    }
}
