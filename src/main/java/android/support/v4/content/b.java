package android.support.v4.content;

/**
 * Marker for the items a screen shows and for cipher parameters. It has no members.
 */
public interface b {
}
