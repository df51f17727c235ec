package unnamed;

/**
 * Session part of a ParsedRecord; nothing reads a member of it.
 */
public final class SessionInfo {
}
