package unnamed;

/**
 * The instance information settings entry and its view.
 */
public final class DigipassInfo extends ViewSpec {


}
