package unnamed;

/**
 * The rename instance settings entry and its view.
 */
public final class RenameInstance extends ViewSpec {


}
