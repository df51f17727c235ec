package unnamed;

/**
 * The add instance settings entry and its view.
 */
public final class AddInstance extends ViewSpec {


}
