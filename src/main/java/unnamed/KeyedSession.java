/*
 * Session screen item tied to an icon, adding a persistence flag to the id, background and border
 * colour kept by BaseSession; the two-argument constructor makes a non-persistent session.
 */
package unnamed;

public final class KeyedSession extends BaseSession {

    private final IconItem key;
    private final boolean persistent;

    public KeyedSession(final IconItem key, final int sessionId, final boolean persistent) {
        super(sessionId);
        this.key = key;
        this.persistent = persistent;
    }

    public KeyedSession(IconItem key, int sessionId) {
        this(key, sessionId, false);
    }

    /**
     * Returns the icon passed to the constructor as key.
     */
    public final IconItem getLabel() {
        return key;
    }

    public final boolean isPersistent() {
        return persistent;
    }

}
