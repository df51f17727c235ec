package unnamed;

/**
 * The delete instance settings entry and its view.
 */
public final class DeleteInstance extends ViewSpec {


}
