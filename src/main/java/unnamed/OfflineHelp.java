package unnamed;

/**
 * A help entry of a list; like a text separator it shows a view.
 */
public final class OfflineHelp extends TextSeparator {
}
