/*
 * Describes how an activation is completed. The online flag says which kind of completion applies,
 * but both the online and the offline settings objects always exist. Both are created with this
 * object and returned as the same instances, so either can be configured whatever the flag holds.
 */
package unnamed;

/**
 * The PostActivation of an activation: binding, the crypto application used, and online (request)
 * or offline (codes shown) completion.
 */
public final class PostActivation extends ViewSpec {
    private boolean binding;
    private int cryptoAppIndex;
    private boolean online;
    /**
     * Final and created eagerly, so getOnlinePost never returns null, even when online is false.
     */
    private final OnlinePostActivation onlinePost = new OnlinePostActivation();
    private final OfflinePostActivation offlinePost = new OfflinePostActivation();

    /**
     * Returns the binding flag written by setBinding.
     */
    public final boolean isDerivationCodeUsed() {
        return this.binding;
    }

    public final void setBinding(boolean binding) {
        this.binding = binding;
    }

    public final int getCryptoAppIndex() {
        return this.cryptoAppIndex;
    }

    public final void setCryptoAppIndex(int cryptoAppIndex) {
        this.cryptoAppIndex = cryptoAppIndex;
    }

    /**
     * Reads the flag written by setOnline.
     */
    public final boolean isOnlineActivation() {
        return this.online;
    }

    public final void setOnline(boolean online) {
        this.online = online;
    }

    public final OnlinePostActivation getOnlinePost() {
        return this.onlinePost;
    }

    public final OfflinePostActivation getOfflinePost() {
        return this.offlinePost;
    }
}
