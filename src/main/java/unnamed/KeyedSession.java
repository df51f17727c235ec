package unnamed;

/**
 * Session bound to a key. The two-argument constructor makes it non-persistent.
 */
public final class KeyedSession extends BaseSession {

    private final SessionKey key;
    private final boolean persistent;

    public KeyedSession(final SessionKey key, final int sessionId, final boolean persistent) {
        super(sessionId);
        this.key = key;
        this.persistent = persistent;
    }

    public KeyedSession(SessionKey key, int sessionId) {
        this(key, sessionId, false);
    }

    public final SessionKey getKey() {
        return key;
    }

    public final boolean isPersistent() {
        return persistent;
    }

}
