package unnamed;

/**
 * Marker for the items a screen shows. It has no members.
 */
public interface ScreenItem {
}
